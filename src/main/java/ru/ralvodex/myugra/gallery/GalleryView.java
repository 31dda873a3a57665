/*
 * A compound view that combines an image pager with two info labels and a current/total counter.
 * It owns its adapter and registers itself as the page-change listener, so the counter follows the
 * selected page. Callers set data with setGalleryInfo, force pages to rebind with updatePager, and
 * read the descriptor under the current page.
 */
package ru.ralvodex.myugra.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.ImageDescriptor;

public class GalleryView extends FrameLayout implements ViewPager.OnPageChangeListener {

    private final ViewPager mViewPager;
    private final TextView mLeftInfoTextView;
    private final TextView mRightInfoTextView;
    private final TextView mCountTextView;
    /**
     * Locale.US in the format call keeps the digits ASCII regardless of the device locale.
     */
    private final static String sCountFormat = "%d/%d";
    private final GalleryPagerAdapter mPagerAdapter;

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.gallery_pager, this);
        mViewPager = (ViewPager) findViewById(R.id.gallery_images_viewpager);
        mLeftInfoTextView = (TextView) findViewById(R.id.gallery_left_info_text_view);
        mRightInfoTextView = (TextView) findViewById(R.id.gallery_right_info_text_view);
        mCountTextView = (TextView) findViewById(R.id.gallery_count_text);
        mPagerAdapter = new GalleryPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        // setOnPageChangeListener holds one listener, so this view replaces any listener set
        // earlier.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
    }

    public void setPagerAdapterListener(GalleryPagerAdapter.IImagesPagerAdapterListener listener) {
        mPagerAdapter.setListener(listener);
    }

    public void setGalleryInfo(List<ImageDescriptor> imageDescriptors, String leftInfoText, String rightInfoText) {
        mLeftInfoTextView.setText(leftInfoText);
        mRightInfoTextView.setText(rightInfoText);
        mPagerAdapter.setElementsList(imageDescriptors);
        // The counter is reset for position zero. With an empty list this shows "1/0", because the
        // position is shifted by one and the count is zero.
        setCountTextInfo(0);
    }

    public void updatePager() {
        mPagerAdapter.notifyDataSetChanged();
    }

    private void setCountTextInfo(int currentPosition) {
        int imagesCount = mPagerAdapter.getCount();
        // Positions are zero-based but shown one-based; for example, position 2 with five images
        // gives "3/5".
        String countText = String.format(Locale.US, sCountFormat, currentPosition + 1, imagesCount);
        mCountTextView.setText(countText);
    }

    public ImageDescriptor getCurrentImageDescriptor() {
        // At least one descriptor is required: with an empty list, getting index 0 throws
        // IndexOutOfBoundsException.
        return mPagerAdapter.getDescriptors().get(mViewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // nothing to do
    }

    @Override
    public void onPageSelected(int position) {
        setCountTextInfo(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing to do
    }
}
