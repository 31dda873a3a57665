/*
 * Adapts a FellowTravelsList to a ListView of TravelsListItem rows, each showing a travel with its
 * author's info in proposal or request mode. getView reuses recycled rows and binds the descriptor
 * and author at each position, hiding rows whose author is missing. Row button taps come back with
 * the row's position, are resolved to the author's UserInfo and forwarded to
 * ITravelsListAdapterListener. Fonts are static, so they are shared across all instances.
 */
package ru.ralvodex.myugra.fellow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.image.DefaultImageNetworkClient;

public class TravelsListAdapter extends BaseAdapter implements TravelsListItem.ITravelsListItemListener {

    private static Typeface sRobotoRegularFont;
    private static Typeface sRobotoMediumFont;

    private FellowTravelsList mTravelsList;

    private TravelsListMode mListMode;

    private final ITravelsListAdapterListener mListener;

    public TravelsListAdapter(Context context, ITravelsListAdapterListener listener, TravelsListMode listMode) {
        // Starts with an empty list so getCount returns zero until setTravelsList supplies data.
        this(context, listener, listMode, new FellowTravelsList());
    }

    public TravelsListAdapter(Context context, ITravelsListAdapterListener listener,
                              TravelsListMode listMode, FellowTravelsList travelsList) {
        mListener = listener;
        mTravelsList = travelsList;
        mListMode = listMode;

        // Loads both typefaces from assets on every construction and overwrites the static fields
        // shared by all adapters.
        sRobotoRegularFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        sRobotoMediumFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
    }

    public void setTravelsList(FellowTravelsList travelsList) {
        mTravelsList = travelsList;
        // Replaces the whole list and redraws; the list passed in is used directly, without a
        // copy.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTravelsList.getTravelDescriptorCount();
    }

    @Override
    public FellowTravelDescriptor getItem(int position) {
        return mTravelsList.getTravelDescriptorAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are cast directly, so this list must only ever hold TravelsListItem rows.
        TravelsListItem view = (TravelsListItem) convertView;
        if (view == null) {
            view = newView(position, parent);
        }
        bindView(position, view);
        return view;
    }

    private TravelsListItem newView(int position, ViewGroup parent) {
        TravelsListItem view = new TravelsListItem(parent.getContext());
        view.setListener(this);
        view.setTextViewsFonts(sRobotoMediumFont, sRobotoRegularFont);
        return view;
    }

    @SuppressLint("DefaultLocale")
    private void bindView(int position, TravelsListItem view) {
        // The row remembers its position so its click callbacks can report which item was tapped.
        view.setPosition(position);

        FellowTravelDescriptor descriptor = getItem(position);
        // The author is looked up by the descriptor's createdBy value; a travel whose author is
        // absent from the list yields null.
        UserInfo userInfo = mTravelsList.getUserInfo(descriptor.createdBy);
        if (userInfo != null) {
            view.setVisibility(View.VISIBLE);
            String url = DefaultImageNetworkClient.getImgUrl(userInfo.image, false);
            view.bindView(descriptor, userInfo, url, mListMode == TravelsListMode.PROPOSAL);
        } else {
            // INVISIBLE rather than GONE keeps the row's space in the list while hiding its stale
            // content.
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCallButtonClick(TravelsListItem sender, int position) {
        FellowTravelDescriptor descriptor = getItem(position);
        UserInfo userInfo = mTravelsList.getUserInfo(descriptor.createdBy);
        if (userInfo != null) {
            // Calls are forwarded only when the author is known; otherwise the tap is ignored.
            mListener.onCallButtonClick(this, userInfo.phone);
        }
    }

    @Override
    public void onUserProfileClick(TravelsListItem sender, int position) {
        FellowTravelDescriptor descriptor = getItem(position);
        UserInfo userInfo = mTravelsList.getUserInfo(descriptor.createdBy);
        // Unlike the call handler, this forwards userInfo even when it is null.
        mListener.onUserProfileClick(this, userInfo);

    }

    public interface ITravelsListAdapterListener {

        void onCallButtonClick(TravelsListAdapter sender, String phoneNumber);

        void onUserProfileClick(TravelsListAdapter sender, UserInfo userInfo);

    }

    /**
     * {@link TravelsListAdapter} may work in two modes: propose mode and request mode.
     */
    public enum TravelsListMode {
        /** Adapter works in propose mode. */
        PROPOSAL,
        /** Adapter works in request mode. */
        REQUEST
    }
}
