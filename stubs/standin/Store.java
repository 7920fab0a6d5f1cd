/*
 * Stand-in for the messaging API's server state (the real service can't be had here): users,
 * friendships, requests, group chats, messages, photos and videos, loaded from data.json and kept
 * in memory, with each user's update stream. ApiServer answers the API's calls from it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {

    static class User {
        int uid;
        String firstName, lastName, phone, password;
        int sex;
        boolean alwaysOnline;
        long lastSeen;
        boolean online;
        int polls;
        String photo;
        String deviceToken;
        int failedLogins;
        final Map<Integer, Integer> friends = new LinkedHashMap<Integer, Integer>();
    }

    static class Chat {
        int chatId;
        String title;
        int adminId;
        final List<Integer> members = new ArrayList<Integer>();
    }

    static class Msg {
        int mid;
        int from;
        int to;
        int chatId;
        long date;
        String body;
        int readState;
        JsonArray attachments;
        int[] fwd;
        String geo;
        boolean deleted;
    }

    static class Event {
        final long ts;
        final JsonArray update;

        Event(long ts, JsonArray update) {
            this.ts = ts;
            this.update = update;
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Set<String> requests = new HashSet<String>();
    final Map<Integer, Chat> chats = new LinkedHashMap<Integer, Chat>();
    final List<Msg> messages = new ArrayList<Msg>();
    final Map<Integer, JsonObject> videos = new HashMap<Integer, JsonObject>();
    final Map<Integer, JsonObject> photos = new HashMap<Integer, JsonObject>();
    final Map<Integer, List<Event>> events = new HashMap<Integer, List<Event>>();
    long lastTs = 1;
    int nextPid = 1000;

    /** The server's own http base, which every URL it hands out starts with. */
    final String base;

    Store(String base, Reader data) {
        this.base = base;
        JsonObject root = JsonParser.parseReader(data).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.uid = o.get("uid").getAsInt();
            u.firstName = o.get("first_name").getAsString();
            u.lastName = o.get("last_name").getAsString();
            u.sex = o.get("sex").getAsInt();
            u.phone = o.get("phone").getAsString();
            u.password = o.get("password").getAsString();
            u.alwaysOnline = o.has("online") && o.get("online").getAsInt() == 1;
            u.photo = base + "/photo/user" + u.uid + ".png";
            u.lastSeen = System.currentTimeMillis() - 2 * 3600 * 1000L;
            users.put(u.uid, u);
        }
        for (JsonElement e : root.getAsJsonArray("friends")) {
            JsonArray pair = e.getAsJsonArray();
            befriend(pair.get(0).getAsInt(), pair.get(1).getAsInt());
            users.get(pair.get(0).getAsInt()).friends.put(pair.get(1).getAsInt(), pair.get(2).getAsInt());
        }
        for (JsonElement e : root.getAsJsonArray("requests"))
            requests.add(e.getAsJsonArray().get(0).getAsInt() + ">" + e.getAsJsonArray().get(1).getAsInt());
        for (JsonElement e : root.getAsJsonArray("chats")) {
            JsonObject o = e.getAsJsonObject();
            Chat c = new Chat();
            c.chatId = o.get("chat_id").getAsInt();
            c.title = o.get("title").getAsString();
            c.adminId = o.get("admin_id").getAsInt();
            for (JsonElement m : o.getAsJsonArray("members"))
                c.members.add(m.getAsInt());
            chats.put(c.chatId, c);
        }
        for (JsonElement e : root.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.addProperty("image_big", base + "/photo/video" + v.get("vid").getAsInt() + ".png");
            JsonObject files = v.getAsJsonObject("files");
            for (String name : new ArrayList<String>(files.keySet()))
                files.addProperty(name, base + files.get(name).getAsString());
            videos.put(v.get("vid").getAsInt(), v);
        }
        for (JsonElement e : root.getAsJsonArray("photos")) {
            JsonObject o = e.getAsJsonObject();
            addPhoto(o.get("pid").getAsInt(), o.get("owner_id").getAsInt(), base + "/photo/p" + o.get("pid").getAsInt() + ".png");
        }
        JsonArray list = root.getAsJsonArray("messages");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < list.size(); i++) {
            JsonObject o = list.get(i).getAsJsonObject();
            Msg m = new Msg();
            m.mid = i + 1;
            m.from = o.get("from").getAsInt();
            m.to = o.has("to") ? o.get("to").getAsInt() : 0;
            m.chatId = o.has("chat_id") ? o.get("chat_id").getAsInt() : 0;
            m.date = now - (list.size() - i) * 600L;
            m.body = o.get("body").getAsString();
            m.readState = o.get("read").getAsInt();
            if (o.has("geo"))
                m.geo = o.get("geo").getAsString();
            if (o.has("fwd")) {
                JsonArray fwd = o.getAsJsonArray("fwd");
                m.fwd = new int[fwd.size()];
                for (int j = 0; j < fwd.size(); j++)
                    m.fwd[j] = fwd.get(j).getAsInt();
            }
            if (o.has("attachments"))
                m.attachments = expandAttachments(o.getAsJsonArray("attachments"));
            messages.add(m);
        }
    }

    static Store load(String base) {
        return new Store(base, new InputStreamReader(Store.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8));
    }

    private JsonArray expandAttachments(JsonArray given) {
        JsonArray result = new JsonArray();
        for (JsonElement e : given) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            String type = a.get("type").getAsString();
            if (type.equals("photo"))
                a.add("photo", photos.get(a.get("photo").getAsInt()));
            else if (type.equals("video"))
                a.add("video", videos.get(a.get("video").getAsInt()));
            else if (a.get(type).getAsJsonObject().has("url"))
                a.get(type).getAsJsonObject().addProperty("url", base + a.get(type).getAsJsonObject().get("url").getAsString());
            result.add(a);
        }
        return result;
    }

    JsonObject addPhoto(int pid, int owner, String src) {
        JsonObject p = new JsonObject();
        p.addProperty("pid", pid);
        p.addProperty("owner_id", owner);
        p.addProperty("src_small", src);
        p.addProperty("src", src);
        p.addProperty("src_big", src);
        photos.put(pid, p);
        return p;
    }

    // ---- users and friends

    void befriend(int a, int b) {
        users.get(a).friends.put(b, 0);
        users.get(b).friends.put(a, 0);
    }

    void unfriend(int a, int b) {
        users.get(a).friends.remove(b);
        users.get(b).friends.remove(a);
    }

    boolean isOnline(User u) {
        return u.alwaysOnline || u.online;
    }

    User byPhone(String phone) {
        for (User u : users.values())
            if (u.phone.equals(digits(phone)))
                return u;
        return null;
    }

    static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    /** A user as the API shows it: uid and names, and of the asked fields those it knows. */
    JsonObject userJson(User u, String fields) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        for (String field : (fields == null ? "" : fields).split(",")) {
            switch (field.trim()) {
                case "sex": o.addProperty("sex", u.sex); break;
                case "online": o.addProperty("online", isOnline(u) ? 1 : 0); break;
                case "photo_medium_rec": o.addProperty("photo_medium_rec", u.photo); break;
                case "photo_big": o.addProperty("photo_big", u.photo); break;
                default: break;
            }
        }
        return o;
    }

    /** Friends of uid's friends who are neither uid's friends nor uid, most shared friends first. */
    List<User> suggestions(int uid) {
        final Map<Integer, Integer> mutual = new HashMap<Integer, Integer>();
        User me = users.get(uid);
        for (int friend : me.friends.keySet())
            for (int candidate : users.get(friend).friends.keySet())
                if (candidate != uid && !me.friends.containsKey(candidate))
                    mutual.merge(candidate, 1, Integer::sum);
        List<User> result = new ArrayList<User>();
        for (int candidate : mutual.keySet())
            result.add(users.get(candidate));
        result.sort((a, b) -> mutual.get(b.uid) - mutual.get(a.uid));
        return result;
    }

    List<User> requestsTo(int uid) {
        List<User> result = new ArrayList<User>();
        for (String r : requests) {
            String[] pair = r.split(">");
            if (Integer.parseInt(pair[1]) == uid)
                result.add(users.get(Integer.parseInt(pair[0])));
        }
        return result;
    }

    // ---- messages

    boolean visibleTo(Msg m, int uid) {
        if (m.deleted)
            return false;
        if (m.chatId != 0)
            return chats.get(m.chatId).members.contains(uid);
        return m.from == uid || m.to == uid;
    }

    /** The other user of a one-to-one message, seen from uid. */
    static int peer(Msg m, int uid) {
        return m.from == uid ? m.to : m.from;
    }

    /** A key naming the conversation a message belongs to, seen from uid. */
    static String conversation(Msg m, int uid) {
        return m.chatId != 0 ? "c" + m.chatId : "u" + peer(m, uid);
    }

    /** A message as the API shows it to uid. */
    JsonObject messageJson(Msg m, int uid) {
        JsonObject o = new JsonObject();
        o.addProperty("mid", m.mid);
        o.addProperty("uid", m.chatId != 0 ? m.from : peer(m, uid));
        o.addProperty("from_id", m.from);
        o.addProperty("date", m.date);
        o.addProperty("read_state", m.readState);
        o.addProperty("out", m.from == uid ? 1 : 0);
        o.addProperty("body", m.body);
        if (m.chatId != 0) {
            Chat c = chats.get(m.chatId);
            o.addProperty("chat_id", c.chatId);
            o.addProperty("title", c.title);
            o.addProperty("chat_active", chatActive(c, uid));
            o.addProperty("admin_id", c.adminId);
            o.addProperty("users_count", c.members.size());
        }
        if (m.attachments != null && m.attachments.size() > 0)
            o.add("attachments", m.attachments);
        if (m.geo != null) {
            JsonObject geo = new JsonObject();
            geo.addProperty("coordinates", m.geo);
            o.add("geo", geo);
        }
        if (m.fwd != null) {
            JsonArray fwd = new JsonArray();
            for (int mid : m.fwd) {
                Msg f = message(mid);
                if (f == null)
                    continue;
                JsonObject fo = new JsonObject();
                fo.addProperty("uid", f.from);
                fo.addProperty("date", f.date);
                fo.addProperty("body", f.body);
                fwd.add(fo);
            }
            o.add("fwd_messages", fwd);
        }
        return o;
    }

    /** The members other than uid, "id,id". */
    static String chatActive(Chat c, int uid) {
        StringBuilder s = new StringBuilder();
        for (int member : c.members) {
            if (member == uid)
                continue;
            if (s.length() > 0)
                s.append(',');
            s.append(member);
        }
        return s.toString();
    }

    Msg message(int mid) {
        for (Msg m : messages)
            if (m.mid == mid && !m.deleted)
                return m;
        return null;
    }

    /** The conversation's messages that uid sees, newest first. */
    List<Msg> history(int uid, int peer, int chatId) {
        List<Msg> result = new ArrayList<Msg>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (!visibleTo(m, uid))
                continue;
            if (chatId != 0 ? m.chatId == chatId : m.chatId == 0 && peer(m, uid) == peer)
                result.add(m);
        }
        return result;
    }

    /** The last message of each conversation that uid sees, newest first. */
    List<Msg> dialogs(int uid) {
        Map<String, Msg> last = new LinkedHashMap<String, Msg>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (visibleTo(m, uid) && !last.containsKey(conversation(m, uid)))
                last.put(conversation(m, uid), m);
        }
        return new ArrayList<Msg>(last.values());
    }

    /** The users who take part in the message's conversation. */
    List<Integer> participants(Msg m) {
        if (m.chatId != 0)
            return new ArrayList<Integer>(chats.get(m.chatId).members);
        List<Integer> result = new ArrayList<Integer>();
        result.add(m.from);
        if (m.to != m.from)
            result.add(m.to);
        return result;
    }

    // ---- update stream

    synchronized void push(int uid, Object... update) {
        JsonArray a = new JsonArray();
        for (Object o : update) {
            if (o instanceof Number)
                a.add((Number) o);
            else
                a.add(String.valueOf(o));
        }
        List<Event> list = events.get(uid);
        if (list == null) {
            list = new ArrayList<Event>();
            events.put(uid, list);
        }
        list.add(new Event(++lastTs, a));
        notifyAll();
    }

    /** Tells everyone who has uid as a friend or a one-to-one partner that uid went on or off line. */
    void pushPresence(int uid, boolean online) {
        Set<Integer> watchers = new HashSet<Integer>(users.get(uid).friends.keySet());
        for (Msg m : messages)
            if (m.chatId == 0 && (m.from == uid || m.to == uid))
                watchers.add(peer(m, uid));
        watchers.remove(uid);
        for (int watcher : watchers)
            push(watcher, online ? 8 : 9, -uid, 0);
    }

    /** {"ts","updates"}: the events after ts, waiting up to waitMs for one to come. */
    synchronized JsonObject eventsAfter(int uid, long ts, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            JsonArray updates = new JsonArray();
            List<Event> list = events.get(uid);
            if (list != null)
                for (Event e : list)
                    if (e.ts > ts)
                        updates.add(e.update);
            long left = end - System.currentTimeMillis();
            if (updates.size() > 0 || left <= 0) {
                JsonObject result = new JsonObject();
                result.addProperty("ts", lastTs);
                result.add("updates", updates);
                return result;
            }
            wait(left);
        }
    }
}
