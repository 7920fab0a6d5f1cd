/*
 * Runs the password sign-in screen. The phone and password go to AuthService on a background
 * thread, and LoginHandler, created on the main thread, reacts to the Message the service posts
 * back. On success the returned secret, token and user id are stored in default shared
 * preferences, passed to the application and MainScreen opens. A captcha error opens a dialog
 * whose OK button retries the same login with the captcha sid and typed key. The waitProgress
 * dialog is shown before each attempt and dismissed once a result is handled, and the login button
 * stays enabled only while both fields are non-empty.
 */
package com.callevik.vkmessenger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.vkmessenger.service.AuthService;
import com.callevik.vkmessenger.service.ImageCache;

public class Login extends Activity implements View.OnFocusChangeListener,
        View.OnClickListener, View.OnTouchListener, TextWatcher {
    EditText etPhone;
    EditText etPassword;
    ImageView ivPhone;
    ImageView ivPassword;
    ProgressBar pbCheckPhone;
    Button btnLogin;
    /**
     * Shared progress dialog, shown before each login attempt and dismissed by LoginHandler.
     */
    Dialog waitProgress;
    VKApplication application;
    LoginHandler loginHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (VKApplication) getApplication();
        // When the application already holds a session, MainScreen is opened and this activity
        // finishes.
        if (application.isInit()) {
            Intent intent = new Intent(this, MainScreen.class);
            startActivity(intent);
            finish();
        }
        setContentView(R.layout.login);
        waitProgress = DialogFactory.getProgressDialog(this, getString(R.string.wait_please));
        loginHandler = new LoginHandler();

        etPhone = (EditText) findViewById(R.id.et_login_phone);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        etPhone.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);
        etPassword.addTextChangedListener(this);
        etPhone.addTextChangedListener(this);
        ivPassword = (ImageView) findViewById(R.id.iv_login_pass);
        ivPhone = (ImageView) findViewById(R.id.iv_login_phone);
        pbCheckPhone = (ProgressBar) findViewById(R.id.pb_registration_phone);
        findViewById(R.id.layout_login_login).setOnClickListener(this);
        btnLogin = (Button) findViewById(R.id.btn_login_login);
        btnLogin.setOnClickListener(this);
        findViewById(R.id.layout_login_register).setOnTouchListener(this);
        setTypefaces();

        // Focus starts on the phone field, so only its icon begins enabled; onFocusChange then
        // keeps each icon's enabled state equal to its field's focus.
        ivPassword.setEnabled(false);
        etPhone.requestFocus();
        Runable.run(this);
    }

    public void setTypefaces() {
        btnLogin.setTypeface(VKApplication.myriadPro_Bold);
        ((TextView) findViewById(R.id.tv_login_register))
                .setTypeface(VKApplication.myriadPro_Bold);
        ((TextView) findViewById(R.id.tv_login_register_hint))
                .setTypeface(VKApplication.helvetica);
        etPassword.setTypeface(VKApplication.helvetica);
        etPhone.setTypeface(VKApplication.helvetica);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.et_login_phone:
                ivPhone.setEnabled(hasFocus);
                break;
            case R.id.et_login_password:
                ivPassword.setEnabled(hasFocus);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_login:
                // The progress dialog is shown before the thread starts; null captcha arguments
                // mark a first attempt without captcha.
                waitProgress.show();
                login(null, null);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.layout_login_register:
                // ACTION_DOWN clears focus from both fields and ACTION_UP opens registration;
                // returning false leaves the event to the view's own handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    etPassword.clearFocus();
                    etPhone.clearFocus();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    register();
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void register() {
        Intent intent = new Intent(this, Registration.class);
        // The request code is matched in onActivityResult to pick up the registered phone.
        startActivityForResult(intent, 55555);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request with a PHONE extra fills the phone field; other results, including one
        // with no data, are ignored.
        if (requestCode == 55555 && data != null && data.hasExtra("PHONE")) {
            etPhone.setText(data.getStringExtra("PHONE"));
        }
    }

    /**
     * The field text is read and trimmed inside the thread when it runs, not when login is called;
     * the outcome arrives through loginHandler.
     */
    private void login(final String captcha_sid, final String captcha_key) {
        Thread t = new Thread() {
            @Override
            public void run() {
                AuthService.auth(loginHandler, "password",
                        "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                        etPhone.getText().toString().trim(), etPassword
                                .getText().toString().trim(),
                        "offline,messages,friends,photos,video", captcha_sid, captcha_key);
            }
        };
        t.start();
    }

    /**
     * Builds a full-screen captcha dialog: OK retries login with the given sid and the typed key,
     * closes the dialog and shows the progress dialog again, while Cancel only closes it.
     */
    private Dialog getCaptchaDialog(String imagePath, final String sid) {
        final Dialog dlg = new Dialog(this, R.style.Theme_Transparent);
        dlg.setContentView(R.layout.captcha_dlg);
        final Button btnEnter = (Button) dlg.findViewById(R.id.btn_captcha_ok);
        btnEnter.setTypeface(VKApplication.myriadPro_Bold);
        Button btnCancel = (Button) dlg.findViewById(R.id.btn_captcha_cancel);
        btnCancel.setTypeface(VKApplication.myriadPro_Bold);
        ImageView ivCaptcha = (ImageView) dlg.findViewById(R.id.iv_captcha);
        final EditText etCaptcha = (EditText) dlg.findViewById(R.id.et_captcha);
        etCaptcha.setTypeface(VKApplication.helvetica);
        ImageCache.getInstance().setImage(ivCaptcha, imagePath);

        ((TextView)dlg.findViewById(R.id.tv_captcha_hint)).setTypeface(VKApplication.helvetica);

        btnEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                login(sid, etCaptcha.getText().toString());
                dlg.dismiss();
                waitProgress.show();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dlg.dismiss();
            }
        });
        // OK is enabled only while the captcha field holds at least one character.
        etCaptcha.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                btnEnter.setEnabled(etCaptcha.length() > 0);
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });
        dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return dlg;
    }

    /**
     * what 0 means success and -2 a network error shown as a toast; any other code is read as an
     * auth error whose error string chooses between the captcha dialog and a generic error dialog.
     */
    private class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    saveSettings(msg.getData());
                    // The same values just saved are handed to the application before MainScreen
                    // is opened over a cleared back stack.
                    application.initApplication(msg.getData()
                            .getString("secret"), msg.getData().getString(
                            "access_token"), msg.getData().getInt("user_id"));
                    Intent intent = new Intent(Login.this, MainScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Login.this.finish();
                } else if (msg.what == -2) {
                    Toast.makeText(Login.this,
                            getString(R.string.error_loading_inet), Toast.LENGTH_LONG).show();
                } else {
                    // A need_captcha error carries captcha_img and captcha_sid, which feed the
                    // dialog so the retry can send the sid back.
                    if (msg.getData().getString("error")
                            .equals("need_captcha")) {
                        Dialog dlg = getCaptchaDialog(msg.getData()
                                        .getString("captcha_img"),
                                msg.getData().getString("captcha_sid"));
                        dlg.show();
                    } else {
                        Dialog dlg = DialogFactory.getOneButtonDialog(Login.this, getString(R.string.error_auth), "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                            }
                        });
                        dlg.show();
                    }
                }
                // Reached after every result branch, so the spinner closes whether login succeeded
                // or failed.
                waitProgress.dismiss();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Keys match those read from the result bundle; commit writes synchronously before the handler
     * goes on.
     */
    private void saveSettings(Bundle data) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("secret", data.getString("secret"));
        editor.putString("access_token", data.getString("access_token"));
        editor.putInt("user_id", data.getInt("user_id"));
        editor.commit();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields share this watcher, so a change to either one rechecks both lengths.
        btnLogin.setEnabled(etPassword.length() > 0 && etPhone.length() > 0);
    }
}
