package com.callevik.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.callevik.vkmessenger.service.AuthService;
import com.callevik.vkmessenger.ui.LoginBrowser;
import com.callevik.vkmessenger.ui.MainScreen;
import com.callevik.vkmessenger.ui.R;
import com.callevik.vkmessenger.ui.Registration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;


@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private static final String NEW_PHONE = "79005550123";

    @Rule
    public final Host.StandIn api = new Host.StandIn();

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses Next and waits for the answer: the progress dialog goes away. */
    private static void next(Activity registration) {
        registration.findViewById(R.id.btn_registration_next).performClick();
        // Assumes pressing Next showed a dialog; otherwise getLatestDialog() is null and the
        // predicate throws.
        Host.waitFor("answer", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    private static String error(Activity registration) {
        return ((TextView) registration.findViewById(R.id.tv_registration_error)).getText().toString();
    }

    /** The code the stand-in "sent by SMS", read from its log. */
    private String smsCode() {
        // The first matching line wins and the code is the text after its last space; when nothing
        // matches, the AssertionError lists the whole log.
        for (String line : api.log())
            if (line.startsWith("SMS to " + NEW_PHONE))
                return line.substring(line.lastIndexOf(' ') + 1);
        throw new AssertionError("no SMS in " + api.log());
    }

    private static void touch(View view, int action) {
        // Dispatches a raw touch at 1,1, using the current uptime as both the down time and the
        // event time.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void newUserSignsUpAndLogsInWithTheNewPhone() {
        Activity login = Host.launch();
        touch(login.findViewById(R.id.layout_login_register), MotionEvent.ACTION_DOWN);
        touch(login.findViewById(R.id.layout_login_register), MotionEvent.ACTION_UP);
        // Touching the register area must start an activity for a result with request code 55555;
        // that same intent then starts Registration.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(55555, started.requestCode);
        Activity registration = Host.start(Registration.class, started.intent);

        type(registration, R.id.et_registration_phone, NEW_PHONE);
        next(registration);
        // Each answer reveals the next group of fields, checked with isShown.
        assertTrue(registration.findViewById(R.id.et_registration_first_name).isShown());
        type(registration, R.id.et_registration_first_name, "Petr");
        type(registration, R.id.et_registration_last_name, "Sidorov");
        next(registration);
        assertTrue(registration.findViewById(R.id.et_registration_code).isShown());
        type(registration, R.id.et_registration_code, smsCode());
        type(registration, R.id.et_registration_password, "newpass1");
        next(registration);

        assertTrue(registration.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        Intent result = shadowOf(registration).getResultIntent();
        // Registration's result is delivered to the login screen by hand, and the screen must then
        // fill its phone field with the new number.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(NEW_PHONE, ((EditText) login.findViewById(R.id.et_login_phone)).getText().toString());

        // Logging in with the new phone and password proves the account exists.
        type(login, R.id.et_login_password, "newpass1");
        login.findViewById(R.id.btn_login_login).performClick();
        Host.waitFor("MainScreen", login::isFinishing);
        assertEquals(MainScreen.class, Host.follow(login).getClass());
    }

    @Test
    public void takenPhoneIsRefusedAndRegistrationStays() {
        Activity registration = Host.start(Registration.class, null);
        type(registration, R.id.et_registration_phone, "79001000002");
        next(registration);
        assertEquals(registration.getString(R.string.error_phone), error(registration));
        assertFalse(registration.findViewById(R.id.et_registration_first_name).isShown());
        assertFalse(registration.isFinishing());
    }

    @Test
    public void wrongCodeIsRefused() {
        Activity registration = Host.start(Registration.class, null);
        type(registration, R.id.et_registration_phone, NEW_PHONE);
        next(registration);
        type(registration, R.id.et_registration_first_name, "Petr");
        type(registration, R.id.et_registration_last_name, "Sidorov");
        next(registration);
        // Chooses a code certain to differ from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(registration, R.id.et_registration_code, "000000".equals(smsCode()) ? "111111" : "000000");
        type(registration, R.id.et_registration_password, "newpass1");
        next(registration);
        assertEquals(registration.getString(R.string.error_code), error(registration));
        assertFalse(registration.isFinishing());
    }

    @Test
    public void malformedPhoneIsRefusedAndARepeatedSignUpAnswers1112FiveSecondsLate() throws Exception {
        AtomicReference<Message> answer = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer.set(Message.obtain(msg));
            }
        };
        run(() -> AuthService.checkPhone(handler, "12-34", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"));
        Host.idle();
        // getAndSet(null) clears the slot, so each check sees only the reply to its own call; the
        // malformed number gets 1000.
        assertEquals(1000, answer.getAndSet(null).what);
        // a number in its international form reaches the server whole: this one is Ivan's
        run(() -> AuthService.checkPhone(handler, "+7 900 100-00-01", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"));
        Host.idle();
        // Its digits are 79001000001, the phone LoginTest signs in with, so the number is found
        // taken and the reply is 1004 rather than 1000.
        assertEquals(1004, answer.getAndSet(null).what);

        run(() -> AuthService.signUp(handler, NEW_PHONE, "Petr", "Sidorov", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                null, null, null, null, null));
        Host.idle();
        assertEquals(0, answer.getAndSet(null).what);

        run(() -> AuthService.signUp(handler, NEW_PHONE, "Petr", "Sidorov", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                null, null, null, null, null));
        // The repeated signUp's reply is still absent after 4900 ms of main-looper time and
        // present after another 200 ms, so it is held back about five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(answer.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1112, answer.get().what);
    }

    private static void run(Runnable call) throws InterruptedException {
        // The call runs on its own thread and is joined, so it has returned before the test idles
        // the main looper where the handler receives the reply.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    @Test
    public void browserLoginReturnsTheTokenFragmentOnlyFromTheRedirect() {
        Activity browser = Host.start(LoginBrowser.class, null);
        WebView webView = browser.findViewById(R.id.wv_login_browser);
        // the page and its redirect go over HTTPS, for a token that allows no plain HTTP
        String page = shadowOf(webView).getLastLoadedUrl();
        // Only the first loaded URL is checked: HTTPS for both the page and its redirect_uri, and
        // no nohttps marker.
        assertTrue(page.startsWith("https://") && page.contains("redirect_uri=https://") && !page.contains("nohttps"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://oauth.vk.com/authorize?client_id=1");
        // A finished page that is not the redirect carrying a token fragment leaves the browser
        // open.
        assertFalse(browser.isFinishing());

        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "http://oauth.vk.com/blank.html#access_token=T1&expires_in=0&user_id=42&secret=S1");
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals("T1", result.getStringExtra("access_token"));
        // Each value comes from the fragment after #, and user_id is returned as the string "42".
        assertEquals("42", result.getStringExtra("user_id"));
        assertEquals("S1", result.getStringExtra("secret"));
    }
}
