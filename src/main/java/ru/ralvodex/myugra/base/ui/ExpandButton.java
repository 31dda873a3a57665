/*
 * Image button that keeps an expanded or collapsed state and mirrors it onto up to three
 * registered views. One view is shown only when expanded, one only when collapsed, and a text view
 * gets a larger line limit when expanded. The icon switches between up and down arrows.
 * changeExpandedState flips the state, and setExpandedState applies it to everything registered.
 */
package ru.ralvodex.myugra.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.utils.Debug;

public class ExpandButton extends ImageButton {

    private View mVisibilityDependentView;
    private View mGoneDependentView;
    private TextView mDependentTextView;
    private int mMaxLinesCollapsed;
    private boolean mExpandedState;

    public ExpandButton(Context context) {
        this(context, null);
    }

    public ExpandButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs before any dependent view can be registered, so at this point it only sets the
        // collapsed icon.
        setExpandedState(false);
    }

    /**
     * Each add method stores one view, replacing any earlier one, and does not apply the current
     * state; the view changes on the next setExpandedState call.
     */
    public void addVisibilityDependentView(View view) {
        mVisibilityDependentView = view;
    }

    public void addGoneDependentView(View view) {
        mGoneDependentView = view;
    }

    public void addDependentTextViewWithMaxLines(TextView textView, int maxLines) {
        mDependentTextView = textView;
        mMaxLinesCollapsed = maxLines;
    }

    public boolean getExpandedState() {
        return mExpandedState;
    }

    public void setExpandedState(boolean expandedState) {
        Debug.logMessage(this, "setExpandedState : " + expandedState);
        int imageId = expandedState ? R.drawable.all_spinner_up_icon_dark : R.drawable.all_spinner_down_icon_dark;
        setImageResource(imageId);
        mExpandedState = expandedState;

        if(mVisibilityDependentView != null) {
            int depentVisibility = mExpandedState ? View.VISIBLE : View.GONE;
            mVisibilityDependentView.setVisibility(depentVisibility);
        }
        if(mGoneDependentView != null) {
            int depentGone = mExpandedState ? View.GONE : View.VISIBLE;
            mGoneDependentView.setVisibility(depentGone);
        }
        if(mDependentTextView != null) {
            // Integer.MAX_VALUE removes the line limit when expanded; when collapsed the stored
            // limit applies, so with maxLines 3 the text is cut to three lines.
            int expandedLines = mExpandedState ? Integer.MAX_VALUE : mMaxLinesCollapsed;
            mDependentTextView.setMaxLines(expandedLines);
        }
    }

    public void changeExpandedState() {
        setExpandedState(!mExpandedState);
    }
}
