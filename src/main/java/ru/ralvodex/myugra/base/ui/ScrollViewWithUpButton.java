/*
 * Frame layout that inflates a ScrollViewWithListener with an up button and registers itself as
 * that view's scroll listener. The button appears only after the scroll passes a threshold, and
 * tapping it smooth-scrolls back to the top. Subclasses tune the threshold and the scroll view
 * background through the two protected getters.
 */
package ru.ralvodex.myugra.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ru.ralvodex.myugra.R;

/**
 * {@link ScrollViewWithListener} wrapper with 'Up' button
 */

public class ScrollViewWithUpButton extends FrameLayout implements
        ScrollViewWithListener.IScrollViewListener, View.OnClickListener {

    protected ScrollViewWithListener mScrollView;
    protected ImageButton mUpButton;

    public ScrollViewWithUpButton(Context context) {
        this(context, null);
    }

    public ScrollViewWithUpButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollViewWithUpButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.base_scrollview_with_up, this);
        mScrollView = (ScrollViewWithListener) findViewById(R.id.base_scrollview);
        // This overridable getter runs inside the constructor, so an override must not rely on its
        // subclass's own fields, which are not yet set.
        mScrollView.setBackgroundResource(getScrollViewBackgroundResource());
        mScrollView.registerListener(this);
        mUpButton = (ImageButton) findViewById(R.id.base_scrollview_arrowup);
        mUpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.base_scrollview_arrowup) {
            mScrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public void onScrollChanged(ScrollViewWithListener sender, int l, int t, int oldl, int oldt) {
        // Reads the scroll view's current Y rather than t; with the default threshold of 0 any
        // downward scroll shows the button, and only the very top hides it.
        int visibility = (mScrollView.getScrollY() > getButtonStartVisibleScrollY())
                ? View.VISIBLE : View.GONE;
        mUpButton.setVisibility(visibility);
    }

    public ScrollViewWithListener getScrollView() {
        return mScrollView;
    }

    /**
     * Scroll Y that must be exceeded before the up button appears.
     */
    protected int getButtonStartVisibleScrollY() {
        return 0;
    }

    protected int getScrollViewBackgroundResource() {
        return R.color.card_screen_background_color;
    }

}
