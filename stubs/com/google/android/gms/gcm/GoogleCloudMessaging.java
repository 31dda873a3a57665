/* Stand-in for GCM's GoogleCloudMessaging: one per application, nothing is sent. register hands
 * out a generated registration id (the same one until unregister); getMessageType reads the push
 * intent's "message_type" extra, and an intent without one is a regular message. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;

    private final Context mApplicationContext;
    private String mRegistrationId;

    private GoogleCloudMessaging(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplicationContext != applicationContext) {
            sInstance = new GoogleCloudMessaging(applicationContext);
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (mRegistrationId == null) {
            mRegistrationId = UUID.randomUUID().toString();
        }
        return mRegistrationId;
    }

    public synchronized void unregister() throws IOException {
        mRegistrationId = null;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
