package com.callevik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callevik.vkmessenger.ui.Login;

/**
 * Opens the app from outside: Login, which forwards to MainScreen when logged in.
 */
public class BaseLaunchActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, Login.class));
		finish();
	}
}
