/*
 * Frame layout that inflates a list view and an up button and listens to the list's scrolling.
 * Tapping the button scrolls the list back to the first row, and the button is shown only once the
 * list has moved far enough down. Any scroll that is not idle hides the soft keyboard. The
 * inflated layout, the default one or the one passed as layoutId, supplies both views.
 */
package ru.ralvodex.myugra.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import ru.ralvodex.myugra.R;

public class ListViewWithUpButton extends FrameLayout implements View.OnClickListener, AbsListView.OnScrollListener {

    protected ImageButton mUpButton;
    protected ListView mListView;
    private InputMethodManager mInputMethodManager;

    public ListViewWithUpButton(Context context, int layoutId) {
        this(context, null, 0, layoutId);
    }

    public ListViewWithUpButton(Context context) {
        this(context, null);
    }

    public ListViewWithUpButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListViewWithUpButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, R.layout.base_listview_with_up);
    }

    /**
     * The layout must contain an ImageButton with id base_listview_arrowup and a ListView with id
     * base_listview, or construction fails on the cast or on the listener call.
     */
    public ListViewWithUpButton(Context context, AttributeSet attrs, int defStyle, int layoutId) {
        super(context, attrs, defStyle);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(layoutId, this);
        mUpButton = (ImageButton) findViewById(R.id.base_listview_arrowup);
        mUpButton.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.base_listview);
        mListView.setOnScrollListener(this);
        // Can be null; onScrollStateChanged checks for that before use.
        mInputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.base_listview_arrowup) {
            mListView.smoothScrollToPosition(0);
        }

    }

    public ListView getListView() {
        return mListView;
    }

    public void setUpButtonVisible(boolean buttonVisible) {
        int visibility = buttonVisible ? View.VISIBLE : View.GONE;
        mUpButton.setVisibility(visibility);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scrollState above zero means the list is being dragged or flung, since
        // SCROLL_STATE_IDLE is 0, so the keyboard is hidden as soon as scrolling starts.
        if(mInputMethodManager != null && scrollState > 0) {
            mInputMethodManager.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The button shows once more rows have scrolled past the top than fit on screen: with 8
        // visible rows, first index 9 shows it and 8 hides it.
        setUpButtonVisible(firstVisibleItem > visibleItemCount);
    }
}
