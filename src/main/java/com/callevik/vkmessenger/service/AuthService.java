/*
 * Calls the OAuth token endpoint and the auth.signup, auth.checkPhone and auth.confirm methods
 * with plain HTTP GET requests, and reports each outcome to the caller's Handler as a Message.
 * Each method builds a query string on a base URL, runs the request synchronously on the calling
 * thread with its own HTTP client, then reads only the leading fields of the JSON reply with a
 * streaming JsonReader. The Message's what field carries the result: auth uses 0, -1 for a server
 * error and -2 otherwise; the other three use 0, the server's numeric error code, or -1 when
 * anything throws.
 */
package com.callevik.vkmessenger.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AuthService {

    /**
     * Requests an access token. The handler gets what 0 with the token data, -1 with the error
     * type (plus two more fields for need_captcha), or -2 if the request fails before a first
     * field is read or that field is neither.
     */
    public static void auth(Handler handler, String grant_type, String client_id, String client_secret, String username,
                            String password, String scope, String captcha_sid, String captcha_key) {
        StringBuilder request = new StringBuilder();
        // The base URL defaults to the public API host unless the vkm.api system property names
        // another.
        request.append(System.getProperty("vkm.api", "https://api.vk.com") + "/oauth/token?");
        request.append("grant_type=" + grant_type);
        request.append("&client_id=" + client_id);
        request.append("&client_secret=" + client_secret);
        // Username and password are URL-encoded with the platform default charset by one-argument
        // URLEncoder.encode; the other values are appended as given.
        request.append("&username=" + (username != null ? URLEncoder.encode(username) : null));
        request.append("&password=" + (password != null ? URLEncoder.encode(password) : null));
        request.append("&scope=" + scope);
        // The captcha pair is added only when captcha_sid is non-null, so a first attempt needs no
        // placeholders.
        if (captcha_sid != null) {
            request.append("&captcha_sid=" + captcha_sid);
            request.append("&captcha_key=" + captcha_key);
        }
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        msg.what = -2;
        JsonReader reader = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(request.toString());
            HttpResponse response = client.execute(get);
            // An HTTP error status is only logged; the body is still parsed, so a JSON error
            // object in it still reaches the handler.
            if (response.getStatusLine().getStatusCode() >= 400) {
                Log.e("VKM", "error while trying auth: " + response.getStatusLine().getStatusCode());
            }
            reader = new JsonReader(new InputStreamReader(response.getEntity().getContent()));
            reader.beginObject();
            String result = reader.nextName();
            if (result.equals("access_token")) {
                msg.what = 0;
                data.putString(result, reader.nextString());
                // The three fields after the token are copied under whatever names the server
                // sends and read as int, int and string, so the code relies on that order and
                // those types.
                data.putInt(reader.nextName(), reader.nextInt());
                data.putInt(reader.nextName(), reader.nextInt());
                data.putString(reader.nextName(), reader.nextString());
            } else if (result.equals("error")) {
                msg.what = -1;
                String errorType = reader.nextString();
                data.putString("error", errorType);
                if (errorType.equals("need_captcha")) {
                    // For need_captcha the next two fields are copied as strings under the
                    // server's own names.
                    data.putString(reader.nextName(), reader.nextString());
                    data.putString(reader.nextName(), reader.nextString());
                }
            }
            reader.close();
        } catch (Exception error) {
            error.printStackTrace();
            // reader is still null if the failure came before the body was opened; the inner catch
            // swallows whatever close throws then.
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Registers a new account. Phone, names and client credentials are always sent; sex, password,
     * voice, sid and test_mode only when non-null. On success the handler gets what 0 and the
     * returned sid under SID.
     */
    public static void signUp(Handler handler, String phone, String first_name, String last_name, String client_id,
                              String client_secret, String sex, String password, String voice, String sid, String
                                      test_mode) {
        StringBuilder request = new StringBuilder();
        request.append(System.getProperty("vkm.api", "https://api.vk.com") + "/method/auth.signup?");
        // These three values are encoded unconditionally, so a null one throws before any Message
        // is sent.
        request.append("phone=" + URLEncoder.encode(phone));
        request.append("&first_name=" + URLEncoder.encode(first_name));
        request.append("&last_name=" + URLEncoder.encode(last_name));
        request.append("&client_id=" + client_id);
        request.append("&client_secret=" + client_secret);
        if (sex != null) {
            request.append("&sex=" + sex);
        }
        if (password != null) {
            request.append("&password=" + URLEncoder.encode(password));
        }
        if (voice != null) {
            request.append("&voice=" + voice);
        }
        if (sid != null) {
            request.append("&sid=" + sid);
        }
        if (test_mode != null) {
            request.append("&test_mode=" + test_mode);
        }
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        JsonReader reader = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(request.toString());
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() >= 400) {
                Log.e("VKM", "error while trying signUp: " + response.getStatusLine().getStatusCode());
            }
            reader = new JsonReader(new InputStreamReader(response.getEntity().getContent()));
            reader.beginObject();
            String result = reader.nextName();
            Log.d("VKM", "signUp result: " + result);
            if (result.equals("response")) {
                // Success data sits in a nested object; only its first value is read and stored
                // under SID.
                reader.beginObject();
                reader.nextName(); //sid
                msg.what = 0;
                data.putString("SID", reader.nextString());
                msg.setData(data);
            } else if (result.equals("error")) {
                // The first value of the error object becomes what, so the handler receives the
                // server's code directly and no bundle.
                reader.beginObject();
                reader.nextName();
                msg.what = reader.nextInt();
                Log.d("VKM", "signUp error: " + msg.what);
                // Code 1112 is delivered after a 5000 ms delay instead of at once; the early
                // return keeps it from also being sent immediately below.
                if (msg.what == 1112) {
                    reader.close();
                    handler.sendMessageDelayed(msg, 5000);
                    return;
                }
            }
            reader.close();
        } catch (Exception error) {
            error.printStackTrace();
            msg.what = -1;
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        handler.sendMessage(msg);
    }

    /**
     * The phone is URL-encoded here, so a leading plus arrives as a plus. On success it is
     * returned under PHONE so the handler knows which number was accepted. Codes follow signUp.
     */
    public static void checkPhone(Handler handler, String phone, String client_id, String client_secret) {
        StringBuilder request = new StringBuilder();
        request.append(System.getProperty("vkm.api", "https://api.vk.com") + "/method/auth.checkPhone?");
        request.append("phone=" + URLEncoder.encode(phone));
        request.append("&client_id=" + client_id);
        request.append("&client_secret=" + client_secret);
        Log.d("VKM", "query: auth.checkPhone");
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        JsonReader reader = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(request.toString());
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() >= 400) {
                Log.e("VKM", "error while trying checkPhone: " + response.getStatusLine().getStatusCode());
            }
            reader = new JsonReader(new InputStreamReader(response.getEntity().getContent()));
            reader.beginObject();
            String result = reader.nextName();
            Log.d("VKM", "checkPhone result: " + result);
            // The response body is not read; the presence of a response field alone counts as
            // success.
            if (result.equals("response")) {
                msg.what = 0;
                data.putString("PHONE", phone);
                msg.setData(data);
            } else if (result.equals("error")) {
                reader.beginObject();
                reader.nextName();
                msg.what = reader.nextInt();
                Log.d("VKM", "checkPhone error: " + msg.what);
                if (msg.what == 1112) {
                    reader.close();
                    handler.sendMessageDelayed(msg, 5000);
                    return;
                }
            }
            reader.close();
        } catch (Exception error) {
            error.printStackTrace();
            msg.what = -1;
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        handler.sendMessage(msg);
    }

    /**
     * Sends phone, code and password to auth.confirm. Only what is set: 0 on a response field, the
     * server's error code, or -1 on any exception; no bundle is attached and no code is delayed.
     */
    public static void confirm(Handler handler, String phone, String code, String password, String client_id,
                               String client_secret, String test_mode) {
        StringBuilder request = new StringBuilder();
        request.append(System.getProperty("vkm.api", "https://api.vk.com") + "/method/auth.confirm?");
        request.append("phone=" + URLEncoder.encode(phone));
        request.append("&code=" + URLEncoder.encode(code));
        // password is encoded unconditionally here, unlike in signUp, so it must be non-null.
        request.append("&password=" + URLEncoder.encode(password));
        request.append("&client_id=" + client_id);
        request.append("&client_secret=" + client_secret);
        if (test_mode != null) {
            request.append("&test_mode=" + test_mode);
        }
        Message msg = Message.obtain();
        JsonReader reader = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(request.toString());
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() >= 400) {
                Log.e("VKM", "error while trying confirm: " + response.getStatusLine().getStatusCode());
            }
            reader = new JsonReader(new InputStreamReader(response.getEntity().getContent()));
            reader.beginObject();
            String result = reader.nextName();
            Log.d("VKM", "confirm result: " + result);
            if (result.equals("response")) {
                msg.what = 0;
            } else if (result.equals("error")) {
                reader.beginObject();
                reader.nextName();
                msg.what = reader.nextInt();
                Log.d("VKM", "confirm error: " + msg.what);
            }
            reader.close();
        } catch (Exception error) {
            error.printStackTrace();
            msg.what = -1;
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        handler.sendMessage(msg);
    }
}
