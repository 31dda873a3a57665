package ru.ralvodex.myugra;

import android.app.IntentService;
import android.content.Intent;

/**
 * Handles each push that {@link GcmBroadcastReceiver} passes on: the GCM manager shows it as a
 * notification. Runs on the service's worker thread; the receiver's wake lock is released when
 * the push is handled.
 */
public final class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            IManagerFactory managerFactory = (IManagerFactory) getApplication();
            managerFactory.getGcmManager().handleIntent(this, intent, managerFactory);
        } finally {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
