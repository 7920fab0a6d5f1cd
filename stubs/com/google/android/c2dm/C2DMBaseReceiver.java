/*
 * Stand-in for the push library's base receiver (no push service can be had here). It turns the
 * intents that the platform's push service delivers into the receiver's calls: a registration
 * result into onRegistered, onUnregistered or onError, a pushed message into onMessage.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (REGISTRATION.equals(intent.getAction())) {
            if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context);
            } else if (intent.getStringExtra("error") != null) {
                onError(context, intent.getStringExtra("error"));
            } else {
                try {
                    onRegistered(context, intent.getStringExtra("registration_id"));
                } catch (IOException e) {
                    onError(context, e.getMessage());
                }
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
