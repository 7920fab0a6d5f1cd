package com.callevik.vkmessenger.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.callevik.vkmessenger.Helper;
import com.callevik.vkmessenger.service.UpdateService;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;

public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		super("c2dm-sender@mail.example");

		Log.d("C2DM", "C2DM start service");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("C2DM", "C2DM message");
		// Notifies only when the update service is not running, the push setting is on (default
		// true) and the collapse key is vkmsg.
		if (!UpdateService.getInstance().isRunning() &&
				PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PUSH_NOTIF", true) &&
				intent.getStringExtra("collapse_key").equals("vkmsg")) {
			int mCount = 0;
			try {
				// A badge that doesn't parse as a number drops the message.
				mCount = Integer.parseInt(intent.getStringExtra("badge"));
			} catch (Exception e) {
				return;
			}
			// Skipped while ConversationsList.onTop is set or Conversation.topUID is not -1.
			if (!ConversationsList.onTop && Conversation.topUID == -1) {

				// pluralForm chooses among the three message forms by count.
				CharSequence message = mCount + " " + Helper.pluralForm(mCount, context.getString(R.string.new_message_1), context.getString(R.string.new_message_2), context.getString(R.string.new_message_5));
				String ns = Context.NOTIFICATION_SERVICE;

				Intent notificationIntent = new Intent(context, MainScreen.class);
				notificationIntent.putExtra("NOTIFY", true);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
				NotificationManager mManager = (NotificationManager) getSystemService(ns);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentText(message)
						.setContentIntent(contentIntent)
						.build();
				// The fixed id makes each push replace the previous notification instead of adding
				// another.
				mManager.notify(1111111, notification);
			}
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d("C2DM", "C2DM error: " + errorId);

	}

	@Override
	public void onRegistered(Context context, String registrationId)
			throws IOException {
		super.onRegistered(context, registrationId);
		Log.d("C2DM", "C2DM onRegistered id: "+registrationId);
		UpdateService.getInstance().registerId(registrationId);
	}

	@Override
	public void onUnregistered(Context context) {
		super.onUnregistered(context);
		Log.d("C2DM", "C2DM onUnRegistered");
	}

}
