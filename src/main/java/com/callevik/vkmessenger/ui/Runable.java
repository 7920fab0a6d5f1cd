package com.callevik.vkmessenger.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

/**
 * Start-up step of the login screen: asks the push service to register this app for the sender
 * that C2DMReceiver names; the answer arrives in C2DMReceiver.onRegistered.
 */
public class Runable {
	private static final String SENDER = "c2dm-sender@mail.example";

	public static void run(Activity activity) {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
		registration.setPackage("com.google.android.gsf");
		registration.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
		registration.putExtra("sender", SENDER);
		try {
			activity.startService(registration);
		} catch (Exception e) {
			// no push service on this device
		}
	}
}
