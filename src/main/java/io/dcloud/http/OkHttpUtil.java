/*
 * Sends one blocking POST whose body is a flat JSON object built from a KeyValueCollection, over
 * one shared client, and returns the response text. JSON building errors and non-2xx statuses both
 * surface as IOException, so callers handle one exception type.
 */
package io.dcloud.http;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts key/value pairs as one JSON object and returns the answer's body.
 */
public class OkHttpUtil {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static OkHttpUtil instance;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * Synchronized so that two threads making the first call still end up sharing one instance and
     * one client.
     */
    public static synchronized OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
        }
        return instance;
    }

    public String getDataByJson(String url, KeyValueCollection collection) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // Every value becomes a JSON string, in the collection's insertion order.
            for (Map.Entry<String, String> pair : collection.pairs().entrySet()) {
                body.put(pair.getKey(), pair.getValue());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Request request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)).build();
        // execute blocks the calling thread until the answer arrives; try-with-resources closes
        // the response so its connection is released even when an exception is thrown.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            // The body is read fully before the response is closed, so the returned string stays
            // valid afterwards.
            return response.body().string();
        }
    }
}
