/*
 * Static wrappers around friend-related VK API calls. Each builds an insertion-ordered parameter
 * map or an execute script and gets a JsonReader from callMethod or ToolsService.execute. It
 * streams the JSON array into VKUser objects with Gson, and either returns the list or reports
 * through an android Message sent to the caller's Handler. Parse errors are printed rather than
 * thrown, so callers see a partial or empty list instead of an exception.
 */
package com.callevik.vkmessenger.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.callevik.vkmessenger.LocalContact;
import com.callevik.vkmessenger.VKUser;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class FriendsService extends Service {

	/**
	 * Zero ints and null strings are left out of the request. Users parsed before an error are
	 * still returned; e.g. a failure on the third element yields a list of two.
	 */
	public static ArrayList<VKUser> friendsGet(int uid, String fields, String name_case, int count, int offset, int lid, String order){
		ArrayList<VKUser> result = new ArrayList<VKUser>();
		// LinkedHashMap keeps the parameters in the order they are put.
		HashMap<String, String> params = new LinkedHashMap<String, String>();

		if (uid != 0) { params.put("uid", uid + ""); }
		if (fields != null) { params.put("fields", fields); }
		if (name_case != null) { params.put("name_case", name_case); }
		if (count != 0) { params.put("count", count + ""); }
		if (offset != 0) { params.put("offset", offset + ""); }
		if (lid != 0) { params.put("lid", lid + ""); }
		if (order != null) { params.put("order", order); }
        JsonReader reader = callMethod("friends.get", params, null);
        try{
        	reader.beginArray();
        	Gson gson = new Gson();
        	while (reader.hasNext()) {
        		VKUser user = gson.fromJson(reader, VKUser.class);
        		result.add(user);
        	}
        	reader.endArray();
        }
        catch (Exception ex){
        	ex.printStackTrace();
        }
        finally{
        	 // Runs after success or failure. An error while closing is ignored so it cannot
        	 // replace the result.
        	 try { reader.close(); } catch (Exception e) { }
        }
        return result;
	}

	
	/**
	 * Asks the server which users own the given phones, attaches each returned user to every local
	 * contact that has that phone, and saves all contacts through DataCache. The handler always
	 * gets the message, even when parsing or saving failed.
	 */
	public static void getByPhones(ArrayList<VKUser> localContacts, Handler handler, String phones, String fields){
		Message msg = Message.obtain();
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		ArrayList<VKUser> result = new ArrayList<VKUser>();

		params.put("phones", phones);
		params.put("fields", fields);
        JsonReader reader = callMethod("friends.getByPhones", params, msg, true, false);
        try{
        	reader.beginArray();
        	Gson gson = new Gson();
        	while (reader.hasNext()) {
        		VKUser user = gson.fromJson(reader, VKUser.class);
        		Log.d("VKM", "get user by phones: " + user.last_name + " " + user.phone);
        		result.add(user);
        	}
        	reader.endArray();
        	// Nested loop, so the work is returned users times local contacts. A contact matching
        	// several returned users ends up with the last one set.
        	for(VKUser u : result){
            	for(VKUser lc : localContacts){
            		// Every element must really be a LocalContact. A plain VKUser throws
            		// ClassCastException here, which skips the save in upsertLocalContacts.
            		LocalContact l = (LocalContact)lc;
            		if(l.hasPhone(u.phone)){
            			l.setUser(u);
            		}
            	}
        	}
        	DataCache.getInstance().upsertLocalContacts(localContacts);
        }
        catch (Exception ex){
        	ex.printStackTrace();
        }
        finally{
        	 try { reader.close(); } catch (Exception e) { }
        }
        // msg.obj is never set here, so the handler learns the outcome only from what callMethod
        // put into msg.
        handler.sendMessage(msg);
	}

    /**
     * The script runs both API calls in one request: it fetches incoming friend request ids, then
     * those users with photo fields. On success msg.obj and the return value are the same list.
     */
    public static ArrayList<VKUser> getRequests(Handler handler) {
        Message msg = Message.obtain();
        String code = "var uids=API.friends.getRequests({\"offset\":0});var photos=API.users.get({\"uids\":uids, \"fields\":\"photo_medium_rec,photo_big\"});return photos;";
        ArrayList<VKUser> result = new ArrayList<VKUser>();
        Gson gson = new Gson();
        JsonReader reader = ToolsService.execute(code, msg, false);
        try {
            // A boolean reply instead of an array is taken as no requests, leaving an empty list.
            if(!reader.peek().equals(JsonToken.BOOLEAN)){
                reader.beginArray();
                while (reader.hasNext()) {
                    VKUser user = gson.fromJson(reader, VKUser.class);
                    // Tags each user as coming from friend requests, so the caller can tell them
                    // apart from other users.
                    user.tag = 2;
                    result.add(user);
                }
            }
            msg.obj = result;
        }  catch (Exception ex){
            // Marks failure for the handler; msg.obj stays unset, while the caller still gets the
            // users parsed so far.
            msg.what = -1;
            ex.printStackTrace();
        } finally {
            try { reader.close(); } catch (Exception e) { }
        }
        // The handler may be null here, unlike in getSuggestions, so this can be called just for
        // the return value.
        if(handler != null){
            handler.sendMessage(msg);
        }
        return result;
    }
	
	/**
	 * Same flow as getRequests, but for mutual-friend suggestions. The script takes the uid field
	 * of each suggestion before loading photos. The handler must not be null.
	 */
	public static void getSuggestions(Handler handler){
		Message msg = Message.obtain();
		String code = "var users=API.friends.getSuggestions({\"filter\":\"mutual\"});" +
				"var uids=users@.uid;var photos=API.users.get({\"uids\":uids, \"fields\":\"photo_medium_rec,photo_big\"});return photos;";
		ArrayList<VKUser> result = new ArrayList<VKUser>();
		Gson gson = new Gson();
        JsonReader reader = ToolsService.execute(code, msg, false);
        try{
        	if(!reader.peek().equals(JsonToken.BOOLEAN)){
        		reader.beginArray();
	        	while (reader.hasNext()) {
	        		VKUser user = gson.fromJson(reader, VKUser.class);
	        		result.add(user);
	        	}
        	}
        	msg.obj = result;
        }
        catch (Exception ex){
        	// A nonzero what already in the message is kept, so -1 marks only a failure nothing
        	// else has reported.
        	if(msg.what == 0){
        		msg.what = -1;
        	}
        	ex.printStackTrace();
        }
        finally{
        	 try { reader.close(); } catch (Exception e) { }
        }
        handler.sendMessage(msg);
	}
	
	/**
	 * The reply body is not read; the reader is only closed. arg1 echoes the caller's action so
	 * one handler can tell replies apart.
	 */
	public static void add(Handler handler, int uid, int action){
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("uid", uid + "");
		Message msg = Message.obtain();
		msg.arg1 = action;
        JsonReader reader = callMethod("friends.add", params, msg);
        try { reader.close(); } catch (Exception e) { }
        handler.sendMessage(msg);
		
	}
	
	/**
	 * Same pattern as add, calling friends.delete.
	 */
	public static void delete(Handler handler, int uid, int action){
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("uid", uid + "");
		Message msg = Message.obtain();
		msg.arg1 = action;
        JsonReader reader = callMethod("friends.delete", params, msg);
        try { reader.close(); } catch (Exception e) { }
        handler.sendMessage(msg);
	}
	
}
