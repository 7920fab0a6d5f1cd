package com.callevik.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.callevik.vkmessenger.service.AuthService;
import com.callevik.vkmessenger.ui.Login;
import com.callevik.vkmessenger.ui.MainScreen;
import com.callevik.vkmessenger.ui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;


@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String PHONE = "79001000001";
    private static final String PASSWORD = "secret1";

    @Rule
    public final Host.StandIn api = new Host.StandIn();

    private static void typeAndLogIn(Activity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_login).performClick();
    }

    /** The latest dialog once the answer has come: the progress dialog has made way for another. */
    private static boolean answered() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // While the request is pending the latest dialog is the ProgressDialog, so it is excluded.
        // A dismissed dialog stops showing, so each later answer has to bring a new dialog.
        return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing();
    }

    /** The captcha dialog's text, read from the stand-in's log as a person reads it off the image. */
    private String captchaText() {
        List<String> log = api.log();
        // Assumes a non-empty log whose last line is the captcha entry; the text is what follows
        // the last space, or the whole line if there is no space.
        String last = log.get(log.size() - 1);
        return last.substring(last.lastIndexOf(' ') + 1);
    }

    @Test
    public void rightPhoneAndPasswordOpenMainScreenAndAreRemembered() {
        Activity login = Host.launch();
        typeAndLogIn(login, PHONE, PASSWORD);
        Host.waitFor("MainScreen", login::isFinishing);
        assertEquals(MainScreen.class.getName(), Host.follow(login).getClass().getName());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Defaults of 0 and "" make a missing key fail these checks; the token must be exactly 32
        // characters long.
        assertEquals(100001, preferences.getInt("user_id", 0));
        assertEquals(32, preferences.getString("access_token", "").length());
        assertTrue(preferences.getString("secret", "").length() > 0);

        // a new start of the app goes straight to the conversations
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(MainScreen.class, Host.launch().getClass());
    }

    @Test
    public void loginButtonIsEnabledOnlyWithBothFields() {
        Activity login = Host.launch();
        Button button = login.findViewById(R.id.btn_login_login);
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(PHONE);
        // Each setText re-runs the enable check: phone alone leaves the button off, both fields
        // turn it on, and clearing the phone turns it off again.
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        assertTrue(button.isEnabled());
        ((EditText) login.findViewById(R.id.et_login_phone)).setText("");
        assertFalse(button.isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheAuthErrorAndStays() {
        Activity login = Host.launch();
        typeAndLogIn(login, PHONE, "wrong");
        Host.waitFor("error dialog", LoginTest::answered);
        assertEquals(login.getString(R.string.error_auth),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void threeWrongPasswordsBringTheCaptchaWhichMustBeRight() {
        Activity login = Host.launch();
        // The first two answers are dismissed so each following wait sees a fresh dialog; the
        // third answer stays open as the captcha dialog.
        for (int i = 0; i < 3; i++) {
            typeAndLogIn(login, PHONE, "wrong" + i);
            Host.waitFor("answer " + i, LoginTest::answered);
            if (i < 2)
                ShadowDialog.getLatestDialog().dismiss();
        }
        Dialog captcha = ShadowDialog.getLatestDialog();
        ImageView image = captcha.findViewById(R.id.iv_captcha);
        // The image arrives after the dialog shows, so the test waits until the ImageView holds a
        // bitmap.
        Host.waitFor("captcha image", () -> image.getDrawable() instanceof BitmapDrawable);

        // the right password with a wrong captcha text fails again with a new captcha
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        ((EditText) captcha.findViewById(R.id.et_captcha)).setText("wrong");
        captcha.findViewById(R.id.btn_captcha_ok).performClick();
        // Requiring a dialog other than captcha proves that a second captcha was issued, rather
        // than the first one still being open.
        Host.waitFor("new captcha", () -> answered() && ShadowDialog.getLatestDialog() != captcha);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_captcha));
        assertFalse(login.isFinishing());

        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.et_captcha)).setText(captchaText());
        second.findViewById(R.id.btn_captcha_ok).performClick();
        Host.waitFor("MainScreen", login::isFinishing);
        assertEquals(MainScreen.class.getName(), Host.follow(login).getClass().getName());
    }

    private Message auth(String phone, String password) throws Exception {
        AtomicReference<Message> result = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Looper recycles the Message once handleMessage returns, so a copy is stored.
                result.set(Message.obtain(msg));
            }
        };
        Thread thread = new Thread(() -> AuthService.auth(handler, "password", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                phone, password, "offline,messages,friends,photos,video", null, null));
        thread.start();
        // join ensures auth has returned, but its reply still passes through the main looper, so
        // the test polls until the handler has stored it.
        thread.join();
        Host.waitFor("auth answer", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void authReadsTokenErrorCaptchaAndNetworkFailure() throws Exception {
        Message ok = auth(PHONE, PASSWORD);
        assertEquals(0, ok.what);
        assertEquals(100001, ok.getData().getInt("user_id"));
        assertNotNull(ok.getData().getString("access_token"));
        assertNotNull(ok.getData().getString("secret"));

        Message wrong = auth(PHONE, "wrong");
        assertEquals(-1, wrong.what);
        assertEquals("invalid_client", wrong.getData().getString("error"));

        auth(PHONE, "wrong");
        Bundle captcha = auth(PHONE, "wrong").getData();
        assertEquals("need_captcha", captcha.getString("error"));
        assertTrue(captcha.getString("captcha_img").startsWith("http://127.0.0.1:"));
        assertNotNull(captcha.getString("captcha_sid"));

        api.stop();
        assertEquals(-2, auth(PHONE, PASSWORD).what);
    }
}
