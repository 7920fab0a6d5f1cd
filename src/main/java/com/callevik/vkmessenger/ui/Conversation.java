/*
 * Shows one conversation, either with a single user (chat_id 0) or a multi-user chat, and lets the
 * user read history, send text with attachments, and forward or delete selected messages. Network
 * calls run on worker threads, and their results come back through the Handler subclasses created
 * in onCreate, so their handleMessage code runs on the main thread. History arrives in pages of 20
 * into the shared messages list, and GetMessagesHandler turns that list into views. onUpdate
 * receives live events from UpdateService and changes the same list and views through
 * runOnUiThread, then reuses GetMessagesHandler to redraw. Pending attachments live in
 * outAttachments, kept index-aligned with the children of a horizontal strip whose tail holds
 * placeholder items.
 */
package com.callevik.vkmessenger.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.vkmessenger.Helper;
import com.callevik.vkmessenger.VKAttachment;
import com.callevik.vkmessenger.VKGeo;
import com.callevik.vkmessenger.VKMessage;
import com.callevik.vkmessenger.VKPhoto;
import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.VKVideo;
import com.callevik.vkmessenger.service.DataCache;
import com.callevik.vkmessenger.service.ImageCache;
import com.callevik.vkmessenger.service.MessageService;
import com.callevik.vkmessenger.service.Service;
import com.callevik.vkmessenger.service.ToolsService;
import com.callevik.vkmessenger.service.UpdateEvent;
import com.callevik.vkmessenger.service.UpdateListener;
import com.callevik.vkmessenger.service.UpdateService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Conversation extends BaseActivity implements UpdateListener,
		TextWatcher {
	/**
	 * Users of a chat, keyed by id. Prefilled from DataCache in onCreate, then replaced by
	 * GetChatUsersHandler; message views receive it, and its size is shown on btnEdit.
	 */
	private HashMap<Integer, VKUser> chatUsers = new HashMap<Integer, VKUser>();
	private String title;
	private VKUser user;
	/**
	 * Peer user id from the "UID" extra, 0 when absent; used for status, history, sending, typing
	 * and filtering update events.
	 */
	private int uid;
	/**
	 * 0 selects the one-to-one mode; any other value is the chat shown here.
	 */
	private int chat_id;
	/**
	 * Value of the "chat_active" extra, passed to DataCache.getUsers with a trailing comma
	 * appended.
	 */
	private String chat_active;
	private EditText etText;
	private TextView tvStatus;
	private Button btnSend;
	/**
	 * Last-seen time in seconds, from GetStatusHandler or set to the current time when an offline
	 * event arrives; formatted by setStatus.
	 */
	private int lastActivity;
	/**
	 * Synchronized because MessageService.getHistory receives it on a worker thread while the main
	 * thread reads it. Index 0 is the newest message: live messages are inserted there, and
	 * GetMessagesHandler walks from the end.
	 */
	private List<VKMessage> messages = Collections.synchronizedList(new ArrayList<VKMessage>());
	/**
	 * Messages the user tapped, in tap order; the action bar is visible exactly while this is
	 * non-empty.
	 */
	private ArrayList<VKMessage> selectedMessages = new ArrayList<VKMessage>();
	private LinearLayout layoutContent;
	private ScrollView scrollContent;
	private View layoutActions;
	private View layoutLoading;
	private Button btnCancel;
	private Button btnForward;
	private Button btnLoad;
	private Button btnDelete;
	private Button btnAttach;
	private Button btnEdit;
	private TextView tvHeader;
	private View pbChatUsersLoading;
	private View pbHistoryLoading;
	private TextView tvNoMessages;
	/**
	 * -1 until the first history reply, then the largest total reported by a reply, raised by new
	 * messages and lowered by deletions.
	 */
	private int totalMessages = -1;
	private Dialog waitDialog;
	private Dialog messageProgressDialog;
	/**
	 * Time in milliseconds of the last typing notification; sendTyping sends at most one every
	 * 7000 ms.
	 */
	private long lastSendTyping;
	/**
	 * Time in milliseconds the status line last changed; StatusUpdater leaves the line alone while
	 * this is under 9000 ms old, so "typing" text stays visible.
	 */
	private long lastStatusChange;
	/**
	 * Set true by the first successful status reply and cleared in onDestroy; StatusUpdater
	 * reschedules itself only while it is true.
	 */
	private boolean statusUpdaterRunning = false;
	/**
	 * One-shot request for GetMessagesHandler to scroll to the bottom on its next render.
	 */
	private boolean scrollDown = false;
	/**
	 * Distance from the bottom of the content to the scroll position, captured before an older
	 * page loads; 0 means no restore. Example: content 3000 px tall scrolled to 2200 gives 800;
	 * after the page makes it 4500 px, the view scrolls to 3700.
	 */
	private int scrollY;
	private GetMessagesHandler getMessagesHandler;
	private GetStatusHandler getStatusHandler;
	private GetChatUsersHandler getChatUsersHandler;
	private SendMessageHandler sendMessageHandler;
	private GetVideoInfoHandler getVideoInfoHandler;
	private DeleteMessagesHandler deleteMessagesHandler;
	private ForwardMessagesHandler forwardMessagesHandler;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult alongside 123 (forward
	 * target) and ConversationMultiEdit.REQUEST_CODE.
	 */
	private static final int ATTACH_CAMERA = 822548872;
	private static final int ATTACH_LOCATION = 805837152;
	private static final int ATTACH_GALLERY = 34150789;
	/**
	 * Output file given to the camera; onAttachCamera reads it instead of the returned intent and
	 * then clears it.
	 */
	private Uri cameraPhotoUri;
	private View layoutAttachMenu;
	private HorizontalScrollView scrollOutAttaches;
	private LinearLayout layoutScrollAttaches;
	private Animation attachMenuIn;
	private Animation attachMenuOut;
	/**
	 * Thumbnail size in pixels from the attach_gallery_item_size dimension, passed to ImageCache.
	 */
	private int outAttachWidth;

	/**
	 * Pending outgoing attachments, newest at index 0. Index i matches child i of
	 * layoutScrollAttaches because addAttachment inserts at 0 in both, and the placeholders stay
	 * after them.
	 */
	private ArrayList<VKAttachment> outAttachments = new ArrayList<VKAttachment>();
	/**
	 * uid of the conversation in the foreground, or -1 when none; set in onResume, reset in
	 * onPause, and public static so it can be read without an instance.
	 */
	public static int topUID = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(
				R.drawable.light_background_drawable);
		setContentView(R.layout.conversation);
		initHeader();
		outAttachWidth = (int) getResources().getDimension(
				R.dimen.attach_gallery_item_size);
		tvHeader = (TextView) findViewById(R.id.tv_header_text);
		tvHeader.setTypeface(VKApplication.myriadPro_Bold);
		etText = (EditText) findViewById(R.id.et_conversation_text);
		etText.setTypeface(VKApplication.helvetica);
		etText.addTextChangedListener(this);
		btnSend = (Button) findViewById(R.id.btn_conversation_send);
		btnSend.setTypeface(VKApplication.myriadPro_Bold);
		btnSend.setOnClickListener(this);
		// Stays disabled until there is text or an attachment; setSendButonState keeps it in step
		// afterward.
		btnSend.setEnabled(false);
		tvStatus = (TextView) findViewById(R.id.tv_conversation_status);
		tvStatus.setTypeface(VKApplication.helvetica);
		ImageView ivPic = (ImageView) findViewById(R.id.iv_header_pic);
		btnEdit = (Button) findViewById(R.id.btn_conversation_edit);
		layoutContent = (LinearLayout) findViewById(R.id.layout_conversation_content);
		scrollContent = (ScrollView) findViewById(R.id.sv_conversation_content);
		layoutActions = findViewById(R.id.layout_conversation_actions);
		layoutLoading = findViewById(R.id.layout_conversation_load);
		btnCancel = (Button) findViewById(R.id.btn_conversation_cancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setTypeface(VKApplication.myriadPro_Bold);
		btnForward = (Button) findViewById(R.id.btn_conversation_forward);
		btnForward.setOnClickListener(this);
		btnForward.setTypeface(VKApplication.myriadPro_Bold);
		btnDelete = (Button) findViewById(R.id.btn_conversation_delete);
		btnDelete.setOnClickListener(this);
		btnDelete.setTypeface(VKApplication.myriadPro_Bold);
		btnLoad = (Button) findViewById(R.id.btn_conversation_load);
		btnLoad.setOnClickListener(this);
		btnLoad.setTypeface(VKApplication.myriadPro_Bold);
		btnAttach = (Button) findViewById(R.id.btn_conversation_attach);
		btnAttach.setOnClickListener(this);
		pbHistoryLoading = findViewById(R.id.pb_conversation_load);
		pbChatUsersLoading = findViewById(R.id.pb_conversation_loadchat);
		tvNoMessages = (TextView) findViewById(R.id.tv_conversation_no_messages);
		tvNoMessages.setTypeface(VKApplication.myriadPro_Bold);
		waitDialog = DialogFactory.getProgressDialog(this,
				getString(R.string.wait_please));
		uid = getIntent().getIntExtra("UID", 0);
		Log.d("VKM", "show conversation for uid: " + uid);
		// Requests photo_medium_rec and sex: the photo goes to the header, and sex picks the
		// status wording in setStatus.
		if (uid != 0)
			user = ToolsService.getUser(uid, "photo_medium_rec,sex", false);
		// An empty VKUser stands in when there is no uid or the lookup fails, so the header and
		// status code can read fields without null checks.
		if (user == null)
			user = new VKUser();
		chat_active = getIntent().getStringExtra("chat_active");
		chat_id = getIntent().getIntExtra("chat_id", 0);
		title = getIntent().getStringExtra("title");
		if (chat_id == 0) {
			tvHeader.setText(user.first_name + " " + user.last_name);
			ImageCache.getInstance().setImage(ivPic, user.photo_medium_rec, -1,
					4);
			btnEdit.setVisibility(View.GONE);
		} else {
			tvHeader.setText(title);
			// Fills chatUsers from the cache so names can show before the server reply replaces
			// the map.
			DataCache.getInstance().getUsers(chat_active + ",", chatUsers);
			btnEdit.setText("" + getIntent().getIntExtra("users_count", 0));
			btnEdit.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.multichat_pressed),
					null);
			btnEdit.setTypeface(VKApplication.myriadPro_Bold);
			btnEdit.setOnClickListener(this);
			// Only created in chat mode, where getChatUsers is called.
			getChatUsersHandler = new GetChatUsersHandler();
			ivPic.setVisibility(View.GONE);
		}
		// Created on the main thread so each handleMessage runs there, and created before any
		// loader below posts to them.
		getMessagesHandler = new GetMessagesHandler();
		getStatusHandler = new GetStatusHandler();
		sendMessageHandler = new SendMessageHandler();
		getVideoInfoHandler = new GetVideoInfoHandler();
		deleteMessagesHandler = new DeleteMessagesHandler();
		forwardMessagesHandler = new ForwardMessagesHandler();
		// From here onUpdate may be called, so the handlers above must already exist.
		UpdateService.getInstance().addUpdateListener(this);
		// One-to-one mode fetches status and the first page at once. Chat mode waits for the user
		// list, and GetChatUsersHandler starts the first page while messages is still empty.
		if (chat_id == 0) {
			getStatus();
			loadMessages(0);
		} else {
			getChatUsers();
		}
		animInit();
	}

	@Override
	protected void onDestroy() {
		Log.d("VKM", "Cinversation on destroy");
		super.onDestroy();
		// The StatusUpdater chain stops at the end of its current sleep because it checks this
		// flag before rescheduling.
		statusUpdaterRunning = false;
		UpdateService.getInstance().removeUpdateListener(this);
	}

	/**
	 * Appends three placeholder items (camera, gallery, location) after the real attachments. Type
	 * "dummy" makes getOutAttachView show the drawable and tag the image with its resource id for
	 * onClick. Location goes last so addAttachment can replace it by removing the last child.
	 */
	private void addFakeAttaches() {
		VKAttachment attach = new VKAttachment();
		attach.type = "dummy";
		attach.photo = new VKPhoto();
		attach.resourceId = R.drawable.attach_photob_drawable;
		layoutScrollAttaches.addView(getOutAttachView(attach));
		VKAttachment attach1 = new VKAttachment();
		attach1.type = "dummy";
		attach1.photo = new VKPhoto();
		attach1.resourceId = R.drawable.attach_galleryb_drawable;
		layoutScrollAttaches.addView(getOutAttachView(attach1));
		addFakeGeoAttach();
	}

	/**
	 * Puts the location placeholder back at the end when a geo attachment is removed.
	 */
	private void addFakeGeoAttach() {
		VKAttachment attach = new VKAttachment();
		attach.type = "dummy";
		attach.photo = new VKPhoto();
		attach.resourceId = R.drawable.attach_geob_drawable;
		layoutScrollAttaches.addView(getOutAttachView(attach));
	}

	/**
	 * offset is the number of messages already held, and each request asks for 20 more; 0 loads
	 * the newest page.
	 */
	private void loadMessages(final int offset) {
		btnLoad.setVisibility(View.INVISIBLE);
		pbHistoryLoading.setVisibility(View.VISIBLE);
		// For older pages, remember the distance from the bottom so GetMessagesHandler can keep
		// the same messages in view after inserting above them.
		if (offset != 0)
			scrollY = layoutContent.getHeight() - scrollContent.getScrollY();
		else
			scrollY = 0;
		// The history call gets the shared list and the rendering handler; this thread does no
		// view work.
		new Thread() {
			public void run() {
				MessageService.getHistory(getMessagesHandler, messages, uid,
						chat_id, offset, 20);
			};
		}.start();
	}

	private void getStatus() {
		new Thread() {
			public void run() {
				MessageService.getLastActivity(getStatusHandler, uid);
			};
		}.start();
	}

	private void getChatUsers() {
		// The spinner replaces the edit button until GetChatUsersHandler brings the button back
		// with the new count.
		pbChatUsersLoading.setVisibility(View.VISIBLE);
		btnEdit.setVisibility(View.INVISIBLE);
		new Thread() {
			public void run() {
				MessageService.getChatUsers(getChatUsersHandler, chat_id,
						"photo_medium_rec");
			};
		}.start();
	}

	private void setStatus() {
		// sex 1 selects the female wording, and any other value selects the male one.
		tvStatus.setText((user.sex == 1 ? getString(R.string.was_online_female)
				: getString(R.string.was_online_male))
				+ " " + Helper.formatStatusDate(this, lastActivity));
	}

	private void setSendButonState() {
		// Enabled when there is typed text or at least one pending attachment.
		if (etText.length() <= 0 && outAttachments.size() <= 0) {
			btnSend.setEnabled(false);
		} else {
			btnSend.setEnabled(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		// Back closes the attach menu first, then the attachment strip, and only then leaves the
		// conversation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// Both views are null until first inflated. The resulting NullPointerException is
				// caught, and the key falls through to the default handling.
				if (layoutAttachMenu.getVisibility() == View.VISIBLE) {
					layoutAttachMenu.setVisibility(View.GONE);
					return res;
				} else if (scrollOutAttaches.getVisibility() == View.VISIBLE) {
					scrollOutAttaches.setVisibility(View.GONE);
					return res;
				} else {
					UpdateService.getInstance().removeUpdateListener(this);
					finish();
				}
			} catch (NullPointerException e) {
			}
		}
		res = super.onKeyDown(keyCode, event);
		return res;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Dispatches on the view id first; after the switch, the view's tag type routes message,
		// attachment and map views.
		switch (view.getId()) {
		case R.id.btn_header_back:
			UpdateService.getInstance().removeUpdateListener(this);
			finish();
			break;
		case R.id.btn_conversation_send:
			sendMessage();
			break;
		case R.id.btn_conversation_cancel:
			cancel();
			break;
		case R.id.btn_conversation_forward:
			Intent intent = new Intent(this, PickUser.class);
			startActivityForResult(intent, 123);
			break;
		case R.id.btn_conversation_delete:
			deleteMassages();
			break;
		case R.id.btn_conversation_edit:
			multiEdit();
			break;
		case R.id.btn_conversation_load:
			loadMessages(messages.size());
			break;
		case R.id.btn_conversation_attach:
			btnAttachClick();
			break;
		case R.id.btn_attach_camera:
			attachCamera();
			break;
		case R.id.btn_attach_gallery:
			attachGallery();
			break;
		case R.id.iv_attachesgal_image:
			// Placeholder images carry their drawable resource id as tag, so the id tells which
			// attach action was tapped.
			switch (Integer.parseInt(view.getTag().toString())) {
			case R.drawable.attach_geob_drawable:
				attachLocation();
				break;
			case R.drawable.attach_galleryb_drawable:
				attachGallery();
				break;
			case R.drawable.attach_photob_drawable:
				attachCamera();
				break;
			default:
				break;
			}
			break;
		case R.id.btn_attach_location:
			attachLocation();
			break;
		case R.id.btn_attachesgal_remove:
			removeAttachment((VKAttachment) view.getTag(), true);
			// Returns early because this button's tag is a VKAttachment and would otherwise also
			// reach onAttachClick below.
			return;
		default:
			break;
		}
		if (view.getTag() instanceof VKMessage)
			onMessageClick(view);
		else if (view.getTag() instanceof VKAttachment) {
			onAttachClick((VKAttachment) view.getTag());
		} else if (view.getTag() instanceof VKGeo) {
			VKGeo geo = (VKGeo) view.getTag();
			// Coordinates are stored as "lat lng" by onAttachLocation; for example "12.5 -3.25"
			// gives LAT 12.5 and LNG -3.25.
			String[] coords = geo.coordinates.split(" ");
			Intent intent = new Intent(this, Map.class);
			intent.putExtra("LAT", Double.parseDouble(coords[0]));
			intent.putExtra("LNG", Double.parseDouble(coords[1]));
			// The map screen is given the peer's name and photo for its marker.
			intent.putExtra("FULLNAME", user.first_name + " " + user.last_name);
			intent.putExtra("PHOTO", user.photo_medium_rec);
			startActivity(intent);
		}
	}

	private void onAttachClick(VKAttachment attach) {
		// Audio taps do nothing, and types not listed here are ignored.
		if (attach.type.equals("audio")) {

		} else if (attach.type.equals("photo")) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(attach.photo.getPhotoSrc()));
			startActivity(intent);
		} else if (attach.type.equals("video")) {
			// Video info is fetched asynchronously by "owner_vid" key (owner 5, vid 7 gives
			// "5_7"); GetVideoInfoHandler opens the result.
			ToolsService.getVideo(getVideoInfoHandler, attach.video.owner_id
					+ "_" + attach.video.vid);
		} else if (attach.type.equals("doc")) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(attach.doc.url));
			startActivity(intent);
		}

	}

	private void forwardMessages(int pickUid) {
		waitDialog.show();
		// Builds a comma-separated id list; for mids 10 and 12 the trailing comma is dropped,
		// giving "10,12".
		StringBuilder mids = new StringBuilder();
		for (VKMessage message : selectedMessages) {
			mids.append(message.mid);
			mids.append(",");
		}
		try {
			// With an empty selection this throws, and the catch skips the request.
			mids.deleteCharAt(mids.length() - 1);
			// Any typed text goes along as the accompanying message; an empty field sends null.
			MessageService.forwardMessages(forwardMessagesHandler,
					etText.length() > 0 ? etText.getText().toString() : null,
					pickUid, mids.toString());
		} catch (Exception e) {
		}
	}

	private void deleteMassages() {
		// The prompt includes the count with Helper.pluralForm choosing among the 1/2/5 word
		// forms.
		Dialog dlg = DialogFactory.getTwoButtonDialog(this,
				getString(R.string.really_delete) + " "
						+ selectedMessages.size() + " "
						+ Helper.pluralForm(selectedMessages.size(),
								getString(R.string.messages_1),
								getString(R.string.messages_2),
								getString(R.string.messages_5)),
				getString(R.string.yes), getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						waitDialog.show();
						dialog.dismiss();
						StringBuilder mids = new StringBuilder();
						for (VKMessage message : selectedMessages) {
							mids.append(message.mid + ",");
						}
						// Same joining as forwardMessages; the outcome arrives in
						// DeleteMessagesHandler, which also dismisses waitDialog.
						mids.deleteCharAt(mids.length() - 1);
						MessageService.delete(deleteMessagesHandler,
								mids.toString());
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dlg.show();
	}

	private void multiEdit() {
		Intent intent = new Intent(this, ConversationMultiEdit.class);
		intent.putExtra("SIZE", chatUsers.size());
		// User ids joined with a trailing comma, for example "3,8,"; HashMap key order is
		// unspecified.
		StringBuilder users = new StringBuilder();
		Set<Integer> keys = chatUsers.keySet();
		for (Integer i : keys) {
			users.append("" + i);
			users.append(",");
		}
		intent.putExtra("USERS", users.toString());
		intent.putExtra("CHATNAME", title);
		intent.putExtra("CHAT_ID", chat_id);
		// The result returns the new chat name, applied in onActivityResult.
		startActivityForResult(intent, ConversationMultiEdit.REQUEST_CODE);
	}

	private void sendMessage() {
		VKMessage outMessage = new VKMessage();
		outMessage.body = etText.getText().toString();
		outMessage.uid = uid;
		outMessage.chat_id = chat_id;
		if (outAttachments.size() > 0) {
			outMessage.attachments = new VKAttachment[outAttachments.size()];
			// Runs from the last index down because removeAttachment shrinks outAttachments, and a
			// downward walk never shifts indexes still to be read. The array keeps the list order,
			// newest first.
			for (int i = outAttachments.size() - 1; i >= 0; i--) {
				outMessage.attachments[i] = outAttachments.get(i);
				// A geo attachment is also copied to message.geo; when several exist, the lowest
				// index is assigned last and wins.
				if(outAttachments.get(i).geo != null){
					outMessage.geo = outAttachments.get(i).geo;
				}
				removeAttachment(outAttachments.get(i), false);
			}
		}
		// Clearing the field fires onTextChanged, which disables the send button again.
		etText.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
		if (layoutAttachMenu != null) {
			layoutAttachMenu.setVisibility(View.GONE);
		}
		if (scrollOutAttaches != null) {
			scrollOutAttaches.setVisibility(View.GONE);
		}
		sendMessage(outMessage);
	}

	/**
	 * Also called by the retry button in SendMessageHandler, which passes the same message with
	 * its attachments.
	 */
	private void sendMessage(final VKMessage message) {
		if (message.attachments != null && message.attachments.length > 0) {
			// Shown only when there is something to upload; the dialog is created once and reused.
			if (messageProgressDialog == null)
				messageProgressDialog = DialogFactory.getProgressDialog(this,
						getString(R.string.attach_uploading));
			messageProgressDialog.show();
		}
		new Thread() {
			public void run() {
				MessageService.send(message, sendMessageHandler);
			};
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			int pickUid;
			switch (requestCode) {
			case ConversationMultiEdit.REQUEST_CODE:
				title = data.getStringExtra("CHATNAME");
				((TextView) findViewById(R.id.tv_header_text)).setText(title);
				break;
			// Result of the PickUser screen opened by the forward button.
			case 123:
				if (data.hasExtra("UID")) {
					pickUid = data.getIntExtra("UID", 0);
					forwardMessages(pickUid);
				}
				break;
			case ATTACH_GALLERY:
				onAttachGallery(data.getData());
				break;
			case ATTACH_CAMERA:
				onAttachCamera();
				break;

			case ATTACH_LOCATION:
				// Missing extras default to 0 for either coordinate.
				onAttachLocation(data.getDoubleExtra("LAT", 0), data
						.getDoubleExtra("LNG", 0));

				break;
			}
		}
	}

	private void attachLocation() {
		Intent intent = new Intent(this, Map.class);
		// Opens the map in picking mode; the chosen point returns under ATTACH_LOCATION.
		intent.putExtra("PICK", true);
		startActivityForResult(intent, ATTACH_LOCATION);
	}

	private void onAttachLocation(double lat, double lng) {
		VKAttachment attachment = new VKAttachment();
		attachment.type = "geo";
		VKGeo geo = new VKGeo();
		// Produces the "lat lng" form that onClick splits; 12.5 and -3.25 give "12.5 -3.25".
		geo.coordinates = lat + " " + lng;
		attachment.geo = geo;
		addAttachment(attachment);
	}

	private void attachGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent,
				getString(R.string.select_picture)), ATTACH_GALLERY);
	}

	private void onAttachGallery(Uri uri) {
		try {
			VKAttachment attachment = new VKAttachment();
			attachment.type = "photo";
			String[] projection = { MediaStore.MediaColumns.DATA };
			// Resolves the content URI to a file path through the MediaStore DATA column; the path
			// becomes src_big.
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			cursor.moveToFirst();
			attachment.photo = new VKPhoto();
			attachment.photo.src_big = cursor.getString(column_index);
			addAttachment(attachment);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_happened),
					Toast.LENGTH_LONG).show();
		}
	}

	private void attachCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file URI is kept in a field because onAttachCamera reads the photo from it.
		cameraPhotoUri = Helper.getOutputMediaFileUri();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
		startActivityForResult(intent, ATTACH_CAMERA);
	}

	private void onAttachCamera() {
		if (cameraPhotoUri != null) {
			VKAttachment attachment = new VKAttachment();
			attachment.type = "photo";
			attachment.photo = new VKPhoto();
			attachment.photo.src_big = cameraPhotoUri.getPath();
			addAttachment(attachment);
		} else {
			Toast.makeText(this, getString(R.string.error_happened), 2000)
					.show();
		}
		// Cleared so a later result cannot reuse an old file.
		cameraPhotoUri = null;
	}

	@SuppressWarnings("deprecation")
	private void btnAttachClick() {
		// Four-way toggle. A visible strip is hidden. Pending attachments re-show a hidden strip,
		// and they imply the strip was already inflated. Otherwise the menu is inflated on first
		// use, then slid out or in.
		if (scrollOutAttaches != null
				&& scrollOutAttaches.getVisibility() == View.VISIBLE) {
			scrollOutAttaches.setVisibility(View.GONE);
		} else if (outAttachments.size() > 0
				&& scrollOutAttaches.getVisibility() == View.GONE) {
			scrollOutAttaches.setVisibility(View.VISIBLE);
		} else if (layoutAttachMenu == null) {
			layoutAttachMenu = ((ViewStub) findViewById(R.id.vs_attach_menu))
					.inflate();
			layoutAttachMenu.findViewById(R.id.btn_attach_camera)
					.setOnClickListener(this);
			layoutAttachMenu.findViewById(R.id.btn_attach_gallery)
					.setOnClickListener(this);
			layoutAttachMenu.findViewById(R.id.btn_attach_location)
					.setOnClickListener(this);
			layoutAttachMenu.startAnimation(attachMenuIn);
		} else if (layoutAttachMenu.getVisibility() == View.VISIBLE) {
			layoutAttachMenu.startAnimation(attachMenuOut);
		} else {
			layoutAttachMenu.startAnimation(attachMenuIn);
		}
	}

	private void animInit() {
		attachMenuIn = AnimationUtils.loadAnimation(this, R.anim.attach_menu_in);
		// The menu becomes visible when sliding in starts, and is hidden only when sliding out
		// ends, so it stays on screen during both animations.
		attachMenuIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				layoutAttachMenu.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		attachMenuOut = AnimationUtils.loadAnimation(this,
				R.anim.attach_menu_out);
		attachMenuOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layoutAttachMenu.setVisibility(View.GONE);
			}
		});
	}

	private void addAttachment(VKAttachment attachment) {
		// The first attachment closes the menu and inflates the strip once, together with its
		// placeholders.
		if (outAttachments.size() == 0) {
			if (layoutAttachMenu != null)
				layoutAttachMenu.setVisibility(View.GONE);
			if (layoutScrollAttaches == null) {
				scrollOutAttaches = (HorizontalScrollView) ((ViewStub) findViewById(R.id.vs_conversation_attaches))
						.inflate();
				layoutScrollAttaches = (LinearLayout) scrollOutAttaches
						.findViewById(R.id.layout_out_attaches);
				addFakeAttaches();
			}
		}
		// a real location replaces the placeholder location item at the end
		if (attachment.type.equals("geo")) {
			layoutScrollAttaches.removeViewAt(layoutScrollAttaches
					.getChildCount() - 1);
		}
		// Inserting at 0 in both the list and the strip keeps list index equal to child index,
		// which removeAttachment depends on.
		outAttachments.add(0, attachment);
		layoutScrollAttaches.addView(getOutAttachView(attachment), 0);
		scrollOutAttaches.setVisibility(View.VISIBLE);
		// Scrolls to the start, where the new item was inserted.
		scrollOutAttaches.smoothScrollTo(0, 0);
		Log.d("VKM", "attaches size: " + outAttachments.size());
		setSendButonState();
	}

	private void removeAttachment(final VKAttachment attachment,
			boolean animate) {
		// Attachments not in the list are ignored, and the child to remove is found through the
		// shared index.
		if (outAttachments.contains(attachment)) {
			final View toRemove = layoutScrollAttaches.getChildAt(outAttachments
					.indexOf(attachment));
			if (animate) {
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.delete_attach);
				toRemove.startAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Removal is posted so the view is not removed from inside its own
						// animation callback; list, placeholder and send state change together
						// afterward.
						layoutScrollAttaches.post(new Runnable() {

							@Override
							public void run() {
								layoutScrollAttaches.removeView(toRemove);
								outAttachments.remove(attachment);
								// Removing a location brings back the location placeholder that
								// addAttachment took away.
								if (attachment.type.equals("geo")) {
									addFakeGeoAttach();
								}
								Log.d("VKM",
										"attaches size: " + outAttachments.size());
								setSendButonState();
							}
						});
					}
				});
			} else {
				layoutScrollAttaches.removeView(toRemove);
				outAttachments.remove(attachment);
				if (attachment.type.equals("geo")) {
					addFakeGeoAttach();
				}
				Log.d("VKM", "attaches size: " + outAttachments.size());
				setSendButonState();
			}
		}
	}

	private void cancel() {
		for (VKMessage message : selectedMessages) {
			// Message views carry their VKMessage as tag, so each can be found and deselected.
			View messageView = layoutContent.findViewWithTag(message);
			if (messageView != null) {
				messageView.setSelected(false);
			}
		}
		selectedMessages.clear();
		layoutActions.setVisibility(View.GONE);
	}

	private void onMessageClick(View view) {
		VKMessage message = (VKMessage) view.getTag();
		if (view.isSelected()) {
			view.setSelected(false);
			selectedMessages.remove(message);
			// The action bar appears with the first selection and disappears when the last one is
			// cleared.
			if (selectedMessages.size() == 0)
				layoutActions.setVisibility(View.GONE);
		} else {
			view.setSelected(true);
			selectedMessages.add(message);
			if (selectedMessages.size() == 1)
				layoutActions.setVisibility(View.VISIBLE);
		}
		// Both buttons show the current selection count.
		btnForward.setText(getString(R.string.forward) + " "
				+ selectedMessages.size());
		btnDelete.setText(getString(R.string.delete) + " "
				+ selectedMessages.size());
	}

	private View getOutAttachView(VKAttachment attachment) {
		View attachView = LayoutInflater.from(this).inflate(
				R.layout.attach_gallery_item, null);
		ImageView ivImage = (ImageView) attachView
				.findViewById(R.id.iv_attachesgal_image);
		// Geo items show a map image built from the coordinates, real photos load from their local
		// path, and placeholders use their drawable.
		if (attachment.type.equals("geo")) {
			ImageCache.getInstance().setImage(ivImage,
					Helper.getGoogleMapsLink(attachment.geo), outAttachWidth,
					false, 8);
		} else if (!attachment.type.equals("dummy"))
			ImageCache.getInstance().setImage(ivImage, attachment.photo.src_big,
					outAttachWidth, true, 8);
		else {
			ivImage.setImageResource(attachment.resourceId);
		}
		Button btnRemove = (Button) attachView
				.findViewById(R.id.btn_attachesgal_remove);
		// Real items get a remove button tagged with their attachment. Placeholders hide it and
		// instead make the image itself clickable.
		if (!attachment.type.equals("dummy")) {
			btnRemove.setTag(attachment);
			btnRemove.setOnClickListener(this);
		} else {
			btnRemove.setVisibility(View.GONE);
			ivImage.setTag(attachment.resourceId);
			ivImage.setOnClickListener(this);
		}
		return attachView;
	}

	@Override
	public void onUpdate(ArrayList<UpdateEvent> events) {
		for (final UpdateEvent event : events) {
			// Events about a message pass, and other events only when they concern this peer.
			if (event.message != null || event.user_id == uid) {
				switch (event.code) {
				case UpdateEvent.TYPE_USER_ONLINE:
					// user came online
					if (user != null) {
						// Since this runs off the view code, every view change goes through
						// runOnUiThread; the field writes happen right here.
						user.online = 1;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								tvStatus.setText("");
								tvHeader.setCompoundDrawablesWithIntrinsicBounds(
										null,
										null,
										getResources().getDrawable(
												R.drawable.online), null);
							}
						});
						// Keeps StatusUpdater from overwriting the cleared status line for the
						// next 9 seconds.
						lastStatusChange = System.currentTimeMillis();
					}
					break;
				case UpdateEvent.TYPE_USER_OFFLINE:
					// user went offline
					if (user != null) {
						user.online = 0;
						// Offline is recorded as last seen now, in seconds, so the next status
						// refresh shows that time.
						lastActivity = (int) (System.currentTimeMillis() / 1000);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								tvHeader.setCompoundDrawablesWithIntrinsicBounds(
										null, null, null, null);
							}
						});
					}
					break;
				case UpdateEvent.TYPE_RESET_FLAGS:
					// Only bit 0 of the mask is handled; the message view, whose view id is the
					// message id, loses its highlight.
					if ((event.mask & 1) == 1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								View view = layoutContent
										.findViewById(event.message_id);
								if (view != null) {
									view.setBackgroundColor(Color.TRANSPARENT);
								}
							}
						});
					}
					break;
				case UpdateEvent.TYPE_START_TYPING:
					// user is typing
					lastStatusChange = System.currentTimeMillis();
					if (user != null) {
						user.online = 1;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								tvStatus.setText(user.first_name + " "
										+ getString(R.string.typing));
							}
						});
					}
					break;
				case UpdateEvent.TYPE_CHAT_CHANGED:
					// chat changed: reload its users
					if (event.chat_id == chat_id) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								getChatUsers();
							}
						});
					}
					break;
				case UpdateEvent.TYPE_NEW_MESSAGE:
					// new message
					if ((event.message.uid == uid && event.message.chat_id == 0)
							|| (event.message.chat_id == chat_id && event.message.chat_id != 0)) {
						// already known: only this event is skipped
						if (messages.contains(event.message)) {
							break;
						}
						// A total of 0 means the empty-conversation label is showing and has to
						// go.
						if (totalMessages == 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									tvNoMessages.setVisibility(View.GONE);
								}
							});
						}
						// Incoming messages are marked read right away, since the conversation is
						// open, and any typing text is cleared.
						if (event.message.out == VKMessage.OUT_INCOM) {
							event.message.read_state = VKMessage.READ_STATE_READ;
							MessageService.markAsRead("" + event.message_id);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									tvStatus.setText("");
								}
							});
						} else {
							// Outgoing messages seen here have already reached the server.
							event.message.sent = 1;
						}
						// The count and list change on the main thread, where getMessagesHandler
						// reads them and builds the views.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The history may have brought it in the meantime.
								if (messages.contains(event.message))
									return;
								// Example: a total of 40 becomes 41 and is sent as arg1 with arg2
								// 1, the same shape as a complete history reply.
								totalMessages++;
								messages.add(0, event.message);
								Message msg = Message.obtain();
								msg.arg2 = 1;
								msg.arg1 = totalMessages;
								scrollY = 0;
								// A new message scrolls the view to the bottom instead of
								// restoring a position.
								scrollDown = true;
								getMessagesHandler.sendMessage(msg);
							}
						});
					}
					break;
				}
			}
		}
	}

	@Override
	public void onUpdateFriendsList() {
	}

	private class GetVideoInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				VKVideo video = (VKVideo) msg.obj;
				String videoUrl;
				// Uses the first available of mp4_240, flv_320 and external; if all are null, an
				// error toast names the video.
				if (video.files.mp4_240 != null)
					videoUrl = video.files.mp4_240;
				else if (video.files.flv_320 != null)
					videoUrl = video.files.flv_320;
				else
					videoUrl = video.files.external;
				if (videoUrl != null) {
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW, Uri
									.parse(videoUrl));
					Log.d("VKM", "video url: " + videoUrl);
					startActivity(intent);
				} else {
					Toast.makeText(Conversation.this, getString(R.string.error_video) + " " + video.vid, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Conversation.this,
						R.string.error_loading_inet, Toast.LENGTH_LONG).show();
			}
		}
	}

	private class ForwardMessagesHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 means success: the selection is cleared and the action bar hidden.
			if (msg.what == 0) {
				Toast.makeText(Conversation.this, R.string.forward_sent, Toast.LENGTH_LONG)
						.show();
				cancel();
			} else {
				Toast.makeText(Conversation.this,
						R.string.error_loading_inet, Toast.LENGTH_LONG).show();
			}
			waitDialog.dismiss();
		}
	}

	private class DeleteMessagesHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Deleted messages are only flagged; GetMessagesHandler removes the flagged views
				// and list entries in one pass. Example: a total of 50 with 3 selected sends 47 as
				// arg1.
				totalMessages -= selectedMessages.size();
				for (VKMessage message : selectedMessages) {
					message.isDeleted = true;
				}
				cancel();
				Message msgToSend = Message.obtain();
				msgToSend.arg2 = 1;
				msgToSend.arg1 = totalMessages;
				scrollY = 0;
				getMessagesHandler.sendMessage(msgToSend);
			} else {
				Toast.makeText(Conversation.this,
						R.string.error_loading_inet, Toast.LENGTH_LONG).show();
			}
			waitDialog.dismiss();
		}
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
		// Each edit updates the send button and may notify the peer that the user is typing.
		setSendButonState();
		sendTyping();
	}

	private void sendTyping() {
		long now = System.currentTimeMillis();
		// Throttle: with lastSendTyping starting at 0, edits at 0 s, 3 s and 8 s send at 0 s and 8
		// s only. The request runs through Service.execute, off the main thread.
		if (now - lastSendTyping > 7000) {
			lastSendTyping = now;
			Service.execute(new Runnable() {

				@Override
				public void run() {
					MessageService.setActivity(uid, chat_id, "typing");
				}
			});
		}
	}

	private class SendMessageHandler extends Handler {
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			final VKMessage sendedMessage = (VKMessage) msg.obj;
			// The upload dialog is closed whatever the outcome.
			if (messageProgressDialog != null) {
				if (messageProgressDialog.isShowing()) {

				}
				messageProgressDialog.dismiss();
			}
			// A nonzero what means failure; the retry button resends the same message object.
			if (msg.what != 0) {
				Dialog dlg = DialogFactory.getTwoButtonDialog(
						Conversation.this,
						getString(R.string.send_message_error),
						getString(R.string.retry_send),
						getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Conversation.this.sendMessage(sendedMessage);
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// Showing the dialog throws BadTokenException when the activity window is gone,
				// and the error is then dropped.
				try {
					dlg.show();
				} catch (WindowManager.BadTokenException e) {
				}
			}
		}
	};

	/**
	 * Sleeps 10 s off the main thread, refreshes the status line on the main thread, and starts
	 * the next run while statusUpdaterRunning holds. Because 9000 is less than 10000, each cycle
	 * refreshes unless an event changed the status within the last 9 s.
	 */
	private class StatusUpdater extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			long now = System.currentTimeMillis();
			if (now - lastStatusChange > 9000) {
				// An online peer gets an empty line, since the header icon already shows them as
				// online.
				if (user.online == 1) {
					tvStatus.setText("");
				} else {
					setStatus();
				}
				lastStatusChange = System.currentTimeMillis();
				Log.d("VKM", "update status");
			}
			if (statusUpdaterRunning)
				new StatusUpdater().execute(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		topUID = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this peer's conversation as the one on screen.
		topUID = uid;
	}

	private class GetChatUsersHandler extends Handler {
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != 0) {
				Toast.makeText(Conversation.this,
						getString(R.string.error_loading_inet), Toast.LENGTH_LONG).show();
			} else {
				if (msg.obj != null) {
					// The server list replaces the cached one entirely, and the button shows the
					// new count.
					chatUsers.clear();
					chatUsers.putAll((HashMap<Integer, VKUser>) msg.obj);
					pbChatUsersLoading.setVisibility(View.INVISIBLE);
					btnEdit.setText("" + chatUsers.size());
					btnEdit.setVisibility(View.VISIBLE);
				}
			}
			// Runs on success and on failure alike, so history still loads. Later reloads after a
			// chat change skip it because messages are no longer empty.
			if (messages.size() == 0)
				loadMessages(0);
		}
	}

	private class GetStatusHandler extends Handler {
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// arg1 0 means offline, with arg2 the last-seen time; any other value means
				// online.
				if (msg.arg1 == 0) {
					Log.d("VKM", "Get status: " + msg.arg2);
					lastActivity = msg.arg2;
					setStatus();
					user.online = 0;
				} else {
					tvStatus.setText("");
					user.online = 1;
					tvHeader.setCompoundDrawablesWithIntrinsicBounds(null,
							null, getResources().getDrawable(R.drawable.online),
							null);
				}
				// getStatus is called only once from onCreate, so a single StatusUpdater chain
				// starts here.
				statusUpdaterRunning = true;
				new StatusUpdater().execute(0);
			}
		}
	}

	private class GetMessagesHandler extends Handler {
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Walks from the oldest message, at the end of the list, to the newest. Each unshown
			// one is inserted at position count, its rank from the oldest, so the newest ends up
			// lowest on screen.
			int count = 0;
			for (int i = messages.size() - 1; i >= 0; i--) {
				count++;
				final VKMessage message = messages.get(i);
				if (!message.isShowed) {
					layoutContent.addView(
							message.getMessageView(Conversation.this,
									Conversation.this, chatUsers), count);
					message.isShowed = true;
				}
				// Messages flagged by DeleteMessagesHandler lose their view, located by message
				// id, and their list entry.
				if (message.isDeleted) {
					View deleteView = scrollContent.findViewById(message.mid);
					layoutContent.removeView(deleteView);
					messages.remove(i);
				} else if (message.isUpdated) {
					View updateView = scrollContent.findViewById(message.mid);
					if (updateView != null && message.read_state == VKMessage.READ_STATE_READ) {
						updateView.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
			// The first render, while the total is still -1, and any requested scrollDown jump to
			// the bottom; the post runs after layout so the new height is known.
			if (totalMessages == -1 || scrollDown) {
				scrollContent.post(new Runnable() {

					@Override
					public void run() {
						scrollContent.fullScroll(View.FOCUS_DOWN);

					}
				});
				scrollDown = false;
			}
			// The total only grows from a reply; decreases come from DeleteMessagesHandler setting
			// the field directly.
			if (msg.arg1 > totalMessages)
				totalMessages = msg.arg1;
			// A complete reply reporting 0 with nothing held shows the empty-conversation label.
			if (msg.arg1 == 0 && msg.arg2 == 1 && totalMessages == 0) {
				tvNoMessages.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.INVISIBLE);
				btnLoad.setVisibility(View.INVISIBLE);
			}
			// Once every message is held, arg2 1 hides the load-older bar.
			if (totalMessages != -1 && messages.size() >= totalMessages
					&& msg.arg2 == 1)
				layoutLoading.setVisibility(View.GONE);
			// The bar and button return when more messages exist on the server, or when arg2 is 0
			// or 2.
			if ((totalMessages != -1 && messages.size() < totalMessages && msg.arg1 != 0)
					|| msg.arg2 == 0 || msg.arg2 == 2) {
				layoutLoading.setVisibility(View.VISIBLE);
				btnLoad.setVisibility(View.VISIBLE);
			}
			// Restores the distance from the bottom captured in loadMessages, after layout
			// includes the inserted page.
			if (scrollY != 0)
				scrollContent.post(new Runnable() {

					@Override
					public void run() {
						scrollContent.smoothScrollTo(0, layoutContent
								.getHeight() - scrollY);
					}
				});
			pbHistoryLoading.setVisibility(View.INVISIBLE);
			// A nonzero what shows the error after any received messages have already been drawn.
			if (msg.what != 0) {
				Toast.makeText(Conversation.this,
						getString(R.string.error_loading_inet), Toast.LENGTH_LONG).show();
			}
		}
	}
}
