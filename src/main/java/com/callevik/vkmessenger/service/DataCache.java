/*
 * Caches messages, dialogs, users and local contacts as JSON text in SQLite beside a few key
 * columns, and rebuilds model objects from it with Gson. A single lazily created instance
 * registers with UpdateService as soon as it exists and writes incoming messages and read-flag
 * changes into the cache. init must be called before any query, since it opens the database and
 * fixes the account that reads and writes filter on. Upserts try an insert and, when it throws
 * SQLException, update the existing row instead; many methods are synchronized on the instance.
 */
package com.callevik.vkmessenger.service;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.callevik.vkmessenger.Helper;
import com.callevik.vkmessenger.LocalContact;
import com.callevik.vkmessenger.VKDialog;
import com.callevik.vkmessenger.VKMessage;
import com.callevik.vkmessenger.VKUser;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataCache implements UpdateListener {

    private DbOpenHelper dbOpenHelper;
    private SQLiteDatabase db;
    private int account;
    private String[] m_jsonColumn = new String[]{"m_json"};
    private String[] u_jsonColumn = new String[]{"u_json"};
    private String[] u_jsonColumn_hints = new String[]{"u_json", "hints"};
    private String[] m_jsonColumn_uid = new String[]{"m_json", "uid"};

    /**
     * Registering here means the cache listens for updates from the first getInstance call on.
     */
    private DataCache() {
        UpdateService.getInstance().addUpdateListener(this);
    }

    private static DataCache instance = null;

    public static synchronized DataCache getInstance() {
        if (instance == null) {
            instance = new DataCache();
        }
        return instance;
    }

    /**
     * Switching accounts closes the previous helper before opening a new writable database.
     */
    public synchronized void init(Context context, int account) {
        this.account = account;
        if (dbOpenHelper != null)
            dbOpenHelper.close();
        dbOpenHelper = new DbOpenHelper(context);
        db = dbOpenHelper.getWritableDatabase();
        db.setLockingEnabled(true);
    }

    /**
     * Returns a newest-first page of one conversation. A nonzero chat_id selects that chat's rows
     * and the uid clause adds direct rows (chat_id 0) with that uid, so uid=5, chat_id=0 yields
     * only the direct history with 5. The limit is offset,count: offset 20, count 20 skips the
     * newest 20 rows and returns the next 20.
     */
    public synchronized ArrayList<VKMessage> getHistory(int uid, int chat_id, int offset, int count) {
        ArrayList<VKMessage> result = new ArrayList<VKMessage>();
        Cursor cursor = db.query("messages", m_jsonColumn, "((chat_id = " + chat_id + " and chat_id <> 0) or  (uid="
                + uid + " and chat_id=0))  and account = " + account, null, null, null, "mid desc", offset + "," + count);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            VKMessage message = gson.fromJson(cursor.getString(0), VKMessage.class);
            message.isShowed = false;
            // Reading has side effects: each unread incoming message is marked read on the server
            // through MessageService and in the cache, and the returned copy reflects that.
            if (message.read_state == VKMessage.READ_STATE_NOT_READ && message.out == VKMessage.OUT_INCOM) {
                MessageService.markAsRead("" + message.mid);
                markAsRead(message.mid);
                message.read_state = VKMessage.READ_STATE_READ;
            }
            if (message.fwd_messages != null) {
                for (VKMessage fwd : message.fwd_messages) {
                    fwd.user = ToolsService.getUser(fwd.uid, "photo_medium_rec,sex", false);
                }
            }
            message.dateString = Helper.formatDialogDate(message.date);
            result.add(message);
        }
        cursor.close();
        return result;
    }

    /**
     * Not synchronized; returns null when the id is not cached for this account.
     */
    public VKMessage getById(int mid) {
        VKMessage result = null;
        Gson gson = new Gson();
        Cursor cursor = db.query("messages", m_jsonColumn, "mid=" + mid + " and account = " + account, null, null,
                null, null, null);
        while (cursor.moveToNext()) {
            result = gson.fromJson(cursor.getString(0), VKMessage.class);
            result.dateString = Helper.formatDialogDate(result.date);
        }
        cursor.close();
        return result;
    }

    /**
     * Rows are parsed as LocalContact, so the list holds LocalContact instances, which
     * upsertLocalContacts relies on when it casts them back.
     */
    public ArrayList<VKUser> getLocalContacts() {
        ArrayList<VKUser> result = new ArrayList<VKUser>();
        Cursor cursor = db.query("localcontacts", u_jsonColumn, " account = " + account, null, null, null,
                null, null);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            LocalContact contact = gson.fromJson(cursor.getString(0), LocalContact.class);
            result.add(contact);
        }
        cursor.close();
        return result;
    }

    /**
     * Every element must be a LocalContact, or the cast throws partway through after earlier
     * elements are written. The update path matches by localid and also rewrites the linked uid.
     */
    public synchronized void upsertLocalContacts(ArrayList<VKUser> contacts) {
        Gson gson = new Gson();
        for (VKUser contact : contacts) {
            LocalContact c = (LocalContact) contact;
            String json = gson.toJson(c);
            try {
                db.execSQL("insert into localcontacts values (" + c.localId + "," + account + ", " + c.uid + ", ?);",
                        new Object[]{json});
            } catch (SQLException error) {
                db.execSQL("update localcontacts set u_json = ? ,uid = " + c.uid + " where localid = " +
                        c.localId + " and account=" + account + ";", new Object[]{json});
            }
        }
    }

    /**
     * A dialog stored without bodyTitle, such as one written by onUpdate with no Context, gets it
     * computed here from ctx.
     */
    public synchronized ArrayList<VKDialog> getDialogs(Context ctx, int uid, int offset, int count) {
        ArrayList<VKDialog> result = new ArrayList<VKDialog>(20);
        Cursor cursor = db.query("dialogs", m_jsonColumn, "account = " + account, null, null, null, "mid desc",
                offset + "," + count);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            VKDialog message = gson.fromJson(cursor.getString(0), VKDialog.class);
            message.dateString = Helper.formatDialogDate(message.date);
            if (message.bodyTitle == null)
                message.bodyTitle = message.getBody(ctx);
            result.add(message);
        }
        cursor.close();
        return result;
    }

    /**
     * The LIKE on upper-cased JSON only prefilters, since the term may sit in any field; the Java
     * check keeps chats whose upper-cased title contains q, so q must already be upper case to
     * match letters.
     */
    public synchronized ArrayList<VKDialog> searchChats(String q) {
        ArrayList<VKDialog> result = new ArrayList<VKDialog>();
        Cursor cursor = db.query("dialogs", m_jsonColumn, "account = " + account + " and upper(m_json)" +
                " LIKE ? and chat_id <> 0", new String[]{"%" + q + "%"}, null, null, "mid desc", null);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            VKDialog dialog = gson.fromJson(cursor.getString(0), VKDialog.class);
            if (dialog.title.toUpperCase().contains(q))
                result.add(dialog);
        }
        cursor.close();
        return result;
    }

    /**
     * Message rows are parsed as VKDialog. For direct messages (chat_id 0) the uid column replaces
     * the parsed uid, and only messages whose upper-cased body contains q are kept.
     */
    public synchronized ArrayList<VKDialog> searchMessages(final Context ctx, String q) {
        ArrayList<VKDialog> result = new ArrayList<VKDialog>();
        Cursor cursor = db.query("messages", m_jsonColumn_uid, "account = " + account + " and upper(m_json)" +
                " LIKE ?", new String[]{"%" + q + "%"}, null, null, "mid desc", null);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            VKDialog dialog = gson.fromJson(cursor.getString(0), VKDialog.class);
            Log.d("VKM", "find message: " + dialog);
            if (dialog.chat_id == 0)
                dialog.uid = cursor.getInt(1);
            dialog.bodyTitle = dialog.getBody(ctx);
            if (dialog.body.toUpperCase().contains(q))
                result.add(dialog);
        }
        cursor.close();
        return result;
    }

    /**
     * A chat dialog is keyed by chat_id with uid stored as 0, a direct one by uid with chat_id 0:
     * chat 7 is stored as (0, 7), user 42 as (42, 0). ctx may be null, leaving bodyTitle for
     * getDialogs. The update rewrites JSON and mid, so a newer message moves the dialog up in mid
     * order.
     */
    public synchronized void upsertDialogs(final Context ctx, ArrayList<VKDialog> dialog) {
        Gson gson = new Gson();
        for (VKDialog message : dialog) {
            if (message.bodyTitle == null && ctx != null)
                message.bodyTitle = message.getBody(ctx);
            String json = gson.toJson(message);
            try {
                db.execSQL("insert into dialogs values (" + (message.chat_id != 0 ? 0 : message.uid) + "," + message.mid
                        + "," + message.chat_id + "," + message.date + "," + account + ",?);", new Object[]{json});
            } catch (SQLException error) {
                db.execSQL("update dialogs set m_json = ?, " +
                        "mid = " + message.mid + " " +
                        "where uid = " + (message.chat_id != 0 ? 0 : message.uid) + " and chat_id = " + message.chat_id + " and account=" + account + ";",
                        new Object[]{json});
            }
        }
    }

    /**
     * Uses the same key rule as upsertDialogs, removing the one row of each chat or direct dialog.
     */
    public synchronized void deleteDialogs(ArrayList<VKDialog> toDelete) {
        for (int i = 0; i < toDelete.size(); i++) {
            db.execSQL("delete from dialogs where uid = " + (toDelete.get(i).chat_id != 0 ? 0 : toDelete.get(i).uid)
                    + " and chat_id = " + toDelete.get(i).chat_id + " and account = " + account);
        }
    }

    public synchronized int getHistorySize(int uid, int chat_id) {
        Cursor cur = db.rawQuery("select count(*) from messages where ((chat_id = " + chat_id + " and chat_id <> 0)" +
                " or  (uid=" + uid + " and chat_id=0))  and account = " + account, null);
        cur.moveToNext();
        int max = cur.getInt(0);
        cur.close();
        return max;
    }

    public synchronized int getDialogsSize() {
        Cursor cur = db.rawQuery("select count(*) from dialogs where account = " + account, null);
        cur.moveToNext();
        int cnt = cur.getInt(0);
        cur.close();
        return cnt;
    }

    public synchronized void deleteMessages(ArrayList<VKMessage> toDelete) {
        for (VKMessage message : toDelete) {
            db.execSQL("delete from messages where mid = " + message.mid + " and account = " + account);
        }
    }

    /**
     * mids is a comma-separated id list inserted verbatim into the IN clause; this overload is not
     * synchronized.
     */
    public void deleteMessages(String mids) {
        db.execSQL("delete from messages where mid in(" + mids + ") and account = " + account);
    }

    /**
     * Nonzero uid or chat_id arguments override the message's own fields for new rows; onUpdate
     * passes 0 and 0 so each message keeps its own. On conflict only the JSON is rewritten.
     */
    public synchronized void upsertMessages(ArrayList<VKMessage> messages, int uid, int chat_id) {
        Gson gson = new Gson();
        for (VKMessage message : messages) {
            String json = gson.toJson(message);
            try {
                db.execSQL("insert into messages values (" + message.mid + "," + account + "," + (uid != 0 ? uid :
                        message.uid) + "," + (chat_id != 0 ? chat_id : message.chat_id) + ",?);", new Object[]{json});
            } catch (SQLException error) {
                db.execSQL("update messages set m_json = ? where mid = " +
                        message.mid + " and account = " + account + ";", new Object[]{json});
            }
        }
    }

    /**
     * Puts each cached user from a comma-separated id list into result and returns the ids not
     * found. A list containing a comma must end with one, since the last character is dropped.
     * Example: "1,2,3," becomes "1,2,3"; user 2 is cached, so ",1,2,3," becomes ",1,3," and "1,3"
     * is returned. When every id is found the result is empty.
     */
    public synchronized String getUsers(String uids, HashMap<Integer, VKUser> result) {
        Log.d("VKM", "uids before users from db: " + uids);
        if (uids.contains(","))
            uids = uids.substring(0, uids.length() - 1);
        Cursor cursor = db.query("users", u_jsonColumn, "uid in(" + uids + ") and account = " + account, null, null,
                null, null, null);
        Gson gson = new Gson();
        // Each id stands between commas, so removing one can't cut the end off a longer id.
        uids = "," + uids + ",";
        while (cursor.moveToNext()) {
            VKUser user = gson.fromJson(cursor.getString(0), VKUser.class);
            if (user == null)
                Log.d("VKM", "Error parsing user from base: ");
            // online is reset to 0 for every user read here.
            user.online = 0;
            result.put(user.uid, user);
            uids = uids.replace("," + user.uid + ",", ",");
        }
        cursor.close();
        if (uids.length() > 1)
            uids = uids.substring(1, uids.length() - 1);
        else
            uids = "";
        Log.d("VKM", "uids after users from db: " + uids);
        return uids;
    }

    public synchronized VKUser getUser(int uid) {
        VKUser user = null;
        Cursor cursor = db.query("users", u_jsonColumn, "uid =" + uid + " and account = " + account, null, null, null,
                null, null);
        Gson gson = new Gson();
        if (cursor.moveToNext()) {
            user = gson.fromJson(cursor.getString(0), VKUser.class);
        }
        cursor.close();
        return user;
    }

    /**
     * New rows start as non-friends with hints 0; the update rewrites only the JSON, so a stored
     * friend flag and hint survive.
     */
    public synchronized void upsertUsers(HashMap<Integer, VKUser> users) {
        Gson gson = new Gson();
        for (Map.Entry<Integer, VKUser> user : users.entrySet()) {
            String json = gson.toJson(user.getValue());
            try {
                db.execSQL("insert into users values (" + String.valueOf(user.getKey()) + ", 0, 0, " + account + ",?);",
                        new Object[]{json});
            } catch (SQLException error) {
                db.execSQL("update users set u_json = ? where uid = " + String.valueOf(user.getKey()) +
                        " and account = " + account + ";", new Object[]{json});
            }
        }
    }

    /**
     * Rewrites one cached message's JSON with read_state set to read; nothing happens if it is not
     * cached.
     */
    private synchronized void markAsRead(int message_id) {
        Gson gson = new Gson();
        Cursor cursor = db.query("messages", m_jsonColumn, "mid=" + message_id + " and account = " + account, null, null,
                null, null, null);
        if (cursor.moveToNext()) {
            VKMessage message = gson.fromJson(cursor.getString(0), VKMessage.class);
            message.read_state = VKMessage.READ_STATE_READ;
            db = dbOpenHelper.getWritableDatabase();
            db.execSQL("update messages set m_json = ? where mid = " +
                    message.mid + " and account = " + account + ";", new Object[]{gson.toJson(message)});
        }
        cursor.close();
    }

    /**
     * Unlike the other methods this ignores account and empties all four tables for every account.
     */
    public synchronized void deleteAll() {
        db.execSQL("delete from users");
        db.execSQL("delete from messages");
        db.execSQL("delete from dialogs");
        db.execSQL("delete from localcontacts");
    }

    public synchronized int getLastMessageId() {
        Cursor cur = db.rawQuery("select max(mid) from messages where account = " + account, null);
        cur.moveToNext();
        int max = cur.getInt(0);
        cur.close();
        return max;
    }

    @Override
    public void onUpdate(ArrayList<UpdateEvent> events) {
        // New messages are batched into one upsertMessages call; each is also wrapped as a dialog
        // whose users are filled before the dialogs are stored without a Context. Other event
        // codes are ignored.
        ArrayList<VKMessage> messages = new ArrayList<VKMessage>();
        ArrayList<VKDialog> dialogs = new ArrayList<VKDialog>();
        for (UpdateEvent event : events) {
            switch (event.code) {
                case UpdateEvent.TYPE_RESET_FLAGS:
                    // Only the lowest bit of the reset mask is acted on.
                    if ((event.mask & 1) == 1)
                        markAsRead(event.message_id);
                    break;
                case UpdateEvent.TYPE_NEW_MESSAGE:
                    messages.add(event.message);
                    dialogs.add(new VKDialog(event.message));
                    break;
            }
        }
        if (messages.size() > 0) {
            upsertMessages(messages, 0, 0);
            MessageService.fillDialogUsers(dialogs);
            upsertDialogs(null, dialogs);
        }
    }

    @Override
    public void onUpdateFriendsList() {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        db.close();
    }

    /**
     * Friends are users stored with is_friend=1; each hint comes from the hints column and online
     * is reset. The SQL orders by hints, but Helper.sortFriends sets the final order.
     */
    public ArrayList<VKUser> getFriends() {
        ArrayList<VKUser> result = new ArrayList<VKUser>();
        Gson gson = new Gson();
        Cursor cursor = db.query("users", u_jsonColumn_hints, "is_friend=1 and account = " + account, null, null,
                null, "hints desc", null);
        while (cursor.moveToNext()) {
            VKUser user = gson.fromJson(cursor.getString(0), VKUser.class);
            user.hint = cursor.getInt(1);
            user.online = 0;
            result.add(user);
        }
        cursor.close();
        Helper.sortFriends(result);
        return result;
    }

    /**
     * Unlike upsertUsers, the update path also sets is_friend and hints, so a user cached earlier
     * becomes a friend here. Not synchronized.
     */
    public void upsertFriends(ArrayList<VKUser> friendsList) {
        Gson gson = new Gson();
        for (VKUser user : friendsList) {
            String json = gson.toJson(user);
            try {
                db.execSQL("insert into users values (" + user.uid + ", 1, " + user.hint + ", " + account + ",?);",
                        new Object[]{json});
            } catch (SQLException error) {
                db.execSQL("update users set u_json = ?, is_friend=1, hints = " + user.hint +
                        " where uid = " + user.uid + " and account = " + account + ";", new Object[]{json});
            }
        }
    }

    /**
     * Clears the friend flag and hint, then detaches local contacts linked to this uid: name and
     * photo are cleared, uid set to 0, and each is saved again through upsertLocalContacts.
     */
    public void markUserNotFriend(int uid) {
        Log.d("VKM", "Delete friend: " + uid);
        db.execSQL("update users set is_friend=0, hints=0 where uid = " + uid + " and account = " + account + ";");
        ArrayList<VKUser> localContact = new ArrayList<VKUser>();
        Cursor cursor = db.query("localcontacts", u_jsonColumn, " account = " + account + " and uid = " + uid
                , null, null, null, null, null);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            LocalContact contact = gson.fromJson(cursor.getString(0), LocalContact.class);
            contact.first_name = null;
            contact.last_name = null;
            contact.photo_medium_rec = null;
            contact.uid = 0;
            localContact.add(contact);
        }
        cursor.close();
        upsertLocalContacts(localContact);
    }

    public void deleteFriends(ArrayList<VKUser> friendsList) {
        for (VKUser user : friendsList)
            markUserNotFriend(user.uid);
    }
}
