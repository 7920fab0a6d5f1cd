/*
 * Edits a group chat: it lists the members, renames the chat and adds members. Setup reads
 * CHATNAME, CHAT_ID, SIZE and USERS from the intent and loads the members through ToolsService.
 * Each network call runs on a new thread and reports to one of three handlers, where what 0 means
 * success and arg1 carries the uid of the member involved. A member's tag is 0 once settled; an
 * added member holds 1 until the add succeeds. exit hands back only the name the server last
 * accepted.
 */
package com.callevik.vkmessenger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.vkmessenger.Helper;
import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.service.MessageService;
import com.callevik.vkmessenger.service.ToolsService;

import java.util.ArrayList;
import java.util.HashMap;

public class ConversationMultiEdit extends BaseActivity {
	
	public static final int REQUEST_CODE = 268573017;
	
	private ListView lstUsers;
	
	private EditText etChatName;
	private TextView tvHeader;
	
	private ArrayList<VKUser> users;
	private MultiEditAdapter adapter;
	private int chat_id;
	
	Dialog dlgChangeName;
	
	/**
	 * The last name the server accepted; failures restore it into the field, and exit returns it.
	 */
	private String lastChatName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.drawable.light_background_drawable);
		setContentView(R.layout.conversation_multi_edit);
		initHeader();
		tvHeader = (TextView) findViewById(R.id.tv_header_text);
		lastChatName = getIntent().getStringExtra("CHATNAME");
		chat_id = getIntent().getIntExtra("CHAT_ID", 0);
		// The first count comes from the SIZE extra; later counts come from users.size() once an
		// add or remove succeeds.
		setUserCount(getIntent().getIntExtra("SIZE", 0));
		lstUsers = (ListView) findViewById(R.id.lst_multiedit);
		String usersString = getIntent().getStringExtra("USERS"); 
		Log.d("VKM", "multi edit on create: users: " + usersString);
		users = new ArrayList<VKUser>();
		// Runs on the calling thread during onCreate. Members follow the map's iteration order,
		// and each starts with tag 0 because it is already in the chat.
		HashMap<Integer, VKUser> usersMap = ToolsService.usersGet(null, usersString, "photo_medium_rec,sex", null);
		for(VKUser user : usersMap.values())
		{
			user.tag = 0;
			users.add(user);
		}
		Log.d("VKM", "multi edit on create: users: " + users);
		View header = LayoutInflater.from(this).inflate(R.layout.multiedit_footer, null);
		etChatName = (EditText) header.findViewById(R.id.et_multiedit_name);
		etChatName.setTypeface(VKApplication.helvetica);
		etChatName.setText(lastChatName);
		Button btnChangeName = (Button) header.findViewById(R.id.btn_multiedit_change_name);
		btnChangeName.setOnClickListener(this);
		btnChangeName.setTypeface(VKApplication.myriadPro_Bold);
		Button btnAddUser = (Button) header.findViewById(R.id.btn_multiedit_add_user);
		btnAddUser.setOnClickListener(this);
		btnAddUser.setTypeface(VKApplication.myriadPro_Bold);
		btnAddUser.setText(Html.fromHtml("<b>+ </b>" + getString(R.string.add_chat_user)));
		lstUsers.addFooterView(header);

		removeUserHandler = new RemoveUserHandler();
		addUserHandler = new AddUserHandler();
		// The adapter gets removeUserHandler and chat_id, so removals started from a row report to
		// RemoveUserHandler.
		adapter = new MultiEditAdapter(this, R.layout.multiedit_item, users,removeUserHandler,chat_id);
		lstUsers.setAdapter(adapter);
		changeNameHandler = new ChangeNameHandler();
	}
	
	private void setUserCount(int count)
	{
		tvHeader.setText(count + " " + Helper.pluralForm(count, getString(R.string.multi_size_1), getString(R.string.multi_size_2),
				getString(R.string.multi_size_5)));
	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
			case R.id.btn_header_back:
			{
				exit();
				break;
			}
			case R.id.btn_multiedit_change_name:
			{
				changeName();
				break;
			}
			case R.id.btn_multiedit_add_user:
			{
				addUser();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		exit();
	}
	
	private void addUser()
	{
		Intent intent = new Intent(this, PickUser.class);
		// onActivityResult does not check this request code; it only looks for a UID extra.
		startActivityForResult(intent, 123);
		
	}
	
	private void changeName()
	{
		// The dialog is made on first use and reused after that.
		if(dlgChangeName == null)
		{
			dlgChangeName = DialogFactory.getProgressDialog(this, getString(R.string.requesting));
		}
		
		// If the dialog cannot be shown, no rename request is started.
		try {
			dlgChangeName.show();
		} catch (Exception e) {
			return;
		}
		
		new Thread()
		{
			public void run() {
				MessageService.editChat(changeNameHandler, chat_id, etChatName.getText().toString());
			};
		}.start();
	}
	
	/**
	 * The result carries lastChatName rather than the field's text, so a name that was typed but
	 * never accepted is not returned.
	 */
	private void exit()
	{
		Intent data = new Intent();
		data.putExtra("CHATNAME", lastChatName);
		setResult(Activity.RESULT_OK,data);
		finish();
	}
	
	RemoveUserHandler removeUserHandler;
	AddUserHandler addUserHandler;
	
	ChangeNameHandler changeNameHandler;
	private class ChangeNameHandler extends Handler
	{
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			// On success the typed name becomes the accepted one. On failure the field reverts,
			// and what 15 or 100 gives the rename-specific error while any other code gives the
			// network error.
			if(msg.what == 0)
			{
				lastChatName = etChatName.getText().toString();
			}
			else
			{
				etChatName.setText(lastChatName);
				String message = (msg.what == 15 || msg.what == 100) ? 
						getString(R.string.error_change_chat_name) : 
						getString(R.string.error_loading_inet);
				Toast.makeText(ConversationMultiEdit.this, message, Toast.LENGTH_LONG).show();
			}			
			try{dlgChangeName.dismiss();}catch (Exception e){}
		}
	}

	private class AddUserHandler extends Handler
	{
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			// On success the pending tag of the member whose uid equals arg1 is cleared and the
			// count is refreshed. On failure that member's row, added before the request, is
			// removed again, and what 15 chooses the add-specific message.
			if(msg.what == 0)
			{
				for(int i =0 ; i < users.size(); i++)
				{
					if(users.get(i).uid == msg.arg1)
					{
						users.get(i).tag = 0;
						adapter.notifyDataSetChanged();
						break;
					}
				}
				setUserCount(users.size());
			}
			else
			{
				for(int i =0 ; i < users.size(); i++)
				{
					if(users.get(i).uid == msg.arg1)
					{
						users.remove(i);
						adapter.notifyDataSetChanged();
						break;
					}
				}
				String message = (msg.what == 15)? 
						getString(R.string.error_add_chat_user) :
						getString(R.string.error_loading_inet);
				Toast.makeText(ConversationMultiEdit.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
		
	private class RemoveUserHandler extends Handler
	{
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The reverse of AddUserHandler: on success the row is removed and the count
			// refreshed; on failure the member's tag goes back to 0 and what 15 chooses the
			// delete-specific message.
			if(msg.what == 0)
			{
				for(int i =0 ; i < users.size(); i++)
				{
					if(users.get(i).uid == msg.arg1)
					{
						users.remove(i);
						adapter.notifyDataSetChanged();
						break;
					}
				}
				setUserCount(users.size());
			}
			else
			{
				for(int i =0 ; i < users.size(); i++)
				{
					if(users.get(i).uid == msg.arg1)
					{
						users.get(i).tag = 0;
						adapter.notifyDataSetChanged();
						break;
					}
				}
				String message = (msg.what == 15)? 
						getString(R.string.error_delete_chat_user) :
						getString(R.string.error_loading_inet);
				Toast.makeText(ConversationMultiEdit.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result with a UID extra is handled. A user already listed, found by VKUser equals
		// through contains, gets an error toast, and a null lookup result is ignored.
		if(data != null && data.hasExtra("UID"))
		{
			final int uid = data.getIntExtra("UID", 0);
			// The profile is fetched on the UI thread before the add request starts.
			VKUser newUser = ToolsService.getUser(uid, "photo_medium_rec,sex", false);
			if(users.contains(newUser))
			{
				Toast.makeText(this, getString(R.string.error_add_chat_user_repeat), Toast.LENGTH_LONG).show();
			}
			else if(newUser != null)
			{
				// tag 1 marks a user whose addition is still pending
				newUser.tag = 1;
				// The row appears before the server confirms; AddUserHandler finds it by uid and
				// either confirms it or removes it.
				users.add(newUser);
				adapter.notifyDataSetChanged();
				new Thread()
				{
					public void run() {
						MessageService.addChatUser(addUserHandler, chat_id, uid);
					};
				}.start();
			}
		}
	}
}
