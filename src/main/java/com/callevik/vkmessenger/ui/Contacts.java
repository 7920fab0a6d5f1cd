/*
 * Shows one list that can hold all VK friends, only online friends, or phone-book contacts, and it
 * lets the user pick a friend or open a profile or a conversation. The shared `friends` list is
 * what `friendsAdapter` displays, and every mode rebuilds it in place. Changing a radio button
 * clears the search box, and `onTextChanged` then refills the list, either from `UpdateService` or
 * from the cached `localContacs`. When no contacts are cached, a sync panel is shown whose button
 * reads the device contacts on a worker thread and sends them to `FriendsService.getByPhones`,
 * which answers through `SynchronizeHandler`.
 */
package com.callevik.vkmessenger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.vkmessenger.LocalContact;
import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.service.DataCache;
import com.callevik.vkmessenger.service.FriendsService;
import com.callevik.vkmessenger.service.UpdateEvent;
import com.callevik.vkmessenger.service.UpdateListener;
import com.callevik.vkmessenger.service.UpdateService;

import java.util.ArrayList;
import java.util.Collections;

public class Contacts extends BaseFragment implements CompoundButton.OnCheckedChangeListener , TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, UpdateListener {
	/**
	 * When true, the contacts tab is hidden and a click on a row returns the chosen uid to the
	 * calling activity instead of opening a screen.
	 */
	public boolean pick = false;
	
	ArrayList<VKUser> friends;
	ArrayList<VKUser> localContacs;

	ListView lstFriends;
	FriendsAdapter friendsAdapter;
	View inviteHeader;
	
	View layoutSynchronize;
	ViewStub syncStub;
	/**
	 * Mode passed to getFilteredFriendsList: 0 is set by the friends tab and 1 by the online tab.
	 */
	int online;

	EditText etSearch;
	RadioButton rbContacts;

	View fragmentView;
	
	Dialog waitProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.contacts, container, false);
		lstFriends = (ListView) fragmentView.findViewById(R.id.lst_contacts_friends);
		View topFriendsView = LayoutInflater.from(getActivity()).inflate(R.layout.search_bar, null);		
		topFriendsView.findViewById(R.id.tv_search_hint).setVisibility(View.GONE);
		lstFriends.addHeaderView(topFriendsView);
		// inviteHeader and friendsAdapter come from onCreate, which the fragment lifecycle runs
		// before onCreateView, so both exist here; the list therefore has two header views ahead
		// of the data rows.
		lstFriends.addHeaderView(inviteHeader);
		
		lstFriends.setAdapter(friendsAdapter);
		lstFriends.setOnItemClickListener(this);
		etSearch = (EditText)topFriendsView.findViewById(R.id.et_search_search);
		etSearch.setTypeface(VKApplication.helvetica);
		etSearch.addTextChangedListener(this);
		etSearch.setHint(R.string.serach);
		
		rbContacts = (RadioButton) fragmentView.findViewById(R.id.rb_contacts_contacts);
		rbContacts.setTypeface(VKApplication.myriadPro_Bold);
		rbContacts.setOnCheckedChangeListener(this);
		
		RadioButton radio = (RadioButton) fragmentView.findViewById(R.id.rb_contacts_friends);
		radio.setTypeface(VKApplication.myriadPro_Bold);
		radio.setOnCheckedChangeListener(this);
		// Checking this tab fires onCheckedChanged, which uses lstFriends and etSearch and leads
		// to onTextChanged, which reads rbContacts, so this call must come after those fields are
		// assigned.
		radio.setChecked(true);
		
		radio = (RadioButton) fragmentView.findViewById(R.id.rb_contacts_online);
		radio.setTypeface(VKApplication.myriadPro_Bold);
		radio.setOnCheckedChangeListener(this);
		if(pick){fragmentView.findViewById(R.id.rb_contacts_contacts).setVisibility(View.GONE);}
		// The stub is inflated only once, by showContacts, and only when no local contacts are
		// cached.
		syncStub = (ViewStub) fragmentView.findViewById(R.id.vs_synchronize);
		return fragmentView;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Switching tabs fires this twice, once for the button being unchecked and once for the
		// one being checked. For example, going from contacts to online first hides the contacts
		// extras and then sets online to 1, and each call clears the search text and reloads the
		// list.
		switch (button.getId()) {
		case R.id.rb_contacts_friends:
			if(checked){online = 0;}
			break;
		case R.id.rb_contacts_online:
			if(checked){online = 1;}
			break;
		case R.id.rb_contacts_contacts:
			if(!checked){
				hideContacts();
			}
			break;
		default:
			break;
		}
		lstFriends.setSelection(0);
		// clearing the search text triggers onTextChanged, which reloads the list
		etSearch.setText("");
		
	}
	
	/**
	 * Undoes the parts of showContacts that are specific to contacts, so the friends list becomes
	 * visible again if the sync panel had hidden it.
	 */
	private void hideContacts()
	{
		inviteHeader.findViewById(R.id.btn_invite_friend).setVisibility(View.GONE);
	    if(layoutSynchronize != null)layoutSynchronize.setVisibility(View.INVISIBLE);
		lstFriends.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Uses the cached contacts if there are any; otherwise it asks DataCache for them. If that
	 * result is empty, it shows the sync panel in place of the list.
	 */
	private void showContacts()
	{
		inviteHeader.findViewById(R.id.btn_invite_friend).setVisibility(View.VISIBLE);
		if(localContacs != null)
		{
			friends.clear();
			friends.addAll(localContacs);
			friendsAdapter.notifyDataSetChanged();
		}
		else
		{
			localContacs = DataCache.getInstance().getLocalContacts();	 
			Log.d("VKM", "local contacts size: " + localContacs.size());	 
			if(localContacs.size() > 0)
			 {
			 friends.clear();
			 friends.addAll( localContacs);
			 friendsAdapter.notifyDataSetChanged();
			 }
			 else
			 {
			 // The cache is reset to null rather than left as an empty list, so onTextChanged
			 // skips filtering and the next showContacts call asks DataCache again.
			 localContacs = null;
			 if(layoutSynchronize == null)
			 {
			 // The handler is created together with the only button that starts readLocalContacts,
			 // so it exists before any synchronisation can report back.
			 synchronizeHandler = new SynchronizeHandler();
			 layoutSynchronize = syncStub.inflate();
			 Button btnSync = (Button) layoutSynchronize.findViewById(R.id.btn_synchronize);
			 btnSync.setTypeface(VKApplication.myriadPro_Bold);
			 btnSync.setOnClickListener(this);
			 TextView tvSync = (TextView) layoutSynchronize.findViewById(R.id.tv_synchronize_hint);
			 tvSync.setTypeface(VKApplication.helvetica);
			 }
			 layoutSynchronize.setVisibility(View.VISIBLE);
			 lstFriends.setVisibility(View.INVISIBLE);
			 }
			
			
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		friends = new ArrayList<VKUser>();

		friendsAdapter = new FriendsAdapter(getActivity(), R.layout.friend_item, friends);
		
		inviteHeader = LayoutInflater.from(getActivity()).inflate(R.layout.invite_friend, null);
		
		Button btnInvite = (Button) inviteHeader.findViewById(R.id.btn_invite_friend);
		btnInvite.setTypeface(VKApplication.myriadPro_Bold);
		btnInvite.setOnClickListener(this);

		waitProgress = DialogFactory.getProgressDialog(getActivity(), getString(R.string.wait_please));
		UpdateService.getInstance().addUpdateListener(this);
	}

	
	@Override
	public void afterTextChanged(Editable s) {
	}

	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int before, int count) 
	{

	}

	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// The filter is upper-cased here, and names are upper-cased before the compare, so
		// matching ignores case.
		String filter = s.toString().toUpperCase();
		friends.clear();
		if(rbContacts.isChecked())
		{
			showContacts();
			// showContacts fills friends with every contact; this replaces them with the filtered
			// subset, so the filter "AN" would keep a contact whose full name contains "an".
			if(localContacs != null){friends.clear(); friends.addAll(getFilteredContacts(filter));}
		}
		else
		{
			friends.addAll(UpdateService.getInstance().getFilteredFriendsList(online, filter));
		}
		friendsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * An empty filter keeps every contact. Otherwise a contact is kept if its full name matches,
	 * or, when first_name is not null, if its first or last name matches. Matches keep the order
	 * of localContacs.
	 */
	private ArrayList<VKUser> getFilteredContacts(String filter)
	{
		ArrayList<VKUser> result = new ArrayList<VKUser>();
		for(VKUser user: localContacs)
		{
			 if (filter.length() == 0 || user.getFullname().toUpperCase().contains(filter) 	
					 	|| user.first_name != null && (user.first_name.toUpperCase().contains(filter) 
						|| user.last_name.toUpperCase().contains(filter)))
				{result.add(user);}
		}
		return result;
	}
	

	
	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.btn_invite_friend:
			{
				invite();
				break;
			}
		case R.id.btn_synchronize:
			// The dialog is dismissed by SynchronizeHandler once the lookup answers.
			waitProgress.show();

			// Contact-provider queries and the network lookup run on this worker thread, away from
			// the UI thread.
			new Thread()
			{
				@Override
				public void run() {
					readLocalContacts();
				}
			}.start();
			break;
		default:
			break;
		}


	}
	
	private void invite() {
	     // Opens the SMS composer through the mms-sms MIME type, with the invite text already
	     // filled in as the message body.
	     Intent sendIntent = new Intent(Intent.ACTION_VIEW);        
	     sendIntent.putExtra("sms_body", getString(R.string.invate_message)); 
	     sendIntent.setType("vnd.android-dir/mms-sms");
	     startActivity(sendIntent);    
	}

	/**
	 * For each device contact it queries that contact's phone numbers; contacts with no number are
	 * skipped. phonesString collects every number from all contacts for one lookup, and each
	 * LocalContact keeps only its own numbers.
	 */
	private void readLocalContacts()
	{
		 // The field is replaced at once, so SynchronizeHandler later shows this freshly read
		 // list.
		 localContacs = new ArrayList<VKUser>();
		 ContentResolver cr = getActivity().getContentResolver();
		 StringBuilder phonesString = new StringBuilder();
		 Cursor contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		 
		 while (contactCursor.moveToNext()) 
		 {
		 long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
		 
		 String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		 Log.d("VKM", "get local name: " + name);
		 Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
		 StringBuilder contactPhones = new StringBuilder();
		 
		 while (phoneCursor.moveToNext()) 
		 {
		 String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		 phonesString.append(phoneNumber);
		 phonesString.append(",");
		 contactPhones.append(phoneNumber);
		 contactPhones.append(",");
		 Log.d("VKM", "get local phone: " + phoneNumber);
		 }
		 
		 if(contactPhones.length() > 0)
		 {
		 LocalContact localContact = new LocalContact();
		 localContact.localId = id;
		 // The numbers are joined with a comma after each one, and split drops the trailing empty
		 // piece, so "111,222," becomes two phones.
		 localContact.phones = contactPhones.toString().split(",");
		 localContact.localName = name;
		 // contains and indexOf use LocalContact's equals. A contact that matches one already in
		 // the list has its phones replaced, so no second entry is added.
		 if(localContacs.contains(localContact))
		 {
		 LocalContact toChange = (LocalContact) localContacs.get(localContacs.indexOf(localContact));
		 toChange.phones = localContact.phones;
		 }
		 else
		 {
		 localContacs.add(localContact);
		 }
		 }
		 phoneCursor.close();
		 }
		 // drop the trailing comma
		 if(phonesString.length() > 0)
		 phonesString.deleteCharAt(phonesString.length() - 1);
		 contactCursor.close();
		 // Sorted by the elements' natural order before the lookup, so the list appears in that
		 // order.
		 Collections.sort(localContacs);
		
		 
		 // The handler's what is 0 on success; any other value counts as failure and is handled in
		 // SynchronizeHandler.
		 FriendsService.getByPhones(localContacs, synchronizeHandler, phonesString.toString(), "sex,photo_medium_rec,photo_big,online");
	}

	SynchronizeHandler synchronizeHandler;

	private class SynchronizeHandler extends Handler
	{
		@Override
		public synchronized void handleMessage(Message msg) {
			

			// The reply can arrive after the fragment has lost its activity, so nothing is touched
			// unless attached is true.
			if(!attached)
			{
				return;
			}
			
			super.handleMessage(msg);
			// On success the sync panel gives way to the list, now filled with localContacs. On
			// failure the cache is dropped and showContacts runs again, which shows the sync panel
			// once more if DataCache has nothing.
			if(msg.what == 0)
			{
				if(layoutSynchronize != null)
				{
				  layoutSynchronize.setVisibility(View.INVISIBLE);
				  lstFriends.setVisibility(View.VISIBLE);
				}
				
				friends.clear();
				friends.addAll(localContacs);
				
				friendsAdapter.notifyDataSetChanged();
				
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.error_loading_inet), Toast.LENGTH_LONG).show();
				localContacs.clear();
				 localContacs = null;
				 showContacts();
			}
			waitProgress.dismiss();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> groupView, View view, int position, long id) {
		
		// position counts the two header views, so they are subtracted: a position of 2 maps to
		// friends index 0.
		VKUser user = friends.get(position - lstFriends.getHeaderViewsCount());
		
		if(pick){
			Intent intent = new Intent();
			intent.putExtra("UID", user.uid);
			Log.d("VKM", "pick user: " + user.uid);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
		else
		{
			// Phone-book contacts open Profile for a result, with their phones and the LOCAL flag;
			// VK friends open a conversation directly.
			if(user instanceof LocalContact)
			{
				Intent intent = new Intent(getActivity(),Profile.class);
				intent.putExtra("UID", user.uid);
				intent.putExtra("FULLNAME",user.getFullname());
				intent.putExtra("PHOTO", user.photo_big);
				intent.putExtra("LOCAL", true);
				intent.putExtra("PHONES", ((LocalContact) user).phones);
				startActivityForResult(intent, Profile.REQUEST_CODE);
			}
			else
			{
				Intent intent = new Intent(getActivity(),Conversation.class);
				intent.putExtra("UID", user.uid);	
				startActivity(intent);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When Profile reports ACTION_DELETED, the user is marked as no longer a friend, the
		// contacts are reloaded from DataCache into the list, and the friends updater is
		// restarted.
		if(requestCode == Profile.REQUEST_CODE && data != null)
		{
			int action = data.getIntExtra("ACTION", -1);
			Log.d("VKM", "Profile return action: " + action);
			if(action == Profile.ACTION_DELETED)
			{
				int uid = data.getIntExtra("UID", 0);
				DataCache.getInstance().markUserNotFriend(uid);
				localContacs.clear();
				localContacs.addAll(DataCache.getInstance().getLocalContacts());
				friends.clear();
				friends.addAll(localContacs);
				friendsAdapter.notifyDataSetChanged();
				UpdateService.getInstance().startFriendsUpdater();
			}
		}
	}

	@Override
	public void onUpdate(ArrayList<UpdateEvent> events) {
		//do nothing
	}

	@Override
	public void onUpdateFriendsList() 
	{
		// UpdateService may call this off the UI thread, so the rebuild is posted to the UI
		// thread. It does nothing while the contacts tab is shown, and it reapplies the current
		// search text so the filter holds.
		if(attached){
		try{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
					if(rbContacts.isChecked()){return;}
					friends.clear();
					friends.addAll(UpdateService.getInstance().getFilteredFriendsList(online, etSearch.getText().toString().toUpperCase()));
					friendsAdapter.notifyDataSetChanged();
					}
					catch(NullPointerException ex)
					{
						
					}
				}
			});
		}
		catch(NullPointerException ex){}}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the addUpdateListener call in onCreate, so the service stops calling back into
		// this fragment.
		UpdateService.getInstance().removeUpdateListener(this);
	}
}
