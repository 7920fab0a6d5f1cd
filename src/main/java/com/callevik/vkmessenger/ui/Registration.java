/*
 * Walks the sign-up as a three-state machine held in step. Each Next press reads all fields and
 * runs the call for the current step on a new thread. RegistrationHandler moves step forward only
 * when what is 0, locks the fields already sent and reveals the next ones; the last success
 * returns PHONE with RESULT_OK.
 */
package com.callevik.vkmessenger.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callevik.vkmessenger.service.AuthService;

/**
 * Signs up in three steps: the phone is checked, then the name is sent (the server answers with
 * the SID and sends a code), then the code and a password confirm the account. On success PHONE
 * goes back to Login.
 */
public class Registration extends BaseActivity {
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	private static final int STEP_PHONE = 0;
	private static final int STEP_NAME = 1;
	private static final int STEP_CONFIRM = 2;

	/**
	 * Changed only in the handler after a success, so a failed step is simply retried by the next
	 * press with the edited fields.
	 */
	private int step = STEP_PHONE;
	private EditText etPhone;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etCode;
	private EditText etPassword;
	private TextView tvError;
	private Dialog waitProgress;
	private RegistrationHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		initHeader();
		((TextView) findViewById(R.id.tv_header_text)).setText(R.string.registration);
		etPhone = (EditText) findViewById(R.id.et_registration_phone);
		etFirstName = (EditText) findViewById(R.id.et_registration_first_name);
		etLastName = (EditText) findViewById(R.id.et_registration_last_name);
		etCode = (EditText) findViewById(R.id.et_registration_code);
		etPassword = (EditText) findViewById(R.id.et_registration_password);
		tvError = (TextView) findViewById(R.id.tv_registration_error);
		findViewById(R.id.btn_registration_next).setOnClickListener(this);
		waitProgress = DialogFactory.getProgressDialog(this, getString(R.string.wait_please));
		handler = new RegistrationHandler();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view.getId() != R.id.btn_registration_next)
			return;
		// All fields are read on every press, even those still hidden; each step's call uses only
		// the ones it needs, and the phone goes to every step although its field is locked after
		// the first.
		final String phone = etPhone.getText().toString().trim();
		final String firstName = etFirstName.getText().toString().trim();
		final String lastName = etLastName.getText().toString().trim();
		final String code = etCode.getText().toString().trim();
		final String password = etPassword.getText().toString().trim();
		tvError.setText("");
		waitProgress.show();
		new Thread() {
			public void run() {
				switch (step) {
				case STEP_PHONE:
					AuthService.checkPhone(handler, phone, CLIENT_ID, CLIENT_SECRET);
					break;
				case STEP_NAME:
					AuthService.signUp(handler, phone, firstName, lastName, CLIENT_ID, CLIENT_SECRET, null, null,
							null, null, null);
					break;
				default:
					AuthService.confirm(handler, phone, code, password, CLIENT_ID, CLIENT_SECRET, null);
					break;
				}
			}
		}.start();
	}

	private class RegistrationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			waitProgress.dismiss();
			// A negative what is a connection error and 1112 a try-later answer; any other
			// non-zero code is blamed on the code at the confirm step or on the phone before it,
			// e.g. what 5 at STEP_NAME shows error_phone.
			if (msg.what != 0) {
				tvError.setText(msg.what < 0 ? R.string.error_loading_inet
						: msg.what == 1112 ? R.string.error_try_later
						: step == STEP_CONFIRM ? R.string.error_code : R.string.error_phone);
				return;
			}
			switch (step) {
			case STEP_PHONE:
				etPhone.setEnabled(false);
				etFirstName.setVisibility(View.VISIBLE);
				etLastName.setVisibility(View.VISIBLE);
				step = STEP_NAME;
				break;
			case STEP_NAME:
				etFirstName.setEnabled(false);
				etLastName.setEnabled(false);
				etCode.setVisibility(View.VISIBLE);
				etPassword.setVisibility(View.VISIBLE);
				step = STEP_CONFIRM;
				break;
			default:
				Intent data = new Intent();
				// Taken from the field locked after the first step, so it is the phone that passed
				// the check, trimmed.
				data.putExtra("PHONE", etPhone.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	}
}
