/*
 * Fans an authentication error out to registered listeners, then shows a relogin toast and opens
 * MainActivity.
 */
package ru.ralvodex.myugra.profile;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.MainActivity;
import ru.ralvodex.myugra.R;

public final class DefaultAuthErrorHandlerManager implements IAuthErrorHandlerManager {

    private final List<OnAuthErrorListener> mOnAuthErrorListeners = new ArrayList<>();

    @Override
    public void onAuthError(Context context) {
        // Listeners run in registration order and before the toast and navigation. A listener
        // added twice is called twice.
        for (OnAuthErrorListener listener : mOnAuthErrorListeners) {
            listener.onAuthError(this);
        }
        Toast toast = Toast.makeText(context, R.string.toast_relogin, Toast.LENGTH_LONG);
        toast.show();
        Intent intent = new Intent(context, MainActivity.class);
        // The intent carries no task flags, so the caller's context is expected to be able to
        // start an activity directly.
        context.startActivity(intent);
    }

    @Override
    public void registerOnAuthErrorListener(OnAuthErrorListener listener) {
        mOnAuthErrorListeners.add(listener);
    }

    @Override
    public void unregisterOnAuthErrorListener(OnAuthErrorListener listener) {
        // List.remove drops only the first matching entry.
        mOnAuthErrorListeners.remove(listener);
    }
}
