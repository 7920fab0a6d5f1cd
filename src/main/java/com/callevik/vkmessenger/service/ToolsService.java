/*
 * Wraps single VK API methods on top of callMethod and turns the returned reader into VKUser and
 * VKVideo objects with Gson. getUser and usersGet check DataCache first and ask the network only
 * for what is missing, and usersGet writes fetched users back into the cache. The other calls
 * always go to the network. Handler-based methods report back with a Message whose what holds any
 * error code and whose obj holds the result.
 */
package com.callevik.vkmessenger.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.VKVideo;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Класс инструментальных методов API
 */
public class ToolsService extends Service {
	
	public void importContacts() {}
	
	public void registerDevice() {}
	
	public void unregisterDevice() {}
	
	public void setSilenceMode() {}
	

	/**
	 * users.get для одного пользователя
	 * 
	 * @param uid UID пользователя
	 * @param fields Дополнительные поля, которые необходимо получить.
	 * @param force Не брать пользователя из кэша
	 * @return User объект, представляющий пользователя
	 */
	public static VKUser getUser(int uid, String fields, boolean force) {
		VKUser user = null;
		if(!force) {
			user = DataCache.getInstance().getUser(uid);
			if(user != null) return user;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("uids", "" + uid);
		params.put("fields", fields);

		// With a null msg, errors go unreported: the reader comes back null, beginArray throws,
		// the catch swallows it, and null is returned.
		JsonReader reader = callMethod("users.get", params, null);
		try {
			reader.beginArray();
			Gson gson = new Gson();
			// Only the first element of the response array is read.
			user = gson.fromJson(reader, VKUser.class);
		} catch (Exception e) {
		} finally {
			try { reader.close(); } catch (Exception e) {}
		}
		return user;
	}
	
	/**
	 * users.get для нескольких пользователей; недостающие в кэше запрашиваются из сети
	 * 
	 * @param uids Массив целочисленных UIDs пользователей
	 * @param fields Дополнительные поля, которые необходимо получить.
	 * @param name_case Падеж для склонения имени и фамилии пользователя (в запрос не передаётся).
	 * @return Пользователи по их UID
	 */
	public static HashMap<Integer, VKUser> usersGet(Handler handler, String uids, String fields, String name_case) {
		HashMap<Integer, VKUser> users = new HashMap<Integer, VKUser>();
		
		// Fills users from the cache and returns the uids still missing as a string, which is sent
		// as-is in the request.
		String need = DataCache.getInstance().getUsers(uids, users);
		
		if(need.length() > 1) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("uids", need);
			params.put("fields", fields);
			Message msg = new Message();
			JsonReader reader = callMethod("users.get", params, msg);
			
			// A new Message has what 0, so any other value means callMethod recorded an error.
			if(reader != null && msg.what == 0) {
				try {
					HashMap<Integer, VKUser> inet_users = new HashMap<Integer, VKUser>();
					reader.beginArray();
					Gson gson = new Gson();
					while(reader.hasNext()) {
						VKUser user = gson.fromJson(reader, VKUser.class);
						inet_users.put(user.uid, user);
					}
					// Consumes the closing array and the response wrapper object.
					reader.endArray();
					reader.endObject();
					DataCache.getInstance().upsertUsers(inet_users);
					users.putAll(inet_users);
					// obj is set only on success; on failure the handler still gets the message,
					// with just its error code.
					msg.obj = users;
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try { reader.close(); } catch (Exception e) {}
				}
			}
			// Like the request, this is skipped when the missing-uid string is at most one
			// character long.
			if(handler != null) handler.sendMessage(msg);
		}
		return users;
	}
	
	public static void getVideo(Handler handler, String vid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("videos", vid);
		
		Message msg = Message.obtain();
		JsonReader reader = callMethod("video.get", params, msg);
		try {
			reader.beginArray();
			// пропускаем количество видео
			reader.nextInt();
			
			Gson gson = new Gson();
			// Only the first video object after the count is parsed into msg.obj.
			VKVideo video = gson.fromJson(reader, VKVideo.class);
			msg.obj = video;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { reader.close(); } catch (Exception e) {}
		}
		// Sent even when parsing failed, with obj left null; handler must not be null here.
		handler.sendMessage(msg);
	}
	
	/**
	 * Always uses HTTPS. This overloads the inherited execute(Runnable), which schedules a task
	 * instead of calling the API.
	 */
	public static JsonReader execute(String code, Message msg, boolean read_as_string) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("code", code);
		return callMethod("execute", param, msg, true, read_as_string);
	}
	
	public static void usersSearch(Handler handler, String q, String fields, int count, int offset) {
		// LinkedHashMap keeps the parameters in insertion order in the query string.
		Map<String, String> params = new LinkedHashMap<String, String>();
		// An empty query returns without a request or a message.
		if(q.length() == 0) return;
		params.put("q", q);
		params.put("fields", fields);
		// A zero count or offset is left out of the request.
		if(count != 0) params.put("count", ""+count);
		if(offset != 0) params.put("offset", ""+offset);
		
		Message msg = Message.obtain();
		Bundle data = new Bundle();
		// The query text travels in the message data, so the handler can tell which search a reply
		// answers.
		data.putString("SEARCH", q);
		msg.setData(data);
		
		JsonReader reader = callMethod("users.search", params, msg);
		ArrayList<VKUser> result = new ArrayList<VKUser>();
		try {
			reader.beginArray();
			// The leading integer of the response array goes to arg1, and every remaining element
			// is parsed as a user.
			msg.arg1 = reader.nextInt();
			Gson gson = new Gson();
			while(reader.hasNext()) {
				VKUser user = gson.fromJson(reader, VKUser.class);
				result.add(user);
			}
			msg.obj = result;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { reader.close(); } catch (Exception e) {}
		}
		handler.sendMessage(msg);
	}
	
}
