/*
 * Holds the entities shown in a list and binds each one into a BaseEntityListItem row with its
 * title, detail text, optional background and an image loaded by Glide. New items are appended
 * through a Handler, so the list changes and the change notification run on the looper of the
 * thread that built the adapter. setElementsList drops pending appends before clearing, and
 * subclasses can change the row view and the image used per row.
 */
package ru.ralvodex.myugra.base.list;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.image.DefaultImageNetworkClient;

public class BaseEntityListAdapter<T extends BaseEntity> extends BaseAdapter {
    /**
     * Built with the no-argument constructor, so it binds to the looper of the constructing
     * thread; constructing the adapter on a thread without a looper throws.
     */
    final Handler mHandler = new Handler();
    protected final List<T> mElementsList = new ArrayList<>();
    protected final int mItemBgResource;

    public BaseEntityListAdapter(int itemBgResource) {
        mItemBgResource = itemBgResource;
    }

    public BaseEntityListAdapter() {
        this(R.color.base_list_background_color);
    }

    public void addListThread(final List<T> list) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mElementsList.addAll(list);
                notifyDataSetChanged();
            }
        });
    }

    public void setElementsList(List<T> list) {
        // Dropping queued appends first keeps a list queued before this call from being added
        // after the clear.
        mHandler.removeCallbacksAndMessages(null);
        mElementsList.clear();
        if (list != null) addListThread(list);
    }

    @Override
    public int getCount() {
        return mElementsList.size();
    }

    @Override
    public T getItem(int position) {
        return mElementsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so one id names a different entity once items are inserted
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are cast directly, so any view that newView returns must be a
        // BaseEntityListItem.
        BaseEntityListItem view = (BaseEntityListItem) convertView;
        if (view == null) view = newView(parent);
        bindView(position, view);
        return view;
    }

    protected BaseEntityListItem newView(ViewGroup parent) {
        return new BaseEntityListItem(parent.getContext());
    }

    protected void bindView(int position, BaseEntityListItem view) {
        T element = getItem(position);
        view.setTitle(element.title);
        view.setDetailedText(element.getDetailedInfoText());
        // Zero or a negative value leaves the row's background as it is.
        if (mItemBgResource > 0) {
            view.setBackgroundResource(mItemBgResource);
        }
        String imgUrl = DefaultImageNetworkClient.getImgUrl(getImageForPosition(position), false);
        Glide.with(view.getContext()).load(imgUrl).error(R.drawable.all_bg_big).into(view.mImage);
    }

    protected ImageDescriptor getImageForPosition(int position) {
        return getItem(position).smallImage;
    }
}
