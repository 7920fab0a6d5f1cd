package com.callevik.vkmessenger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A second account acting on the API stand-in with its own token, calling the API as the app does:
 * signed GETs, access_token last.
 */
public class Peer {
    public final int uid;
    private final String token;
    private final String secret;

    private Peer(int uid, String token, String secret) {
        this.uid = uid;
        this.token = token;
        this.secret = secret;
    }

    public static Peer login(String phone, String password) throws Exception {
        JsonObject answer = get("/oauth/token?grant_type=password&username=" + phone + "&password=" + password)
                .getAsJsonObject();
        // The answer must hold user_id, access_token and secret; if one is missing, get returns
        // null and this line throws a NullPointerException.
        return new Peer(answer.get("user_id").getAsInt(), answer.get("access_token").getAsString(),
                answer.get("secret").getAsString());
    }

    /** Calls a method with key, value pairs; returns the response value, or throws on an API error. */
    public JsonElement call(String method, String... params) throws Exception {
        StringBuilder query = new StringBuilder("/method/" + method + "?");
        // params must come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at params[i + 1]. Values are URL-encoded as UTF-8.
        for (int i = 0; i < params.length; i += 2)
            query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        query.append("access_token=").append(token);
        StringBuilder sig = new StringBuilder();
        // The signature is the lowercase hex MD5 of the path and query exactly as sent, through
        // the token, followed by the secret; b & 0xFF with %02x gives two digits per byte.
        for (byte b : MessageDigest.getInstance("MD5").digest((query + secret).getBytes(StandardCharsets.UTF_8)))
            sig.append(String.format("%02x", b & 0xFF));
        JsonObject answer = get(query + "&sig=" + sig).getAsJsonObject();
        if (answer.has("error"))
            throw new IOException(method + ": " + answer.get("error"));
        return answer.get("response");
    }

    /** The updates of this account's stream after ts (no waiting): {"ts","updates"}. */
    public JsonObject poll(long ts) throws Exception {
        JsonObject server = call("messages.getLongPollServer").getAsJsonObject();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server.get("server").getAsString()
                + "?act=a_check&key=" + server.get("key").getAsString() + "&ts=" + ts + "&wait=0").openConnection();
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static JsonElement get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("vkm.api") + path).openConnection();
        // Replies with status 400 or above are read from the error stream, so API errors are
        // parsed as JSON instead of getInputStream throwing.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }
}
