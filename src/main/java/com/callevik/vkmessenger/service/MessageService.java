/*
 * Wraps the VK messaging API as static calls that report back to the UI through Android Handler
 * messages. Several reads (dialogs, history, searches) follow one pattern: answer first from the
 * local DataCache, then call the API through callMethod, parse the JsonReader result with Gson
 * through parceDialogs or parceMessages, reconcile it with the cached rows, write changes back to
 * DataCache and send a second message. Each call builds its parameters in a map and passes a
 * Message to callMethod; code after those calls treats a non-zero msg.what as failure. Sending
 * photos chains an upload-server request, a multipart upload and photos.saveMessagesPhoto before
 * messages.send.
 */
package com.callevik.vkmessenger.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.callevik.vkmessenger.Helper;
import com.callevik.vkmessenger.VKAttachment;
import com.callevik.vkmessenger.VKDialog;
import com.callevik.vkmessenger.VKMessage;
import com.callevik.vkmessenger.VKUser;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * All members are static; callMethod and user_id are used unqualified with no static import, so
 * they come from Service or its supertypes, and user_id is compared with from_id in the parsers to
 * derive out.
 */
public class MessageService extends Service {

	/**
	 * Sends up to two messages: the cached page (arg2 = 0, arg1 = total cached dialog count), then
	 * the network result (arg2 = 1, arg1 = server total). Being static synchronized, it holds the
	 * class lock shared with fillDialogUsers and getHistory, so those never run at the same time
	 * as this one.
	 */
	public static synchronized void getDialogs(Context ctx,
			ArrayList<VKDialog> toDelete, Handler handler, int uid,
			int chat_id, int offset, int count, int preview_length) {
		ArrayList<VKDialog> baseDialogs = DataCache.getInstance()
				.getDialogs(ctx, uid, offset, count);

		Log.d("VKM", baseDialogs.size() + " dialog from base");

		Message message = Message.obtain();
		message.arg1 = DataCache.getInstance().getDialogsSize();
		message.arg2 = 0;
		message.obj = baseDialogs;

		ImageCache.getInstance().preCacheUsers(baseDialogs);

		// With an empty cache nothing is sent here, so the handler's first message is the network
		// one.
		if (baseDialogs.size() > 0) {
			handler.sendMessage(message);
		}

		message = Message.obtain();
		Map<String, String> params = new HashMap<String, String>();
		params.put("count", "" + count);
		params.put("offset", "" + offset);
		message = Message.obtain();
		message.arg2 = 1;

		// callMethod gets the message that is sent last, so whatever it records there reaches the
		// handler together with the network result.
		JsonReader reader = callMethod("messages.getDialogs", params, message);
		ArrayList<VKDialog> inetDialogs;
		try {
			// The response is an array whose first element is the server's total count, followed
			// by the dialog objects that parceDialogs reads until the array ends.
			reader.beginArray();
			int cnt = reader.nextInt();
			message.arg1 = cnt;

			Log.d("VKM", "count:" + cnt);

			inetDialogs = parceDialogs(reader, ctx);
			Log.d("VKM", inetDialogs.size() + " dialog from inet");
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessage(message);
			return;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}

		// Reconciliation relies on VKDialog equality through contains and remove: cached [A, B]
		// against a server page [B, C] puts A into toDelete and leaves inetDialogs as [C].
		for (int i = 0; i < baseDialogs.size(); i++) {
			if (!inetDialogs.contains(baseDialogs.get(i))) {
				Log.w("VKM",
						"inet dialogs dont contains: "
								+ baseDialogs.get(i));
				toDelete.add(baseDialogs.get(i));
			} else {
				inetDialogs.remove(baseDialogs.get(i));
			}
		}

		// toDelete belongs to the caller; entries are only appended here, never cleared, and the
		// whole list is passed to deleteDialogs.
		DataCache.getInstance().deleteDialogs(toDelete);

		if (inetDialogs.size() > 0) {
			// Users are fetched before the upsert and before the dialogs reach the handler; when
			// nothing is new, the last message keeps obj null.
			fillDialogUsers(inetDialogs);
			DataCache.getInstance().upsertDialogs(ctx, inetDialogs);
			Log.d("VKM", inetDialogs.size() + " new dialogs from inet");

			message.obj = inetDialogs;
		}

		handler.sendMessage(message);
	}

	/**
	 * Resolves users for a batch of dialogs with one users.get request. Private dialogs (chat_id
	 * 0) without a user contribute their uid; chats contribute their comma-separated chat_active
	 * list. The ids are then mapped back: user for private dialogs, a chatUsers map keyed by
	 * member uid for chats that have none yet; ids absent from the response become null values.
	 */
	public static synchronized void fillDialogUsers(ArrayList<VKDialog> dialogs) {
		StringBuilder uids = new StringBuilder();
		for (VKDialog dialog : dialogs) {
			if (dialog.chat_id != 0) {
				if (dialog.chat_active == null
						|| dialog.chat_active.length() <= 0)
					continue;
				uids.append(dialog.chat_active);
			} else if (dialog.user != null)
				continue;
			else
				uids.append(dialog.uid);

			// Each id or id list gets a trailing comma, so uid 5 plus a chat with chat_active
			// "7,8" builds "5,7,8,".
			uids.append(",");
		}

		// Any append adds at least two characters, so an empty builder skips the request entirely.
		if (uids.length() > 1) {
			HashMap<Integer, VKUser> users = ToolsService.usersGet(
					null,
					uids.toString(),
					"photo_medium_rec,sex",
					null);

			for (VKDialog dialog : dialogs) {
				// Skips private dialogs that already had a user and chats whose members were
				// mapped earlier.
				if ((dialog.user != null && dialog.chat_id == 0)
						|| dialog.chatUsers != null)
					continue;

				if (dialog.chat_id == 0) {
					dialog.user = users.get(dialog.uid);
				} else {
					if (dialog.chat_active != null
							&& dialog.chat_active.length() > 0) {
						String[] chatUids = dialog.chat_active.split(",");
						dialog.chatUsers = new HashMap<Integer, VKUser>();
						for (String chatUid : chatUids) {
							// A non-numeric entry in chat_active makes Integer.parseInt throw, and
							// that exception leaves this method.
							dialog.chatUsers
									.put(Integer.parseInt(chatUid),
										 users.get(Integer.parseInt(chatUid)));
						}
					}
				}
			}
		}
	}

	/**
	 * Get last message from selected chat
	 */
	public static VKDialog getAfterDelete(Context ctx, int uid, int chat_id) {
		// Returns the newest message of the conversation as a VKDialog, or null when the request
		// or parsing fails.
		ArrayList<VKDialog> dialog = new ArrayList<VKDialog>(1);

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		if (chat_id != 0)
			params.put("chat_id", "" + chat_id);
		else
			params.put("uid", "" + uid);

		params.put("offset", "0");
		params.put("count", "1");

		// The execute script reads one history entry and passes a mid taken from it to
		// messages.getById, so the answer has the count-then-items shape that parceDialogs
		// expects.
		String req = "var m = API.messages.getHistory({";
		req += chat_id != 0 ? "\"chat_id\":" + chat_id : "\"uid\":" + uid;
		req += ",\"offset\":0,\"count\":1});";
		req += "var mid=m@.mid[1];";
		req += "var d = API.messages.getById ({\"mid\":mid});";
		req += "return d;";

		JsonReader reader = ToolsService.execute(
				req, null,
				false);

		try {
			reader.beginArray();
			// Skips the leading count element.
			reader.nextInt();

			dialog = parceDialogs(reader, ctx);
			fillDialogUsers(dialog);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}

		return dialog.size() > 0 ? dialog.get(0) : null;
	}

	/**
	 * Merges cached and server history into the caller's list and reports in up to three messages:
	 * the cached page (arg1 = cached count for this conversation), the merged result (arg2 = 1
	 * with arg1 = server total, or arg2 = 2 on parse failure), and, when cached messages vanished
	 * from the server, a final one after flagging them isDeleted. history is changed in place and
	 * re-sorted after each step.
	 */
	public static synchronized void getHistory(Handler handler,
			List<VKMessage> history, int uid, int chat_id, int offset, int count) {
		Message msg = Message.obtain();

		// trying to get messages from base
		ArrayList<VKMessage> baseHistory = DataCache.getInstance()
				.getHistory(uid, chat_id, offset, count);
		if (baseHistory.size() > 0) {
			history.addAll(baseHistory);
			Collections.sort(history);

			Log.d("VKM", "get " + baseHistory.size()
					+ " messages from base.");

			msg.arg1 = DataCache.getInstance().getHistorySize(uid, chat_id);
			handler.sendMessage(msg);
		}

		msg = Message.obtain();
		msg.arg1 = 0;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		if (uid != 0)
			params.put("uid", uid + "");
		if (chat_id != 0)
			params.put("chat_id", chat_id + "");
		params.put("offset", offset + "");
		params.put("count", count + "");
		JsonReader reader = callMethod("messages.getHistory", params, msg);
		msg.arg2 = 1;

		ArrayList<VKMessage> inetHistory = new ArrayList<VKMessage>();
		try {
			reader.beginArray();
			int cnt = reader.nextInt();
			msg.arg1 = cnt;

			inetHistory = parceMessages(reader);

			// This path also consumes the closing array and object; if the response does not end
			// that way an exception is thrown and the arg2 = 2 message is sent.
			reader.endArray();
			reader.endObject();

			reader.close();

		} catch (Exception e) {
			e.printStackTrace();
			msg.arg2 = 2;
			handler.sendMessage(msg);
			return;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		try {
			for (VKMessage message : inetHistory) {
				// A message not yet cached is appended; each of its forwarded messages gets its
				// sender from a separate ToolsService.getUser call.
				if (!baseHistory.contains(message))
					// if message don't exist in base before
				{
					if (message.fwd_messages != null)
						// for forwarded messages
						for (VKMessage fwd : message.fwd_messages) {
							fwd.user = ToolsService.getUser(
									fwd.uid,
									"photo_medium_rec,sex",
									false);
						}
					history.add(message);

					// if message was income and unread
					if (message.out == VKMessage.OUT_INCOM && message.read_state == VKMessage.READ_STATE_NOT_READ) {
						// Unread incoming messages are flagged read locally and markAsRead is
						// called once per message, so the copy upserted below is already marked
						// read.
						message.read_state = VKMessage.READ_STATE_READ;// mark as read before
												// caching
						markAsRead(message.mid + "");
					}
				} else if (message.read_state != history.get(
						history.indexOf(message)).read_state)
					// if message exist, but status changed
				{
					// A known message whose read_state changed updates the copy already in history
					// and flags it isUpdated; indexOf uses the same equality as contains.
					history.get(history.indexOf(message)).isUpdated = true;
					history.get(history.indexOf(message)).read_state = message.read_state;
				}
			}
		} catch (NullPointerException e) {
		}

		Collections.sort(history);

		// The whole server page is upserted, including messages that were already cached.
		DataCache.getInstance().upsertMessages(inetHistory, uid, chat_id);

		handler.sendMessage(msg);

		// compare base and inet history dialogs
		for (VKMessage message : inetHistory) {
			if (!(baseHistory.contains(message))) {
				baseHistory.add(message);
			}
		}

		// The merged list is sorted and cut to its first 20 entries; those the server did not
		// return are treated as deleted. With cached ids 1..20 and a server page lacking id 7,
		// only id 7 is left after removeAll.
		Collections.sort(baseHistory);

		for (int i = baseHistory.size() - 1; i >= 20; i--) {
			baseHistory.remove(i);
		}

		baseHistory.removeAll(inetHistory);

		try {
			if (baseHistory.size() > 0) {
				msg = Message.obtain();
				msg.arg1 = 0;

				// Each stale message is found in history by equality and flagged isDeleted before
				// its cache row is removed.
				for (VKMessage message : baseHistory) {
					VKMessage inHistory = history
							.get(history.indexOf(message));
					if (inHistory != null)
						inHistory.isDeleted = true;
				}

				Collections.sort(history);
				handler.sendMessage(msg);
				DataCache.getInstance().deleteMessages(baseHistory);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Reads message objects with Gson until the current array ends and formats dateString; when
	 * from_id is set, out becomes 1 if it equals user_id and 0 otherwise. An exception stops
	 * reading, and the messages parsed so far are returned.
	 */
	public static ArrayList<VKMessage> parceMessages(JsonReader reader) {
		ArrayList<VKMessage> result = new ArrayList<VKMessage>();
		Gson gson = new Gson();
		try {
			while (reader.hasNext()) {
				VKMessage dialog = gson.fromJson(reader,
												 VKMessage.class);
				dialog.dateString = Helper.formatDialogDate(dialog.date);

				if (dialog.from_id != 0)
					dialog.out = dialog.from_id == user_id ? 1 : 0;

				result.add(dialog);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same loop as parceMessages for VKDialog, also filling bodyTitle from getBody(ctx); a failure
	 * returns the partial list.
	 */
	public static ArrayList<VKDialog> parceDialogs(JsonReader reader,
			Context ctx) {
		ArrayList<VKDialog> result = new ArrayList<VKDialog>(20);
		Gson gson = new Gson();
		try {
			while (reader.hasNext()) {
				VKDialog dialog = gson.fromJson(reader,
												VKDialog.class);
				dialog.dateString = Helper.formatDialogDate(dialog.date);
				dialog.bodyTitle = dialog.getBody(ctx);

				if (dialog.from_id != 0)
					dialog.out = dialog.from_id == user_id ? 1 : 0;

				result.add(dialog);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Answers from the cache only when fromInet is false and mids is null; otherwise, or on a
	 * cache miss, calls messages.getById with mid when it is non-zero, else with mids. The list is
	 * both returned and sent as obj when handler is not null; a parse failure yields an empty list
	 * and a message without obj.
	 */
	public static ArrayList<VKMessage> getById(Handler handler,
			boolean fromInet, int mid, String mids, int preview_length) {
		Message msg = Message.obtain();
		ArrayList<VKMessage> result = new ArrayList<VKMessage>();

		if (!(mids != null || fromInet)) {
			VKMessage fromBase = DataCache.getInstance().getById(mid);
			if (fromBase != null) {
				// Cache hits get their user with only photo_medium_rec, while other callers here
				// also ask for sex.
				fromBase.user = ToolsService.getUser(
						fromBase.uid, "photo_medium_rec", false);
				result.add(fromBase);
				msg.obj = result;
				if (handler != null)
					handler.sendMessage(msg);
				return result;
			}
		}

		HashMap<String, String> params = new HashMap<String, String>();
		if (mid != 0)
			params.put("mid", "" + mid);
		else
			params.put("mids", mids);
		if (preview_length != 0)
			params.put("preview_length", "" + preview_length);

		JsonReader reader = callMethod("messages.getById", params, msg);
		try {
			reader.beginArray();
			reader.nextInt();

			result = parceMessages(reader);

			msg.obj = result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		if (handler != null)
			handler.sendMessage(msg);
		return result;
	}

	/**
	 * Send user message
	 */
	public static void send(VKMessage message, Handler handler) {
		Message msg = Message.obtain();
		msg.obj = message;

		String[] coords = { null, null };
		if (message.geo != null)
			coords = message.geo.coordinates.split(" ");
		send(msg,
			 message.uid,
			 message.chat_id,
			 message.body,
			 message.attachments,
			 null,
			 null,
			 null,
			 coords[0],
			 coords[1],
			 null);
		handler.sendMessage(msg);
	}

	/**
	 * Main and full send message request
	 */
	private static void send(Message msg, int uid, int chat_id,
			String message, VKAttachment[] attachment,
			String forward_messages, String title, String type, String lat,
			String _long, String guid) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		if (uid != 0)
			params.put("uid", "" + uid);
		else
			params.put("chat_id", "" + chat_id);
		if (message != null)
			params.put("message", message);
		if (attachment != null && attachment.length > 0) {
			StringBuilder attachesString = new StringBuilder();

			for (VKAttachment attach : attachment) {
				if (attach != null && attach.type.equals("photo")) {
					String url = getMessagesUploadServer(msg);
					String pid = uploadPhoto(
							msg,
							url,
							attach.photo.src_big);
					// A failed upload has set msg.what, and the message is not sent.
					if (pid == null)
						return;

					attachesString.append("photo");
					attachesString.append(user_id);
					attachesString.append("_");
					attachesString.append(pid);
					attachesString.append(",");
				}
			}

			// The trailing comma is cut, so "photo1_2,photo1_3," becomes "photo1_2,photo1_3"; with
			// no photos no attachment parameter is sent.
			if (attachesString.length() > 0)
				params.put(
					"attachment",
					attachesString.substring(0, attachesString.length() - 1));
		}
		if (forward_messages != null)
			params.put("forward_messages", forward_messages);
		if (title != null)
			params.put("title", title);
		if (type != null)
			params.put("type", type);
		if (lat != null)
			params.put("lat", lat);
		if (_long != null)
			params.put("long", _long);
		if (guid != null)
			params.put("guid", guid);

		// The response body is not read; only what callMethod leaves in msg reaches the caller's
		// handler.
		JsonReader reader = callMethod("messages.send", params, msg);
		try {
			reader.close();
		} catch (Exception e) {
		}
	}

	/**
	 * chat_id is passed as 0, so the recipient is addressed by uid, and mids become the
	 * forward_messages parameter.
	 */
	public static void forwardMessages(Handler handler, String body, int uid,
			String mids) {
		Message msg = Message.obtain();
		send(msg,
			 uid,
			 0,
			 body,
			 null,
			 mids,
			 null,
			 null,
			 null,
			 null,
			 null);
		handler.sendMessage(msg);
	}

	/**
	 * Reads the first field of the response object as the upload URL; on failure returns null and
	 * sets msg.what to -1 unless it is already non-zero.
	 */
	public static String getMessagesUploadServer(Message msg) {
		String result = null;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		JsonReader reader = callMethod("photos.getMessagesUploadServer", params,
				msg);
		try {
			reader.beginObject();
			reader.nextName();
			result = reader.nextString();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (msg.what == 0)
				msg.what = -1;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Same parsing as getMessagesUploadServer for profile photos, but callMethod gets null, so
	 * only a parse failure marks msg.what.
	 */
	public static String getUploadServer(Message msg) {
		String result = null;
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		JsonReader reader = callMethod("photos.getProfileUploadServer", params,
				null);
		try {
			reader.beginObject();
			reader.nextName();
			result = reader.nextString();
		} catch (Exception e) {
			if (msg.what == 0)
				msg.what = -1;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Posts the file as multipart part "file1" to targetUrl, reads server and photo as the first
	 * two fields and scans the remaining ones for hash, then passes all three to
	 * photos.saveProfilePhoto and returns the first string field of its answer. Any failure yields
	 * null and sets msg.what to -1 if it was 0.
	 */
	private static String uploadProfilePhoto(Message msg, String targetUrl,
			String path) {
		String photoHash = null;
		HttpClient client = null;
		JsonReader reader = null;
		try {
			Log.d("VKM", "upload photo " + path + " to server: "
					+ targetUrl);

			client = new DefaultHttpClient();

			HttpPost post = new HttpPost(targetUrl);

			File file = new File(path);

			MultipartEntity mpEntity = new MultipartEntity();
			ContentBody cbFile = new FileBody(file);

			mpEntity.addPart("file1", cbFile);
			post.setEntity(mpEntity);

			HttpResponse response = client.execute(post);

			reader = new JsonReader(
					new InputStreamReader(
							response.getEntity().getContent()));

			reader.beginObject();
			reader.nextName();
			int server = reader.nextInt();
			reader.nextName();
			String photo = reader.nextString();
			Log.d("VKM", "photo: " + photo);

			String hash = null;
			while (reader.hasNext()) {
				if (reader.nextName().equals("hash")) {
					hash = reader.nextString();
					break;
				}
				reader.skipValue();
			}

			reader.close();
			// The HTTP client is shut down before the API call and again in finally, as is
			// reader.close(); the repeats are caught and ignored.
			client.getConnectionManager().shutdown();

			// and save photo to server
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("server", "" + server);
			params.put("photo", photo);
			params.put("hash", hash);
			reader = callMethod("photos.saveProfilePhoto", params, msg);

			reader.beginObject();
			reader.nextName();
			photoHash = reader.nextString();

			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (msg.what == 0)
				msg.what = -1;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
			if (client != null)
				client.getConnectionManager().shutdown();
		}

		return photoHash;
	}

	/**
	 * Uploads a photo for a message and returns its id.
	 */
	private static String uploadPhoto(Message msg, String targetUrl,
			String path) {
		String pid = null;
		HttpClient client = null;
		JsonReader reader = null;
		try {
			Log.d("VKM", "upload photo " + path + " to server: "
					+ targetUrl);

			client = new DefaultHttpClient();

			HttpPost post = new HttpPost(targetUrl);

			File file = new File(path);

			MultipartEntity mpEntity = new MultipartEntity();
			ContentBody cbFile = new FileBody(file);

			mpEntity.addPart("file1", cbFile);
			post.setEntity(mpEntity);

			HttpResponse response = client.execute(post);

			reader = new JsonReader(
					new InputStreamReader(
							response.getEntity().getContent()));

			// server, photo and hash are read strictly as the first three fields in that order;
			// any other layout throws and the method returns null.
			reader.beginObject();
			reader.nextName();
			int server = reader.nextInt();
			reader.nextName();
			String photo = reader.nextString();
			reader.nextName();
			String hash = reader.nextString();

			reader.close();
			client.getConnectionManager().shutdown();

			// and save photo to server
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("server", "" + server);
			params.put("photo", photo);
			params.put("hash", hash);
			// callMethod gets null here, so a failed save shows up only as a parse exception
			// below.
			reader = callMethod("photos.saveMessagesPhoto", params, null);

			// The pid is the first field of the first object in the response array.
			reader.beginArray();
			reader.beginObject();
			reader.nextName();
			pid = reader.nextString();

			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (msg.what == 0)
				msg.what = -1;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
			if (client != null)
				client.getConnectionManager().shutdown();
		}

		return pid;
	}

	/**
	 * Cached rows are removed only if msg.what is still 0 after callMethod, so a failed request
	 * leaves the cache as it was.
	 */
	public static void delete(Handler handler, String mids) {
		Message msg = Message.obtain();

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("mids", mids);

		JsonReader reader = callMethod("messages.delete", params, msg);
		try {
			reader.close();
		} catch (Exception e) {
		}
		if (msg.what == 0)
			DataCache.getInstance().deleteMessages(mids);
		handler.sendMessage(msg);
	}

	/**
	 * callMethod gets no message and the response is discarded, so failures are never reported to
	 * a caller.
	 */
	public static void markAsRead(String mids) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mids", mids);

		JsonReader reader = callMethod("messages.markAsRead", params, null);
		try {
			reader.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the title change and forwards whatever callMethod left in msg to the handler.
	 */
	public static void editChat(Handler handler, int chat_id, String title) {
		Message msg = Message.obtain();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("chat_id", "" + chat_id);
		params.put("title", title);

		JsonReader reader = callMethod("messages.editChat", params, msg);
		try {
			reader.close();
		} catch (Exception e) {
		}
		handler.sendMessage(msg);
	}

	/**
	 * Parses the response array into a map keyed by uid, caches it with upsertUsers, and both
	 * returns it and sends it as obj. A repeated uid replaces the earlier entry; on a parse error
	 * the map holds what was read so far and nothing is cached.
	 */
	public static HashMap<Integer, VKUser> getChatUsers(Handler handler,
			int chat_id, String fields) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("chat_id", "" + chat_id);
		params.put("fields", fields);

		Message msg = Message.obtain();
		JsonReader reader = callMethod("messages.getChatUsers", params, msg);

		HashMap<Integer, VKUser> users = new HashMap<Integer, VKUser>();
		msg.obj = users;

		try {
			reader.beginArray();
			Gson gson = new Gson();

			while (reader.hasNext()) {
				VKUser user = gson.fromJson(reader,
											VKUser.class);
				users.put(user.uid, user);
			}

			reader.endArray();
			reader.endObject();

			DataCache.getInstance().upsertUsers(users);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}

		if (handler != null)
			//sometimes handler is null
			handler.sendMessage(msg);

		return users;
	}

	/**
	 * Adds the user to a chat.
	 * 
	 * @param handler
	 * @param chat_id
	 *            Chat identifier.
	 * @param uid
	 *            User ID.
	 */
	public static void addChatUser(Handler handler, int chat_id, int uid) {
		Message msg = Message.obtain();
		// arg1 carries uid so the handler can tell which user the result refers to.
		msg.arg1 = uid;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("chat_id", "" + chat_id);
		params.put("uid", "" + uid);

		JsonReader reader = callMethod("messages.addChatUser", params, msg);
		try {
			reader.close();
		} catch (Exception e) {
		}
		handler.sendMessage(msg);
	}

	/**
	 * Deletes the user from a chat.
	 * 
	 * @param handler
	 * @param chat_id
	 *            Chat identifier.
	 * @param uid
	 *            User ID.
	 */
	public static void removeChatUser(Handler handler, int chat_id, int uid) {
		Message msg = Message.obtain();
		// As in addChatUser, arg1 carries the removed uid.
		msg.arg1 = uid;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("chat_id", "" + chat_id);
		params.put("uid", "" + uid);

		JsonReader reader = callMethod("messages.removeChatUser", params, msg);
		try {
			reader.close();
		} catch (Exception e) {
		}
		handler.sendMessage(msg);
	}

	/**
	 * Returns HashMap. key - "ch" + chat id for chats, uid otherwise;
	 * value - count of unread messages
	 */
	public static HashMap<String, Integer> getUnreadMessages() {
		// Counts unread messages per conversation, one increment per returned message: two
		// messages from chat 3 and one from uid 42 give {"ch3": 2, "42": 1}. A failure returns the
		// counts gathered so far.
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("filters", "1");
		params.put("preview_length", "1");

		JsonReader reader = callMethod("messages.get", params, null);
		try {
			reader.beginArray();
			reader.nextInt();

			Gson gson = new Gson();
			while (reader.hasNext()) {
				VKMessage message = gson.fromJson(reader,
												  VKMessage.class);

				if (result.containsKey(message.chat_id != 0 ? "ch"
						+ message.chat_id : ""
						+ message.uid)) {
					result.put(
						message.chat_id != 0 ? "ch" + message.chat_id
								: "" + message.uid,
						result.get(message.chat_id != 0 ? "ch"
								+ message.chat_id
								: "" + message.uid) + 1);
				} else {
					result.put(
						message.chat_id != 0 ? "ch" + message.chat_id
								: "" + message.uid,
						1);
				}
			}

			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * @param uid
	 * @param chat_id
	 * @param type
	 *            type - User's activity. Possible values: <br>
	 *            typing (user or chat) - composing message (it is also passed if
	 *            writing an audio message has started); audiomessage (user or
	 *            chat) - recording an audio message
	 */
	public static void setActivity(int uid, int chat_id, String type) {
		// chat_id takes precedence here, the opposite of the private send method, where a non-zero
		// uid wins.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		if (chat_id != 0)
			params.put("chat_id", "" + chat_id);
		else
			params.put("uid", "" + uid);
		params.put("type", type);

		JsonReader reader = callMethod("messages.setActivity", params, null);
		try {
			reader.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the first two fields positionally into arg1 and arg2; on failure whichever was read
	 * stays set, and the message is sent either way.
	 */
	public static void getLastActivity(Handler handler, int uid) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("uid", "" + uid);

		Message msg = Message.obtain();
		JsonReader reader = callMethod("messages.getLastActivity", params, msg);
		try {
			reader.beginObject();
			reader.nextName(); // online
			msg.arg1 = reader.nextInt();

			reader.nextName(); // time
			int lastTime = reader.nextInt(); // time
			msg.arg2 = lastTime;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		handler.sendMessage(msg);
	}

	/**
	 * getUploadServer and uploadProfilePhoto share msg, so the current user is refreshed only when
	 * neither of them, nor an exception here, set msg.what.
	 */
	public static void changeAvatar(Handler handler,
			String newAvaPath) {
		Log.d("VKM", "upload user photo start");

		Message msg = Message.obtain();

		try {
			String serverPath = getUploadServer(msg);
			String photo_hash = uploadProfilePhoto(
					msg,
					serverPath,
					newAvaPath);

			Log.d("VKM", "get photo_hash: " + photo_hash);
		} catch (Exception e) {
			if (msg.what == 0)
				msg.what = -1;
		}

		if (msg.what == 0)
			UpdateService.getInstance().updateCurrentUser();

		handler.sendMessage(msg);
	}

	/**
	 * Sends two messages that both carry the query under "Q": first cached chats plus matching
	 * friends wrapped as dialogs, sorted together, then chats from messages.searchDialogs that are
	 * not already in that first list. Any non-chat result of the server search is skipped.
	 */
	public static void searchDialogs(Handler handler, String q) {
		Message msg = Message.obtain();

		Bundle data = new Bundle();
		data.putString("Q", q);
		msg.setData(data);

		ArrayList<VKDialog> baseDialogs = DataCache.getInstance()
				.searchChats(q.toUpperCase());
		ArrayList<VKUser> friends = UpdateService.getInstance()
				.getFilteredFriendsList(
						0,
						q.toUpperCase());
		for (int i = 0; i < friends.size(); i++) {
			VKDialog dialog = new VKDialog();
			dialog.user = friends.get(i);
			baseDialogs.add(dialog);
		}

		Collections.sort(baseDialogs);

		msg.obj = baseDialogs;
		handler.sendMessage(msg);

		// The same Bundle is attached to both messages.
		msg = Message.obtain();
		msg.setData(data);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", q);

		JsonReader reader = callMethod("messages.searchDialogs", params, msg);
		ArrayList<VKDialog> inetChats = new ArrayList<VKDialog>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				// The first field of each result is read as its type; for chats the next two
				// fields are taken as chat id and title, and any remaining fields are skipped
				// before endObject.
				reader.nextName();

				if (reader.nextString().equals("chat")) {
					VKDialog chat = new VKDialog();
					reader.nextName();
					chat.chat_id = reader.nextInt();
					reader.nextName();
					chat.title = reader.nextString();
					// Chats already sent from the cache are not sent again.
					boolean known = false;
					for (VKDialog dialog : baseDialogs)
						known |= dialog.chat_id == chat.chat_id;
					if (!known)
						inetChats.add(chat);
				}
				while (reader.hasNext())
					reader.skipValue();
				reader.endObject();
			}
			msg.obj = inetChats;
		} catch (Exception ex) {
			if (msg.what == 0)
				msg.what = -1;
			ex.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}

		handler.sendMessage(msg);
	}

	/**
	 * Returns a list of the user's personal messages which correspond to a
	 * certain search criterion.
	 * 
	 * @param ctx
	 * @param handler
	 * @param q
	 *            <br>
	 *            search query string
	 * @param offset
	 *            offset of the first result
	 */
	public static void searchMessages(Context ctx, Handler handler, String q,
			int offset) {
		Message msg = Message.obtain();
		msg.arg2 = 1;
		// Both messages carry the query under "Q", as in searchDialogs.
		Bundle data = new Bundle();
		data.putString("Q", q);
		msg.setData(data);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", q);
		params.put("offset", "" + offset);
		params.put("count", "50");

		// Asks for 50 results starting at offset; on success obj holds the dialogs with users
		// filled and arg1 the server total.
		JsonReader reader = callMethod("messages.search", params, msg);
		try {
			reader.beginArray();
			int count = reader.nextInt();

			Log.d("VKM", "get message search count: " + count);
			msg.arg1 = count;
			ArrayList<VKDialog> inetDialogs = parceDialogs(reader, ctx);
			fillDialogUsers(inetDialogs);

			msg.obj = inetDialogs;
		} catch (Exception ex) {
			if (msg.what == 0)
				msg.what = -1;
			ex.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		// Read before sending, since the handler recycles the message.
		boolean failed = msg.what != 0;
		handler.sendMessage(msg);

		// Only the first page has a cache fallback, since DataCache.searchMessages takes no
		// offset; the handler then gets a second message without arg2 set.
		if (failed && offset == 0) {
			// something bad happen in inet search, return result from base
			msg = Message.obtain();
			msg.setData(data);
			ArrayList<VKDialog> baseDialogs = DataCache.getInstance()
					.searchMessages(ctx,
									q.toUpperCase());

			fillDialogUsers(baseDialogs);
			msg.obj = baseDialogs;
			handler.sendMessage(msg);
		}
	}
}
