/*
 * A one-line bold header built in code rather than from a layout: a FrameLayout that holds a
 * single full-width TextView whose text and gravity callers set through the two public setters.
 */
package ru.ralvodex.myugra.base.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A one-line section header, e.g. above the rows of a list.
 */
public class SimpleHeaderView extends FrameLayout {

    private final TextView mHeaderTextView;

    public SimpleHeaderView(Context context) {
        this(context, null);
    }

    public SimpleHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so the TextView is always created and added before any
     * setter can run. The text size is in sp, so it follows the user's font scale, while the
     * padding is in dp.
     */
    public SimpleHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHeaderTextView = new TextView(context);
        mHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mHeaderTextView.setTypeface(Typeface.DEFAULT_BOLD);
        int horizontalPadding = dpToPx(16);
        int verticalPadding = dpToPx(12);
        mHeaderTextView.setPadding(horizontalPadding, verticalPadding,
                horizontalPadding, verticalPadding);
        addView(mHeaderTextView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    /**
     * resId must be a string resource id, because TextView.setText(int) looks it up in the
     * resources.
     */
    public void setHeaderText(int resId) {
        mHeaderTextView.setText(resId);
    }

    /**
     * Sets the gravity of the header text inside the header.
     */
    public void setGraviry(int gravity) {
        mHeaderTextView.setGravity(gravity);
    }

    /**
     * Scales dp by the display density and truncates the result to whole pixels. For example, 12
     * dp at density 1.5 gives 18 px, and 16 dp at density 2.0 gives 32 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
