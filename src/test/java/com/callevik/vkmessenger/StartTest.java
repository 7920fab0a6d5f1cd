/*
 * Checks which screen the launcher opens. With no saved login it opens the login form, and its
 * sign-in button starts disabled. With a secret, access token and user id saved in the default
 * shared preferences it opens the main screen, where the conversations tab shows and contacts is
 * hidden. Host launches each activity, and Host.closeAll after every test closes them before the
 * next one.
 */
package com.callevik.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.callevik.vkmessenger.ui.ConversationsList;
import com.callevik.vkmessenger.ui.Login;
import com.callevik.vkmessenger.ui.MainScreen;
import com.callevik.vkmessenger.ui.R;
import com.callevik.vkmessenger.ui.VKApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void close() {
        Host.closeAll();
    }

    @Test
    public void withoutSavedLoginTheLauncherShowsTheLoginScreen() {
        Activity activity = Host.launch();
        assertEquals(Login.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.et_login_phone) instanceof EditText);
        assertTrue(activity.findViewById(R.id.et_login_password) instanceof EditText);
        assertFalse(((Button) activity.findViewById(R.id.btn_login_login)).isEnabled());
        assertTrue(activity.findViewById(R.id.tv_login_register).isShown());
    }

    @Test
    public void withSavedLoginTheStartGoesToTheConversationsTab() {
        VKApplication application = (VKApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("secret", "S")
                .putString("access_token", "T").putInt("user_id", 100001).commit();
        // onCreate runs again after the login is written, so the application's start-up sees the
        // saved values before the launcher decides where to go. commit, unlike apply, writes
        // synchronously, so the values are in place first.
        application.onCreate();

        Activity activity = Host.launch();
        assertEquals(MainScreen.class, activity.getClass());
        assertTrue(activity.getFragmentManager().findFragmentByTag("conversations") instanceof ConversationsList);
        assertTrue(activity.getFragmentManager().findFragmentByTag("conversations").isVisible());
        assertFalse(activity.getFragmentManager().findFragmentByTag("contacts").isVisible());
    }
}
