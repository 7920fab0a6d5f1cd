/*
 * Wraps two account calls on the inherited callMethod helper: each builds an ordered parameter
 * map, makes the call and closes the returned reader, ignoring the response body and any close
 * failure.
 */
package com.callevik.vkmessenger.service;

import com.google.gson.stream.JsonReader;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class AccountService extends Service {

    public static void registerDevice(String token) {
        // LinkedHashMap keeps the parameters in insertion order.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("token", token);
        JsonReader reader = callMethod("account.registerDevice", params, null, true, true);
        try {
            reader.close();
        } catch (Exception error) {
        }
    }

    public static void setOnline() {
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        JsonReader reader = callMethod("account.setOnline", params, null);
        try {
            reader.close();
        } catch (Exception error) {
        }
    }
}
