package com.galviria.rates;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches json from the servers and keeps the last good reply in the preferences under its key,
 * where the fragments read it back when a fetch fails.
 */
public class RateCache {
    /**
     * The same preferences file MainActivity keeps UUID in, so each key passed here must not clash
     * with those names.
     */
    private final SharedPreferences preferences;
    /**
     * Each cache keeps one reply, under this key only.
     */
    private final String key;

    public RateCache(Context context, String key) {
        this.preferences = context.getSharedPreferences("IRAQ_DOLLAR_PREFS", Context.MODE_PRIVATE);
        this.key = key;
    }

    // fetch a json array and keep it when it parses
    public JSONArray fetchJsonArray(String url) {
        String text = fetch(url);
        JSONArray json = readJsonArray(text);
        if (json != null) {
            // Only text that parsed is kept. A failed or malformed reply never replaces the last
            // good one.
            keep(text);
        }
        return json;
    }

    // fetch a json object and keep it when it parses
    public JSONObject fetchJsonObject(String url) {
        String text = fetch(url);
        JSONObject json = readJsonObject(text);
        if (json != null) {
            keep(text);
        }
        return json;
    }

    // fetch a json object without keeping it
    public JSONObject fetchJsonObjectRaw(String url) {
        // Leaves the kept reply as it was, whatever comes back.
        return readJsonObject(fetch(url));
    }

    public JSONArray readJsonArray(String text) {
        // A failed fetch (null) and a blank reply both give null, the same as unparseable text.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject readJsonObject(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private void keep(String text) {
        preferences.edit().putString(key, text).apply();
    }

    // the reply text, or null when the server can't be reached or does not answer 200
    private String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting waits up to 5 s and each read up to 10 s. This blocks, so it has to run
            // off the main thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200, including other 2xx codes, counts as failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                in.close();
                // Always decoded as UTF-8, whatever charset the server names.
                return out.toString("UTF-8");
            } finally {
                // Runs on the early return for a non-200 status as well.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Timeouts, refused connections and malformed URLs all end up here as null.
            return null;
        }
    }
}
