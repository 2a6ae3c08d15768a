package mp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mp.lib.Device;
import mp.lib.Log;
import mp.lib.model.ServiceFetcherImpl;

/**
 * Queues events, each with the properties set so far, until they are flushed to the billing
 * server.
 */
final class Analytics {
    private static final Map<String, Object> properties = new HashMap<String, Object>();
    private static final List<JSONObject> events = new ArrayList<JSONObject>();

    static synchronized void start(Context context) {
        properties.put("distinct id", Device.getUserId(context));
    }

    static synchronized void track(String event, Map params) {
        try {
            JSONObject values = new JSONObject(properties);
            for (Object param : params.entrySet()) {
                Map.Entry entry = (Map.Entry) param;
                values.put((String) entry.getKey(), entry.getValue());
            }
            events.add(new JSONObject().put("event", event).put("properties", values));
        } catch (JSONException e) {
            Log.debug(e);
        }
    }

    static synchronized void track(String name, Object value) {
        properties.put(name, value);
    }

    /**
     * Sends the queue and empties it; what could not be sent goes back to its head.
     */
    static void flush(Context context) {
        List<JSONObject> batch;
        synchronized (Analytics.class) {
            batch = new ArrayList<JSONObject>(events);
            events.clear();
        }
        if (batch.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("events", new JSONArray(batch).toString());
        try {
            ServiceFetcherImpl.post("/events", params);
        } catch (IOException e) {
            Log.warn("Sending the events failed", e);
            synchronized (Analytics.class) {
                events.addAll(0, batch);
            }
        }
    }
}
