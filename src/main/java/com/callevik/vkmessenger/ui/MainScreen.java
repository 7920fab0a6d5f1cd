/*
 * Keeps the three tab fragments alive at once and switches by hiding all but the checked one, so
 * each tab keeps its state. Checking a radio button drives showTab through onCheckedChanged.
 */
package com.callevik.vkmessenger.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

/**
 * Hosts the conversations, contacts and search tabs; the conversations tab comes first.
 */
public class MainScreen extends Activity implements RadioGroup.OnCheckedChangeListener {
	private static final String[] TAGS = { "conversations", "contacts", "search" };
	private static final int[] TABS = { R.id.rb_main_conversations, R.id.rb_main_contacts, R.id.rb_main_search };

	private RadioGroup tabs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		// Fragments survive re-creation with their tags, so they are added only on the first
		// start; adding again would stack duplicates.
		if (getFragmentManager().findFragmentByTag(TAGS[0]) == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.layout_main_content, new ConversationsList(), TAGS[0])
					.add(R.id.layout_main_content, new Contacts(), TAGS[1])
					.add(R.id.layout_main_content, new Search(), TAGS[2])
					.commit();
			// Runs the adds now, so showTab below can find every fragment by tag instead of
			// getting null.
			getFragmentManager().executePendingTransactions();
		}
		tabs = (RadioGroup) findViewById(R.id.rg_main_tabs);
		tabs.setOnCheckedChangeListener(this);
		tabs.check(R.id.rb_main_conversations);
		// Also called directly, so the tabs are shown and hidden even when check() does not fire
		// the listener because that id is already checked.
		showTab(R.id.rb_main_conversations);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A notification opens the conversations tab.
		if (intent.getBooleanExtra("NOTIFY", false))
			tabs.check(R.id.rb_main_conversations);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		showTab(checkedId);
	}

	private void showTab(int checkedId) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < TABS.length; i++) {
			Fragment fragment = getFragmentManager().findFragmentByTag(TAGS[i]);
			if (TABS[i] == checkedId)
				transaction.show(fragment);
			else
				transaction.hide(fragment);
		}
		transaction.commit();
	}
}
