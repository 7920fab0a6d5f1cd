package com.callevik.vkmessenger.ui;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Lists the friends to pick from; a tap returns UID with RESULT_OK (Contacts in pick mode).
 */
public class PickUser extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_user);
		initHeader();
		((TextView) findViewById(R.id.tv_header_text)).setText(R.string.pick_user);
		if (getFragmentManager().findFragmentById(R.id.layout_pick_content) == null) {
			Contacts contacts = new Contacts();
			contacts.pick = true;
			getFragmentManager().beginTransaction().add(R.id.layout_pick_content, contacts).commit();
		}
	}
}
