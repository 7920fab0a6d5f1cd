/*
 * Shows one person with only the actions that fit: write, add or accept, delete or decline. Which
 * buttons appear depends on uid, the REQUEST extra and whether uid is in UpdateService's friends
 * list. Friend calls run on a new thread and report through FriendsHandler on the UI thread; what
 * 0 ends the screen with ACTION from arg1 and UID, and anything else leaves it open with a toast.
 */
package com.callevik.vkmessenger.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.service.FriendsService;
import com.callevik.vkmessenger.service.ImageCache;
import com.callevik.vkmessenger.service.UpdateService;

/**
 * Shows a person (FULLNAME, PHOTO, UID; PHONES of a device contact when LOCAL; REQUEST for an
 * incoming friend request). A friends action returns ACTION and UID: 1 friend deleted, 2 request
 * accepted, 3 request declined, 4 request sent.
 */
public class Profile extends BaseActivity {
	/**
	 * Request code for callers that start this screen for a result; it is not read here.
	 */
	public static final int REQUEST_CODE = 4815;

	public static final int ACTION_DELETED = 1;
	public static final int ACTION_ACCEPTED = 2;
	public static final int ACTION_DECLINED = 3;
	public static final int ACTION_REQUESTED = 4;

	private int uid;
	private Dialog waitProgress;
	private FriendsHandler friendsHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		initHeader();
		Intent intent = getIntent();
		// 0 when the extra is absent, which the button setup below takes as a device contact with
		// no account.
		uid = intent.getIntExtra("UID", 0);
		((TextView) findViewById(R.id.tv_header_text)).setText(intent.getStringExtra("FULLNAME"));
		ImageCache.getInstance().setImage((ImageView) findViewById(R.id.iv_profile_photo),
				intent.getStringExtra("PHOTO"));
		if (intent.getBooleanExtra("LOCAL", false) && intent.hasExtra("PHONES"))
			((TextView) findViewById(R.id.tv_profile_phones)).setText(
					TextUtils.join("\n", intent.getStringArrayExtra("PHONES")));
		waitProgress = DialogFactory.getProgressDialog(this, getString(R.string.wait_please));
		friendsHandler = new FriendsHandler();

		Button btnWrite = (Button) findViewById(R.id.btn_profile_write);
		Button btnAdd = (Button) findViewById(R.id.btn_profile_add);
		Button btnDelete = (Button) findViewById(R.id.btn_profile_delete);
		btnWrite.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnAdd.setVisibility(View.GONE);
		btnDelete.setVisibility(View.GONE);
		if (uid == 0) {
			// A device contact with no account can't be written to.
			btnWrite.setVisibility(View.GONE);
		} else if (intent.getBooleanExtra("REQUEST", false)) {
			btnAdd.setText(R.string.accept);
			btnAdd.setVisibility(View.VISIBLE);
			btnDelete.setText(R.string.decline);
			btnDelete.setVisibility(View.VISIBLE);
		} else if (isFriend()) {
			btnDelete.setText(R.string.delete_friend);
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			btnAdd.setText(R.string.add_friend);
			btnAdd.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Scans a fresh list of all friends (online 0 and an empty filter keep everyone) for uid; it
	 * reflects only what UpdateService last loaded.
	 */
	private boolean isFriend() {
		for (VKUser friend : UpdateService.getInstance().getFilteredFriendsList(0, ""))
			if (friend.uid == uid)
				return true;
		return false;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Read at click time, so the same Add and Delete buttons mean accept and decline for a
		// request and add and delete otherwise; the action code passed to FriendsService is what
		// the handler expects in arg1.
		final boolean request = getIntent().getBooleanExtra("REQUEST", false);
		switch (view.getId()) {
		case R.id.btn_profile_write:
			Intent intent = new Intent(this, Conversation.class);
			intent.putExtra("UID", uid);
			startActivity(intent);
			break;
		case R.id.btn_profile_add:
			waitProgress.show();
			// The network call runs off the UI thread; the progress dialog, which cannot be
			// cancelled, stays until the handler dismisses it.
			new Thread() {
				public void run() {
					FriendsService.add(friendsHandler, uid, request ? ACTION_ACCEPTED : ACTION_REQUESTED);
				}
			}.start();
			break;
		case R.id.btn_profile_delete:
			waitProgress.show();
			new Thread() {
				public void run() {
					FriendsService.delete(friendsHandler, uid, request ? ACTION_DECLINED : ACTION_DELETED);
				}
			}.start();
			break;
		default:
			break;
		}
	}

	/**
	 * Created in onCreate on the UI thread, so its messages are handled there and may touch views
	 * and call finish().
	 */
	private class FriendsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			waitProgress.dismiss();
			if (msg.what == 0) {
				Intent data = new Intent();
				data.putExtra("ACTION", msg.arg1);
				data.putExtra("UID", uid);
				setResult(RESULT_OK, data);
				finish();
			} else {
				Toast.makeText(Profile.this, getString(R.string.error_loading_inet), Toast.LENGTH_LONG).show();
			}
		}
	}
}
