/*
 * Redirects each received intent to GcmIntentService and starts it through startWakefulService,
 * which holds a wake lock while the service runs.
 */
package ru.ralvodex.myugra;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public final class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        intent.setClass(context, GcmIntentService.class);
        startWakefulService(context, intent);
    }
}
