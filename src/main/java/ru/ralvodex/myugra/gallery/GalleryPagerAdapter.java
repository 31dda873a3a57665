/*
 * Supplies one zoomable image page per descriptor to a ViewPager, getting each page's bitmap from
 * a listener when the page is created. The adapter keeps its own copy of the descriptor list.
 * Because it reports every item as changed, each notifyDataSetChanged rebuilds all live pages and
 * asks the listener again.
 */
package ru.ralvodex.myugra.gallery;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.image.TouchImageView;

public class GalleryPagerAdapter extends PagerAdapter {

    /**
     * The constructors and setElementsList copy into this list and getDescriptors returns a copy,
     * so no outside list ever shares it.
     */
    private final List<ImageDescriptor> mDescriptors;

    protected IImagesPagerAdapterListener mListener;

    public interface IImagesPagerAdapterListener {

        Bitmap getBitmapForPosition(
                GalleryPagerAdapter sender,
                ImageDescriptor imageDescriptor);
    }

    public GalleryPagerAdapter() {
        mDescriptors = new ArrayList<>();
    }

    /**
     * descriptors must not be null here, unlike in setElementsList, which treats null as empty.
     */
    public GalleryPagerAdapter(List<ImageDescriptor> descriptors) {
        mDescriptors = new ArrayList<>(descriptors);
    }

    /**
     * Sets elements list and fires {@link PagerAdapter#notifyDataSetChanged()}
     *
     * @param descriptors - new list of elements to display in the pager
     */
    public void setElementsList(List<ImageDescriptor> descriptors) {
        mDescriptors.clear();
        if (descriptors != null) {
            mDescriptors.addAll(descriptors);
        }
        notifyDataSetChanged();
    }

    public void setListener(IImagesPagerAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // The page key is the view itself, since instantiateItem returns the view it added.
        return view == obj;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        TouchImageView item = newView(container, position);
        container.addView(item, 0);
        bindView(position, item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private TouchImageView newView(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        return (TouchImageView) inflater.inflate(R.layout.gallery_item, container, false);
    }

    private void bindView(int position, ImageView view) {
        // position must be in range of the current list, or get throws.
        ImageDescriptor descriptor = mDescriptors.get(position);
        view.setTag(descriptor);

        Bitmap bitmapForPosition = null;
        if (mListener != null) {
            bitmapForPosition = mListener.getBitmapForPosition(this, descriptor);
        }
        // A null bitmap leaves the layout's own image in place.
        if (bitmapForPosition != null) {
            view.setImageBitmap(bitmapForPosition);
        }
    }

    @Override
    public int getCount() {
        return mDescriptors.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and recreate every page on notifyDataSetChanged;
        // this is how a finished load replaces a placeholder.
        return POSITION_NONE;
    }

    public List<ImageDescriptor> getDescriptors() {
        return new ArrayList<>(mDescriptors);
    }
}
