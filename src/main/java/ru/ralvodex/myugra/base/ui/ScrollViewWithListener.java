/*
 * ScrollView that passes each scroll change to its registered listeners and hides the soft
 * keyboard on small or settling scroll steps. Listeners are called first, in the order they were
 * added, and the keyboard check runs after them.
 */
package ru.ralvodex.myugra.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ru.ralvodex.myugra.base.ui.ScrollViewWithListener.IScrollViewListener} can be
 * registered to this class
 */
public class ScrollViewWithListener extends ScrollView {

    private final static int DIF_FOR_HIDE_KEYBORD = 5;
    /**
     * Vertical position at which the keyboard was last hidden; the next check measures from here.
     */
    private int mLastPositionY;
    private InputMethodManager mMethodManager;

    public interface IScrollViewListener {
        void onScrollChanged(ScrollViewWithListener sender, int l, int t, int oldl, int oldt);
    }

    /**
     * Listeners stay referenced until unregistered, and one added twice is called twice per
     * scroll.
     */
    private List<IScrollViewListener> mListeners = new ArrayList<IScrollViewListener>();

    public ScrollViewWithListener(Context context) {
        this(context, null);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMethodManager
                = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Register listener, do not forget to unregister it
     */
    public void registerListener(IScrollViewListener scrollViewListener) {
        mListeners.add(scrollViewListener);
    }

    public void unregisterListener(IScrollViewListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for(IScrollViewListener listener : mListeners) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
        // The keyboard is hidden when the previous position is 6 to 99 pixels away from the
        // recorded one, or when the vertical position did not change. From a recorded 0, oldt 40
        // hides it and records 40; then oldt 43, a difference of 3, does nothing, and a jump of
        // 150 neither hides it nor records.
        int dif = Math.abs(mLastPositionY - oldt);
        if((dif < 100 && dif > DIF_FOR_HIDE_KEYBORD) || t == oldt) {
            mLastPositionY = oldt;
            mMethodManager.hideSoftInputFromWindow(getRootView().getWindowToken(), 0);
        }
    }

}
