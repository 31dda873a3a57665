package ru.ralvodex.myugra.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts with the application context. A new toast replaces the one still on screen, and a
 * call from a background thread is passed to the main thread.
 */
public final class ToastManager {

    private final Context mContext;
    private final Handler mUiHandler;
    private Toast mCurrentToast;

    public ToastManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public void showToast(int messageResId, int duration) {
        showToast(mContext.getString(messageResId), duration);
    }

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public void showToast(final CharSequence message, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(message, duration);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(message, duration);
                }
            });
        }
    }

    private void show(CharSequence message, int duration) {
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
        }
        mCurrentToast = Toast.makeText(mContext, message, duration);
        mCurrentToast.show();
    }
}
