/*
 * Feeds a C2DM receive intent to C2DMReceiver and inspects what the NotificationManager shadow
 * holds afterwards. The badge extra carries the count. A numeric badge produces a notification
 * whose text starts with that number and whose tap opens MainScreen with NOTIFY set. A non-numeric
 * badge, or PUSH_NOTIF set to false, produces no notification.
 */
package com.callevik.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.callevik.vkmessenger.service.UpdateService;
import com.callevik.vkmessenger.ui.C2DMReceiver;
import com.callevik.vkmessenger.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pushes that reach the app while its own update stream does not run. The graphics mode gives
 * these tests a sandbox of their own, a process in which nobody has logged in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    private static void push(String badge) {
        // The IntentService is built and handleIntent is called directly, so the push is fully
        // processed before the asserts run.
        Robolectric.buildIntentService(C2DMReceiver.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("collapse_key", "vkmsg").putExtra("badge", badge)).create().handleIntent();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushWithItsCountPostsTheNewMessageNotification() {
        // The test requires that the update stream is not running, and expects the notification
        // under id 1111111.
        assertFalse(UpdateService.getInstance().isRunning());
        push("3");
        Notification notification = shadowOf(notifications()).getNotification(1111111);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("3 " + context.getString(R.string.new_message_2), shadowOf(notification).getContentText());
        assertEquals(context.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        // contentIntent is a PendingIntent; its shadow returns the Intent it was built from.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.callevik.vkmessenger.ui.MainScreen", opens.getComponent().getClassName());
        assertEquals(true, opens.getBooleanExtra("NOTIFY", false));
    }

    @Test
    public void aPushWithoutACountOrWithPushesOffPostsNothing() {
        push("three");
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PUSH_NOTIF", false).commit();
        push("3");
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }
}
