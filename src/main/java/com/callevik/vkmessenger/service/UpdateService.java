/*
 * Runs as one process-wide instance that start() binds to the application. A daemon thread loops
 * over long-poll requests, while one-off work such as online status, the current user, friends and
 * device registration goes through execute. Each poll answer is parsed into UpdateEvents, new
 * messages are fetched whole, and the batch goes to every listener before the notification count
 * is updated. friends and requests are replaced by new lists rather than edited, and a null key
 * makes the loop fetch a new session before its next request.
 */
package com.callevik.vkmessenger.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.callevik.vkmessenger.Helper;
import com.callevik.vkmessenger.VKMessage;
import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.ui.Conversation;
import com.callevik.vkmessenger.ui.ConversationsList;
import com.callevik.vkmessenger.ui.MainScreen;
import com.callevik.vkmessenger.ui.R;
import com.callevik.vkmessenger.ui.VKApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Keeps the app live after login: long-polls the API's update stream off the UI thread and hands
 * each batch of events to every listener, keeps the friends and friend requests in memory, and
 * tells of new messages that no open screen shows.
 */
public class UpdateService extends Service {

	/**
	 * The id C2DMReceiver posts its notification under, so either one replaces the other.
	 */
	private static final int NOTIFY_ID = 1111111;
	private static final String FRIEND_FIELDS = "photo_medium_rec,photo_big,sex,online";

	private static UpdateService instance;

	/**
	 * Copy-on-write, so the poll thread and worker runnables can iterate while screens add or
	 * remove themselves; addIfAbsent keeps one listener from being called twice per batch.
	 */
	private final CopyOnWriteArrayList<UpdateListener> listeners = new CopyOnWriteArrayList<UpdateListener>();
	/**
	 * volatile and swapped whole: updateFriends builds a new list and assigns it, so a reader sees
	 * either the old or the new complete list.
	 */
	private volatile ArrayList<VKUser> friends = new ArrayList<VKUser>();
	private volatile ArrayList<VKUser> requests = new ArrayList<VKUser>();
	private VKApplication application;
	private volatile boolean running = false;
	private Thread poller;
	/**
	 * null means there is no long-poll session; poll fetches a new server, key and ts before its
	 * next request.
	 */
	private volatile String key;
	private String server;
	private long ts;
	/**
	 * Unseen incoming messages since the last removeNotify; it grows across batches, so the
	 * notification shows the running total.
	 */
	private int newMessages = 0;

	private UpdateService() {
	}

	public static synchronized UpdateService getInstance() {
		if (instance == null) {
			instance = new UpdateService();
		}
		return instance;
	}

	/**
	 * Called by VKApplication.initApplication once the account is known.
	 */
	public synchronized void start(VKApplication application) {
		this.application = application;
		friends = DataCache.getInstance().getFriends();
		// a new login needs a new long-poll key, its own user and its friends
		key = null;
		execute(new Runnable() {
			@Override
			public void run() {
				AccountService.setOnline();
				updateCurrentUser();
				updateFriends();
			}
		});
		// Only one poll thread is made; a later start reuses it, and the key cleared above makes
		// it ask for a new one.
		if (running) {
			// wakes the loop if it waits to try again
			poller.interrupt();
			return;
		}
		running = true;
		poller = new Thread("vkm-updates") {
			@Override
			public void run() {
				poll();
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	public void addUpdateListener(UpdateListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeUpdateListener(UpdateListener listener) {
		listeners.remove(listener);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * A new list: online 1 keeps only the online friends, a non-empty upperFilter only the names
	 * that contain it.
	 */
	public ArrayList<VKUser> getFilteredFriendsList(int online, String upperFilter) {
		ArrayList<VKUser> result = new ArrayList<VKUser>();
		for (VKUser user : friends) {
			// Any online value other than 1 keeps everyone; upperFilter must be non-null and
			// already upper case, since only the names are upper-cased, e.g. "ANN" matches "Anna"
			// but "ann" does not.
			if ((online != 1 || user.online == 1)
					&& (upperFilter.length() == 0 || user.getFullname().toUpperCase().contains(upperFilter)))
				result.add(user);
		}
		return result;
	}

	public ArrayList<VKUser> getFriendsRequests() {
		return new ArrayList<VKUser>(requests);
	}

	public void deleteFriendRequest(int uid) {
		// Works on a copy and swaps it in, so a reader iterating the current list is not
		// disturbed; only the first entry with that uid is removed.
		ArrayList<VKUser> left = new ArrayList<VKUser>(requests);
		for (int i = 0; i < left.size(); i++) {
			if (left.get(i).uid == uid) {
				left.remove(i);
				break;
			}
		}
		requests = left;
	}

	/**
	 * The push id goes to the server, which then sends pushes to this device.
	 */
	public void registerId(final String id) {
		execute(new Runnable() {
			@Override
			public void run() {
				AccountService.registerDevice(id);
			}
		});
	}

	public void removeNotify() {
		// Resets the running total so the next notification counts from zero; the notification can
		// be cancelled only once start has set application.
		newMessages = 0;
		if (application != null)
			((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
	}

	public void startFriendsUpdater() {
		execute(new Runnable() {
			@Override
			public void run() {
				updateFriends();
			}
		});
	}

	public void updateCurrentUser() {
		VKUser user = ToolsService.getUser(user_id, "photo_medium_rec,photo_big,sex", true);
		if (user == null)
			return;
		HashMap<Integer, VKUser> users = new HashMap<Integer, VKUser>();
		users.put(user.uid, user);
		// The user is stored in the cache and on the application before listeners hear
		// TYPE_UPDATE_ALL, so they can read it when they react.
		DataCache.getInstance().upsertUsers(users);
		application.currentUser = user;
		UpdateEvent event = new UpdateEvent();
		event.code = UpdateEvent.TYPE_UPDATE_ALL;
		ArrayList<UpdateEvent> events = new ArrayList<UpdateEvent>();
		events.add(event);
		dispatch(events);
	}

	/**
	 * friends.get into the cache; the top five by the server's hints get hint 5..1. Friends that
	 * the server no longer lists are marked not friends.
	 */
	private void updateFriends() {
		ArrayList<VKUser> all = FriendsService.friendsGet(0, FRIEND_FIELDS, null, 0, 0, 0, null);
		ArrayList<VKUser> top = FriendsService.friendsGet(0, null, null, 5, 0, 0, "hints");
		// Rank i of n gets hint n - i, e.g. with five hints the first gets 5 and the last 1;
		// indexOf relies on VKUser equality, and a hinted user missing from all gets no hint.
		for (int i = 0; i < top.size(); i++) {
			int index = all.indexOf(top.get(i));
			if (index >= 0)
				all.get(index).hint = top.size() - i;
		}
		ArrayList<VKUser> removed = DataCache.getInstance().getFriends();
		removed.removeAll(all);
		DataCache.getInstance().upsertFriends(all);
		DataCache.getInstance().deleteFriends(removed);
		Helper.sortFriends(all);
		friends = all;
		requests = FriendsService.getRequests(null);
		// Each listener runs in its own try, so one failing screen does not stop the others;
		// dispatch does the same for events.
		for (UpdateListener listener : listeners) {
			try {
				listener.onUpdateFriendsList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean getLongPollServer() {
		JsonReader reader = callMethod("messages.getLongPollServer", new LinkedHashMap<String, String>(), null);
		if (reader == null)
			return false;
		try {
			JsonObject response = JsonParser.parseReader(reader).getAsJsonObject();
			server = response.get("server").getAsString();
			ts = response.get("ts").getAsLong();
			// Assigned last: if an earlier field is missing, key stays null and the next loop asks
			// again.
			key = response.get("key").getAsString();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try { reader.close(); } catch (Exception e) { }
		}
	}

	private void poll() {
		HttpClient client = new DefaultHttpClient();
		// The 35 s read timeout leaves room above the wait=25 each request sends, so an empty
		// answer can arrive before the socket gives up.
		HttpConnectionParams.setSoTimeout(client.getParams(), 35000);
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		while (running) {
			try {
				// With no key, fetch a session first; on failure wait 5 s, or less if start
				// interrupts the sleep.
				if (key == null && !getLongPollServer()) {
					Thread.sleep(5000);
					continue;
				}
				HttpGet get = new HttpGet("http://" + server + "?act=a_check&key=" + key + "&ts=" + ts + "&wait=25");
				HttpResponse response = client.execute(get);
				JsonObject answer = JsonParser.parseString(EntityUtils.toString(response.getEntity(), "UTF-8"))
						.getAsJsonObject();
				// A failed answer, or one without updates, clears the key; the loop then fetches a
				// new key and ts without sleeping.
				if (answer.has("failed") || !answer.has("updates")) {
					key = null;
					continue;
				}
				// ts is saved before the events are parsed, so the next request starts after this
				// batch whatever the parse does.
				ts = answer.get("ts").getAsLong();
				ArrayList<UpdateEvent> events = parseUpdates(answer.getAsJsonArray("updates"));
				if (events.size() > 0) {
					dispatch(events);
					notifyNewMessages(events);
				}
			} catch (InterruptedException e) {
				// a new login: ask for the new key at once
			} catch (Exception e) {
				Log.d("VKM", "long poll: " + e);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	/**
	 * [0,mid] [1,mid,flags] [2,mid,mask] [3,mid,mask,uid] [4,mid,flags,from_id,…] [8,-uid,…]
	 * [9,-uid,…] [51,chat_id,…] [61,uid,…] [62,uid,chat_id]. New messages are fetched whole; one
	 * that is gone by then is skipped.
	 */
	ArrayList<UpdateEvent> parseUpdates(JsonArray updates) {
		ArrayList<UpdateEvent> events = new ArrayList<UpdateEvent>();
		StringBuilder mids = new StringBuilder();
		for (int i = 0; i < updates.size(); i++) {
			JsonArray update = updates.get(i).getAsJsonArray();
			UpdateEvent event = new UpdateEvent();
			event.code = update.get(0).getAsInt();
			// Positions 1 to 3 default to 0 when absent, so a short update array does not throw on
			// these reads.
			int first = update.size() > 1 ? update.get(1).getAsInt() : 0;
			int second = update.size() > 2 ? update.get(2).getAsInt() : 0;
			int third = update.size() > 3 ? update.get(3).getAsInt() : 0;
			switch (event.code) {
			case UpdateEvent.TYPE_MESSAGE_DELETE:
				event.message_id = first;
				break;
			case UpdateEvent.TYPE_CHANGE_FLAGS:
				event.message_id = first;
				event.flags = second;
				break;
			case UpdateEvent.TYPE_SET_FLAGS:
			case UpdateEvent.TYPE_RESET_FLAGS:
				event.message_id = first;
				event.mask = second;
				event.user_id = third;
				break;
			case UpdateEvent.TYPE_NEW_MESSAGE:
				event.message_id = first;
				event.flags = second;
				event.from_id = third;
				// Gathers the ids of new messages into one comma list for a single fetch after the
				// loop, e.g. mids 10 and 12 give "10,12,".
				mids.append(first).append(',');
				break;
			case UpdateEvent.TYPE_USER_ONLINE:
			case UpdateEvent.TYPE_USER_OFFLINE:
				// The uid arrives negated, e.g. [8,-123] gives user_id 123; friends' online flags
				// change here, before listeners see the event.
				event.user_id = -first;
				setOnline(event.user_id, event.code == UpdateEvent.TYPE_USER_ONLINE ? 1 : 0);
				break;
			case UpdateEvent.TYPE_CHAT_CHANGED:
				event.chat_id = first;
				break;
			case UpdateEvent.TYPE_START_TYPING:
				event.user_id = first;
				break;
			case UpdateEvent.TYPE_START_TYPING_CHAT:
				event.user_id = first;
				event.chat_id = second;
				break;
			default:
				continue;
			}
			events.add(event);
		}
		if (mids.length() > 0) {
			mids.deleteCharAt(mids.length() - 1);
			HashMap<Integer, VKMessage> messages = new HashMap<Integer, VKMessage>();
			for (VKMessage message : MessageService.getById(null, true, 0, mids.toString(), 0))
				messages.put(message.mid, message);
			// Walks backwards, so removing at i leaves the indices still to visit unchanged;
			// new-message events with no fetched message are removed, so listeners can rely on
			// event.message.
			for (int i = events.size() - 1; i >= 0; i--) {
				UpdateEvent event = events.get(i);
				if (event.code == UpdateEvent.TYPE_NEW_MESSAGE) {
					event.message = messages.get(event.message_id);
					if (event.message == null)
						events.remove(i);
				}
			}
		}
		return events;
	}

	private void setOnline(int uid, int online) {
		for (VKUser friend : friends) {
			if (friend.uid == uid)
				friend.online = online;
		}
	}

	private void dispatch(ArrayList<UpdateEvent> events) {
		for (UpdateListener listener : listeners) {
			try {
				listener.onUpdate(events);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Incoming messages that neither the conversations list nor the sender's conversation shows
	 * are counted into the new-message notification.
	 */
	private void notifyNewMessages(ArrayList<UpdateEvent> events) {
		int count = 0;
		for (UpdateEvent event : events) {
			// Only incoming messages count, and only when the list screen is not on top and the
			// open conversation, if any, is with another user.
			if (event.code == UpdateEvent.TYPE_NEW_MESSAGE && event.message.out == VKMessage.OUT_INCOM && !ConversationsList.onTop
					&& Conversation.topUID != event.message.uid)
				count++;
		}
		if (count == 0)
			return;
		newMessages += count;
		Context context = application;
		// e.g. a running total of 3 picks new_message_2 by the plural rule, 11 picks new_message_5
		// and 21 picks new_message_1.
		String text = newMessages + " " + Helper.pluralForm(newMessages, context.getString(R.string.new_message_1),
				context.getString(R.string.new_message_2), context.getString(R.string.new_message_5));
		Intent intent = new Intent(context, MainScreen.class);
		intent.putExtra("NOTIFY", true);
		// NEW_TASK is needed because context is the application, not an activity; CLEAR_TOP
		// removes any screens above an existing MainScreen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFY_ID, new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
				.build());
	}
}
