/*
 * Stand-in for the messaging API's server (the real service can't be had here): a small HTTP
 * server on loopback that answers every call the app makes, computed from the in-memory Store and
 * the request, with signed calls checked against the token's secret. It also serves the long-poll
 * update stream, photo uploads, placeholder images (user photos, captchas, the static map) and a
 * sign-up's confirmation code in its log, standing in for the SMS. The map services (MapsService)
 * answer on the same port.
 *
 * Start alone: java -cp <classes and gson> standin.ApiServer <port>
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {

    /** An API error: {"error":{"error_code":code,"error_msg":text}}. */
    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    static class Session {
        final int uid;
        final String secret;

        Session(int uid, String secret) {
            this.uid = uid;
            this.secret = secret;
        }
    }

    static class Signup {
        String sid, code, firstName, lastName;
        long created;
    }

    private static final long REPEAT_SIGNUP_MS = 60000;

    private static final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9 ()-]{9,17}");
    private static final Pattern HISTORY_SCRIPT = Pattern.compile("API\\.messages\\.getHistory\\(\\{\"(chat_id|uid)\":(\\d+)");

    private final int port;
    private HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService presence = Executors.newSingleThreadScheduledExecutor();
    /** How long a user who neither polls nor calls account.setOnline stays on line, in ms. */
    private final long lapseMs = Long.getLong("standin.lapse", 60000);
    final Store store;
    private final MapsService maps = new MapsService();
    private final List<String> mapRequests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Integer> pollKeys = new HashMap<String, Integer>();
    private final Map<String, Signup> signups = new HashMap<String, Signup>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.parseInt(args[0]));
        System.out.println("API stand-in listening on " + server.store.base);
    }

    public static ApiServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new ApiServer(port);
    }

    private ApiServer(int port) throws IOException {
        this.port = port;
        store = Store.load("http://127.0.0.1:" + port);
        presence.scheduleWithFixedDelay(this::lapse, 200, 200, TimeUnit.MILLISECONDS);
        listen();
    }

    /** Takes requests again after an outage, with the state it had. */
    public void listen() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** An outage: no more requests are taken until listen. */
    public void pause() {
        http.stop(0);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        presence.shutdownNow();
    }

    /** What the server logged: sign-up codes (its SMS), captcha texts, registered devices. */
    public List<String> log() {
        return new ArrayList<String>(log);
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[api stand-in] " + line);
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/oauth/token"))
                json(exchange, oauth(query));
            else if (path.startsWith("/method/"))
                json(exchange, method(path.substring("/method/".length()), query, exchange));
            else if (path.equals("/im"))
                json(exchange, longPoll(query));
            else if (path.startsWith("/upload/"))
                json(exchange, upload(path, exchange));
            else if (path.startsWith("/photo/upload/"))
                uploaded(exchange, path.substring("/photo/upload/".length()));
            else if (path.startsWith("/photo/") || path.startsWith("/maps/"))
                send(exchange, 200, "image/png", png(new Color(path.hashCode() | 0xFF404040), null));
            else if (path.startsWith("/captcha/"))
                captchaImage(exchange, path.substring("/captcha/".length()).replace(".png", ""));
            else if (path.equals("/geocode") || path.equals("/tjamstyles.gz") || path.equals("/jamsvec"))
                mapService(exchange, path, query);
            else if (path.startsWith("/files/"))
                send(exchange, 200, "application/octet-stream", path.getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void mapService(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        mapRequests.add(path + "?" + exchange.getRequestURI().getRawQuery());
        byte[] answer = maps.answer(path, query);
        if (answer == null)
            send(exchange, 404, "text/plain", "nothing here".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, path.equals("/tjamstyles.gz") ? "application/x-gzip" : "text/xml", answer);
    }

    /** The map service requests taken so far. */
    public List<String> mapRequests() {
        return new ArrayList<String>(mapRequests);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (raw == null)
            return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private void json(HttpExchange exchange, JsonElement body) throws IOException {
        int status = body.isJsonObject() && body.getAsJsonObject().has("error")
                && body.getAsJsonObject().get("error").isJsonPrimitive() ? 401 : 200;
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject error(int code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_msg", text);
        JsonObject o = new JsonObject();
        o.add("error", error);
        return o;
    }

    private static JsonObject response(JsonElement value) {
        JsonObject o = new JsonObject();
        o.add("response", value);
        return o;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length)
            s.append(Integer.toHexString(random.nextInt(16)));
        return s.toString();
    }

    // ---- login and sign-up

    private JsonObject oauth(Map<String, String> q) {
        synchronized (store) {
            Store.User user = q.get("username") == null ? null : store.byPhone(q.get("username"));
            if (user == null)
                return oauthError("invalid_client", "Username or password is incorrect");
            if (user.failedLogins >= 3) {
                String sid = q.get("captcha_sid");
                String key = sid == null ? null : captchas.remove(sid);
                if (key == null || !key.equalsIgnoreCase(q.get("captcha_key")))
                    return needCaptcha(user);
            }
            if (!user.password.equals(q.get("password"))) {
                user.failedLogins++;
                return user.failedLogins >= 3 ? needCaptcha(user)
                        : oauthError("invalid_client", "Username or password is incorrect");
            }
            user.failedLogins = 0;
            String token = randomHex(32);
            String secret = randomHex(16);
            sessions.put(token, new Session(user.uid, secret));
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            o.addProperty("expires_in", 0);
            o.addProperty("user_id", user.uid);
            o.addProperty("secret", secret);
            return o;
        }
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    private JsonObject needCaptcha(Store.User user) {
        String sid = String.valueOf(100000 + random.nextInt(900000));
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 5; i++)
            key.append("abdefhkmnpqrstuvxyz".charAt(random.nextInt(19)));
        captchas.put(sid, key.toString());
        log("captcha " + sid + " for " + user.phone + ": " + key);
        JsonObject o = new JsonObject();
        o.addProperty("error", "need_captcha");
        o.addProperty("captcha_sid", sid);
        o.addProperty("captcha_img", store.base + "/captcha/" + sid + ".png");
        return o;
    }

    private JsonElement auth(String method, Map<String, String> q) throws ApiError {
        String phone = Store.digits(q.get("phone"));
        switch (method) {
            case "auth.checkPhone":
                checkFreePhone(q.get("phone"));
                return new JsonPrimitive(1);
            case "auth.signup": {
                checkFreePhone(q.get("phone"));
                if (blank(q.get("first_name")) || blank(q.get("last_name")))
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: name");
                Signup old = signups.get(phone);
                if (old != null && System.currentTimeMillis() - old.created < REPEAT_SIGNUP_MS)
                    throw new ApiError(1112, "Processing. Try later");
                Signup s = new Signup();
                s.sid = randomHex(20);
                s.code = String.valueOf(100000 + random.nextInt(900000));
                s.firstName = q.get("first_name");
                s.lastName = q.get("last_name");
                s.created = System.currentTimeMillis();
                signups.put(phone, s);
                log("SMS to " + phone + ": confirmation code " + s.code);
                JsonObject o = new JsonObject();
                o.addProperty("sid", s.sid);
                return o;
            }
            case "auth.confirm": {
                Signup s = signups.get(phone);
                if (s == null || !s.code.equals(q.get("code")))
                    throw new ApiError(1110, "Incorrect code");
                if (q.get("password") == null || q.get("password").length() < 6)
                    throw new ApiError(1111, "Invalid password");
                Store.User u = new Store.User();
                u.uid = Collections.max(store.users.keySet()) + 1;
                u.firstName = s.firstName;
                u.lastName = s.lastName;
                u.phone = phone;
                u.password = q.get("password");
                u.photo = store.base + "/photo/user" + u.uid + ".png";
                u.lastSeen = System.currentTimeMillis();
                store.users.put(u.uid, u);
                signups.remove(phone);
                log("account " + u.uid + " created for " + phone);
                JsonObject o = new JsonObject();
                o.addProperty("success", 1);
                o.addProperty("uid", u.uid);
                return o;
            }
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private void checkFreePhone(String phone) throws ApiError {
        if (phone == null || !PHONE.matcher(phone.trim()).matches() || Store.digits(phone).length() != 11)
            throw new ApiError(1000, "Invalid phone number");
        if (store.byPhone(phone) != null)
            throw new ApiError(1004, "This phone number is used by another user");
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---- signed methods

    private JsonElement method(String name, Map<String, String> q, HttpExchange exchange) {
        synchronized (store) {
            try {
                if (name.startsWith("auth."))
                    return response(auth(name, q));
                Session session = sessions.get(q.get("access_token"));
                if (session == null)
                    throw new ApiError(5, "User authorization failed: invalid access_token");
                String target = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
                int sig = target.lastIndexOf("&sig=");
                if (sig < 0 || !md5(target.substring(0, sig) + session.secret).equals(target.substring(sig + 5)))
                    throw new ApiError(4, "Incorrect signature");
                return response(call(name, q, session.uid));
            } catch (ApiError e) {
                return error(e.code, e.getMessage());
            }
        }
    }

    private JsonElement call(String name, Map<String, String> q, int me) throws ApiError {
        switch (name) {
            case "messages.getDialogs":
                return page(store.dialogs(me), q, me, 20);
            case "messages.getHistory": {
                int chatId = num(q, "chat_id");
                if (chatId != 0)
                    member(chatId, me);
                return page(store.history(me, num(q, "uid"), chatId), q, me, 20);
            }
            case "messages.getById":
                return getById(q, me);
            case "messages.send":
                return new JsonPrimitive(send(q, me));
            case "messages.delete":
                for (Store.Msg m : messages(q.get("mids"), me)) {
                    m.deleted = true;
                    for (int p : store.participants(m))
                        store.push(p, 0, m.mid);
                }
                return new JsonPrimitive(1);
            case "messages.markAsRead":
                for (Store.Msg m : messages(q.get("mids"), me)) {
                    if (m.from == me || m.readState == 1)
                        continue;
                    m.readState = 1;
                    for (int p : store.participants(m))
                        store.push(p, 3, m.mid, 1, m.chatId != 0 ? 0 : Store.peer(m, p));
                }
                return new JsonPrimitive(1);
            case "messages.editChat": {
                Store.Chat chat = member(num(q, "chat_id"), me);
                if (blank(q.get("title")))
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: title");
                chat.title = q.get("title");
                chatChanged(chat, 0);
                return new JsonPrimitive(1);
            }
            case "messages.getChatUsers": {
                JsonArray users = new JsonArray();
                for (int uid : member(num(q, "chat_id"), me).members)
                    users.add(store.userJson(store.users.get(uid), q.get("fields")));
                return users;
            }
            case "messages.addChatUser": {
                Store.Chat chat = member(num(q, "chat_id"), me);
                int uid = num(q, "uid");
                if (!store.users.get(me).friends.containsKey(uid))
                    throw new ApiError(15, "Access denied: only friends can be added");
                if (chat.members.contains(uid))
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: uid");
                chat.members.add(uid);
                chatChanged(chat, 0);
                return new JsonPrimitive(1);
            }
            case "messages.removeChatUser": {
                Store.Chat chat = member(num(q, "chat_id"), me);
                int uid = num(q, "uid");
                if (uid != me && chat.adminId != me)
                    throw new ApiError(15, "Access denied: only the admin removes members");
                if (!chat.members.contains(uid))
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: uid");
                chat.members.remove(Integer.valueOf(uid));
                chatChanged(chat, uid);
                return new JsonPrimitive(1);
            }
            case "messages.get": {
                List<Store.Msg> incoming = new ArrayList<Store.Msg>();
                for (int i = store.messages.size() - 1; i >= 0; i--) {
                    Store.Msg m = store.messages.get(i);
                    if (store.visibleTo(m, me) && m.from != me && ((num(q, "filters") & 1) == 0 || m.readState == 0))
                        incoming.add(m);
                }
                return page(incoming, q, me, 20);
            }
            case "messages.getLastActivity": {
                Store.User user = user(num(q, "uid"));
                JsonObject o = new JsonObject();
                o.addProperty("online", store.isOnline(user) ? 1 : 0);
                o.addProperty("time", user.lastSeen / 1000);
                return o;
            }
            case "messages.setActivity":
                if (num(q, "chat_id") != 0) {
                    for (int p : member(num(q, "chat_id"), me).members)
                        if (p != me)
                            store.push(p, 62, me, num(q, "chat_id"));
                } else {
                    store.push(user(num(q, "uid")).uid, 61, me, 1);
                }
                return new JsonPrimitive(1);
            case "messages.searchDialogs": {
                String text = q.get("q").toLowerCase(Locale.ROOT);
                JsonArray found = new JsonArray();
                for (Store.Chat chat : store.chats.values()) {
                    if (chat.members.contains(me) && chat.title.toLowerCase(Locale.ROOT).contains(text)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("type", "chat");
                        o.addProperty("chat_id", chat.chatId);
                        o.addProperty("title", chat.title);
                        found.add(o);
                    }
                }
                for (int uid : store.users.get(me).friends.keySet()) {
                    Store.User u = store.users.get(uid);
                    if ((u.firstName + " " + u.lastName).toLowerCase(Locale.ROOT).contains(text)) {
                        JsonObject o = store.userJson(u, null);
                        o.addProperty("type", "profile");
                        found.add(o);
                    }
                }
                return found;
            }
            case "messages.search": {
                String text = q.get("q").toLowerCase(Locale.ROOT);
                List<Store.Msg> found = new ArrayList<Store.Msg>();
                for (int i = store.messages.size() - 1; i >= 0; i--) {
                    Store.Msg m = store.messages.get(i);
                    if (store.visibleTo(m, me) && m.body.toLowerCase(Locale.ROOT).contains(text))
                        found.add(m);
                }
                return page(found, q, me, 20);
            }
            case "messages.getLongPollServer": {
                String key = randomHex(24);
                pollKeys.put(key, me);
                JsonObject o = new JsonObject();
                o.addProperty("key", key);
                o.addProperty("server", store.base.substring("http://".length()) + "/im");
                o.addProperty("ts", store.lastTs);
                return o;
            }
            case "users.get": {
                JsonArray users = new JsonArray();
                for (String uid : q.get("uids").split(","))
                    if (uid.trim().matches("\\d+") && store.users.containsKey(Integer.parseInt(uid.trim())))
                        users.add(store.userJson(store.users.get(Integer.parseInt(uid.trim())), q.get("fields")));
                return users;
            }
            case "users.search": {
                String text = q.get("q").toLowerCase(Locale.ROOT);
                List<Store.User> found = new ArrayList<Store.User>();
                for (Store.User u : store.users.values())
                    if (u.uid != me && ((u.firstName + " " + u.lastName).toLowerCase(Locale.ROOT).contains(text)
                            || (u.lastName + " " + u.firstName).toLowerCase(Locale.ROOT).contains(text)))
                        found.add(u);
                JsonArray result = new JsonArray();
                result.add(found.size());
                for (Store.User u : slice(found, q, 20))
                    result.add(store.userJson(u, q.get("fields")));
                return result;
            }
            case "video.get": {
                JsonArray result = new JsonArray();
                result.add(0);
                for (String id : q.get("videos").split(",")) {
                    String[] parts = id.split("_");
                    JsonObject video = parts.length == 2 ? store.videos.get(Integer.parseInt(parts[1])) : null;
                    if (video != null && video.get("owner_id").getAsString().equals(parts[0]))
                        result.add(video);
                }
                result.set(0, new JsonPrimitive(result.size() - 1));
                return result;
            }
            case "friends.get":
                return friends(q, me);
            case "friends.getByPhones": {
                JsonArray result = new JsonArray();
                for (String phone : q.get("phones").split(",")) {
                    Store.User u = store.byPhone(phone);
                    if (u != null && u.uid != me) {
                        JsonObject o = store.userJson(u, q.get("fields"));
                        o.addProperty("phone", phone);
                        result.add(o);
                    }
                }
                return result;
            }
            case "friends.add": {
                int uid = user(num(q, "uid")).uid;
                if (uid == me || store.users.get(me).friends.containsKey(uid))
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: uid");
                if (store.requests.remove(uid + ">" + me)) {
                    store.befriend(me, uid);
                    return new JsonPrimitive(2);
                }
                store.requests.add(me + ">" + uid);
                return new JsonPrimitive(1);
            }
            case "friends.delete": {
                int uid = user(num(q, "uid")).uid;
                if (store.users.get(me).friends.containsKey(uid))
                    store.unfriend(me, uid);
                else if (!store.requests.remove(uid + ">" + me) && !store.requests.remove(me + ">" + uid))
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: uid");
                return new JsonPrimitive(1);
            }
            case "account.setOnline":
                seen(me);
                return new JsonPrimitive(1);
            case "account.registerDevice":
                store.users.get(me).deviceToken = q.get("token");
                log("device registered for " + me + ": " + q.get("token"));
                return new JsonPrimitive(1);
            case "photos.getMessagesUploadServer":
            case "photos.getProfileUploadServer": {
                JsonObject o = new JsonObject();
                o.addProperty("upload_url", store.base + "/upload/" + (name.contains("Messages") ? "messages/" : "profile/") + me);
                return o;
            }
            case "photos.saveMessagesPhoto": {
                String id = uploaded(q, "messages", me);
                JsonObject photo = store.addPhoto(store.nextPid++, me, store.base + "/photo/upload/" + id);
                photo.addProperty("id", "photo" + me + "_" + photo.get("pid").getAsInt());
                JsonArray result = new JsonArray();
                result.add(photo);
                return result;
            }
            case "photos.saveProfilePhoto": {
                String id = uploaded(q, "profile", me);
                store.users.get(me).photo = store.base + "/photo/upload/" + id;
                JsonObject o = new JsonObject();
                o.addProperty("photo_hash", q.get("hash"));
                o.addProperty("photo_src", store.users.get(me).photo);
                return o;
            }
            case "execute":
                return execute(q.get("code"), me);
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private static int num(Map<String, String> q, String name) {
        String value = q.get(name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    private Store.User user(int uid) throws ApiError {
        Store.User user = store.users.get(uid);
        if (user == null)
            throw new ApiError(113, "Invalid user id");
        return user;
    }

    private Store.Chat member(int chatId, int me) throws ApiError {
        Store.Chat chat = store.chats.get(chatId);
        if (chat == null || !chat.members.contains(me))
            throw new ApiError(15, "Access denied: not a member of the chat");
        return chat;
    }

    private void chatChanged(Store.Chat chat, int removed) {
        for (int p : chat.members)
            store.push(p, 51, chat.chatId, 0);
        if (removed != 0)
            store.push(removed, 51, chat.chatId, 0);
    }

    private static <T> List<T> slice(List<T> all, Map<String, String> q, int defaultCount) {
        int offset = Math.min(num(q, "offset"), all.size());
        int count = q.containsKey("count") ? num(q, "count") : defaultCount;
        return all.subList(offset, Math.min(all.size(), offset + count));
    }

    /** [total, message…] for the asked offset and count. */
    private JsonArray page(List<Store.Msg> all, Map<String, String> q, int me, int defaultCount) {
        JsonArray result = new JsonArray();
        result.add(all.size());
        for (Store.Msg m : slice(all, q, defaultCount))
            result.add(store.messageJson(m, me));
        return result;
    }

    private List<Store.Msg> messages(String mids, int me) {
        List<Store.Msg> result = new ArrayList<Store.Msg>();
        for (String mid : (mids == null ? "" : mids).split(",")) {
            Store.Msg m = mid.trim().matches("\\d+") ? store.message(Integer.parseInt(mid.trim())) : null;
            if (m != null && store.visibleTo(m, me))
                result.add(m);
        }
        return result;
    }

    private JsonElement getById(Map<String, String> q, int me) throws ApiError {
        List<Store.Msg> found = messages(q.containsKey("mid") ? q.get("mid") : q.get("mids"), me);
        if (q.containsKey("mid") && found.isEmpty())
            throw new ApiError(100, "One of the parameters specified was missing or invalid: mid");
        JsonArray result = new JsonArray();
        result.add(found.size());
        for (Store.Msg m : found)
            result.add(store.messageJson(m, me));
        return result;
    }

    private int send(Map<String, String> q, int me) throws ApiError {
        Store.Msg m = new Store.Msg();
        m.from = me;
        if (num(q, "uid") != 0)
            m.to = user(num(q, "uid")).uid;
        else
            m.chatId = member(num(q, "chat_id"), me).chatId;
        m.body = q.get("message") == null ? "" : q.get("message");
        m.date = System.currentTimeMillis() / 1000;
        if (q.get("attachment") != null) {
            m.attachments = new JsonArray();
            for (String id : q.get("attachment").split(",")) {
                Matcher photo = Pattern.compile("photo(\\d+)_(\\d+)").matcher(id.trim());
                JsonObject p = photo.matches() ? store.photos.get(Integer.parseInt(photo.group(2))) : null;
                if (p == null || !p.get("owner_id").getAsString().equals(photo.group(1)))
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: attachment");
                JsonObject a = new JsonObject();
                a.addProperty("type", "photo");
                a.add("photo", p);
                m.attachments.add(a);
            }
        }
        if (q.get("forward_messages") != null) {
            List<Store.Msg> fwd = messages(q.get("forward_messages"), me);
            m.fwd = new int[fwd.size()];
            for (int i = 0; i < fwd.size(); i++)
                m.fwd[i] = fwd.get(i).mid;
        }
        if (q.get("lat") != null && q.get("long") != null)
            m.geo = Double.parseDouble(q.get("lat")) + " " + Double.parseDouble(q.get("long"));
        if (m.body.isEmpty() && m.attachments == null && m.fwd == null && m.geo == null)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        m.mid = store.messages.isEmpty() ? 1 : store.messages.get(store.messages.size() - 1).mid + 1;
        store.messages.add(m);
        for (int p : store.participants(m))
            store.push(p, 4, m.mid, 1 | (p == me ? 2 : 0), m.chatId != 0 ? 2000000000 + m.chatId : Store.peer(m, p),
                    m.date, m.chatId != 0 ? store.chats.get(m.chatId).title : " ... ", m.body);
        return m.mid;
    }

    private JsonArray friends(Map<String, String> q, int me) throws ApiError {
        final Store.User owner = user(num(q, "uid") != 0 ? num(q, "uid") : me);
        List<Store.User> list = new ArrayList<Store.User>();
        for (int uid : owner.friends.keySet())
            list.add(store.users.get(uid));
        if ("hints".equals(q.get("order")))
            list.sort((a, b) -> owner.friends.get(b.uid) - owner.friends.get(a.uid));
        JsonArray result = new JsonArray();
        for (Store.User u : slice(list, q, list.size()))
            result.add(store.userJson(u, q.get("fields")));
        return result;
    }

    /** Runs the three scripts the app sends, matched as templates. */
    private JsonElement execute(String code, int me) throws ApiError {
        if (code.contains("API.friends.getRequests")) {
            JsonArray users = new JsonArray();
            for (Store.User u : store.requestsTo(me))
                users.add(store.userJson(u, "photo_medium_rec,photo_big"));
            return users;
        }
        if (code.contains("API.friends.getSuggestions")) {
            JsonArray users = new JsonArray();
            for (Store.User u : store.suggestions(me))
                users.add(store.userJson(u, "photo_medium_rec,photo_big"));
            return users;
        }
        Matcher history = HISTORY_SCRIPT.matcher(code);
        if (history.find() && code.contains("API.messages.getById")) {
            int id = Integer.parseInt(history.group(2));
            List<Store.Msg> messages = history.group(1).equals("chat_id") ? store.history(me, 0, member(id, me).chatId)
                    : store.history(me, id, 0);
            JsonArray result = new JsonArray();
            result.add(messages.isEmpty() ? 0 : 1);
            if (!messages.isEmpty())
                result.add(store.messageJson(messages.get(0), me));
            return result;
        }
        // Any script that matches none of the three shapes above fails here with error 12, whereas
        // the real service's execute method runs whatever script it is sent.
        throw new ApiError(12, "Unable to compile code");
    }

    // ---- presence and the update stream

    /** uid is active now; one who was off line comes on line. */
    private void seen(int uid) {
        Store.User user = store.users.get(uid);
        user.lastSeen = System.currentTimeMillis();
        if (!store.isOnline(user)) {
            user.online = true;
            store.pushPresence(uid, true);
        }
    }

    /** Users who have not been active for lapseMs and are not polling go off line. */
    private void lapse() {
        synchronized (store) {
            for (Store.User user : store.users.values()) {
                if (user.online && user.polls == 0 && System.currentTimeMillis() - user.lastSeen > lapseMs) {
                    user.online = false;
                    store.pushPresence(user.uid, false);
                }
            }
        }
    }

    private JsonElement longPoll(Map<String, String> q) throws InterruptedException {
        Integer uid;
        synchronized (store) {
            uid = pollKeys.get(q.get("key"));
            if (uid == null) {
                JsonObject failed = new JsonObject();
                failed.addProperty("failed", 2);
                return failed;
            }
            seen(uid);
            store.users.get(uid).polls++;
        }
        try {
            return store.eventsAfter(uid, Long.parseLong(q.get("ts")), Math.min(num(q, "wait"), 25) * 1000L);
        } finally {
            synchronized (store) {
                store.users.get(uid).polls--;
                seen(uid);
            }
        }
    }

    // ---- uploads and images

    private JsonObject upload(String path, HttpExchange exchange) throws IOException {
        String[] parts = path.split("/");
        byte[] file = multipartFile(exchange.getRequestHeaders().getFirst("Content-Type"),
                readAll(exchange.getRequestBody()), "file1");
        synchronized (store) {
            String id = randomHex(16);
            uploads.put(id, file);
            JsonObject o = new JsonObject();
            o.addProperty("server", 1);
            o.addProperty("photo", id);
            o.addProperty("hash", md5(id + parts[2] + parts[3]));
            return o;
        }
    }

    /** The id of an upload that the call's server, photo and hash name, for this kind and user. */
    private String uploaded(Map<String, String> q, String kind, int me) throws ApiError {
        String id = q.get("photo");
        if (id == null || !uploads.containsKey(id) || !md5(id + kind + me).equals(q.get("hash")))
            throw new ApiError(100, "One of the parameters specified was missing or invalid: photo");
        return id;
    }

    private void uploaded(HttpExchange exchange, String id) throws IOException {
        byte[] bytes;
        synchronized (store) {
            bytes = uploads.get(id);
        }
        if (bytes == null)
            send(exchange, 404, "text/plain", new byte[0]);
        else
            send(exchange, 200, "image/jpeg", bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The bytes of the named part of a multipart/form-data body. */
    static byte[] multipartFile(String contentType, byte[] body, String name) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"" + name + "\"");
        if (part < 0)
            throw new IOException("no part " + name);
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        return file;
    }

    private void captchaImage(HttpExchange exchange, String sid) throws IOException {
        String key;
        synchronized (store) {
            key = captchas.get(sid);
        }
        send(exchange, key == null ? 404 : 200, "image/png", png(new Color(0xFFF4E3B2), key));
    }

    /** A plain placeholder: one colour, with the text drawn on it when there is one. */
    private static byte[] png(Color color, String text) throws IOException {
        BufferedImage image = new BufferedImage(text == null ? 64 : 130, text == null ? 64 : 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (text != null) {
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
            g.drawString(text, 14, 34);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
