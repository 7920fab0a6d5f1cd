/*
 * Sets up process-wide state when the app starts: default typefaces in static fields, the image
 * cache, and, when a saved access token exists, the login session through initApplication.
 * initApplication passes the token, secret and user id to Service, opens the per-user DataCache,
 * reads the current user from it, starts UpdateService, and only then sets the flag that isInit
 * reports.
 */
package com.callevik.vkmessenger.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.service.DataCache;
import com.callevik.vkmessenger.service.ImageCache;
import com.callevik.vkmessenger.service.Service;
import com.callevik.vkmessenger.service.UpdateService;

public class VKApplication extends Application {
	public static Typeface myriadPro_Bold;
	public static Typeface helvetica;

	public VKUser currentUser;
	private boolean init = false;

	@Override
	public void onCreate() {
		super.onCreate();
		myriadPro_Bold = Typeface.DEFAULT_BOLD;
		helvetica = Typeface.DEFAULT;
		ImageCache.getInstance().init(this);
		// The login that Login.saveSettings stored lets a new start go straight to MainScreen.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.contains("access_token")) {
			// Only the token's presence is checked, so a missing secret arrives as null and a
			// missing user id as 0.
			initApplication(preferences.getString("secret", null), preferences.getString("access_token", null),
					preferences.getInt("user_id", 0));
		}
	}

	public boolean isInit() {
		return init;
	}

	public void initApplication(String secret, String token, int user_id) {
		Service.init(token, secret, user_id);
		DataCache.getInstance().init(this, user_id);
		// DataCache must be initialised for user_id first, or getUser would read from a cache not
		// yet opened for this user.
		currentUser = DataCache.getInstance().getUser(user_id);
		UpdateService.getInstance().start(this);
		init = true;
	}
}
