/*
 * Converts the billing server's JSON answers into Android Bundles, and remembers in private shared
 * preferences the version string of the last answer for each service and mobile network.
 * ServiceFetcherImpl calls fromJson on each answer and then setVersion; getVersion reads the value
 * back and gives an empty string before any fetch.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The descriptions the billing server sends, as Bundles, and the version of each last fetched.
 */
public final class Bundles {
    public static String getVersion(Context context, String serviceId, Carrier carrier) {
        return context.getSharedPreferences("com.fortumo.android.PREFS", 0).getString(versionKey(serviceId, carrier), "");
    }

    static void setVersion(Context context, String serviceId, Carrier carrier, String version) {
        context.getSharedPreferences("com.fortumo.android.PREFS", 0).edit().putString(versionKey(serviceId, carrier), version).apply();
    }

    /**
     * Example: service "abc" with mcc "248" and mnc "01" gives "bundle_version_abc_24801"; the two
     * codes are joined without a separator, and an unknown carrier leaves only
     * "bundle_version_abc_".
     */
    private static String versionKey(String serviceId, Carrier carrier) {
        return "bundle_version_" + serviceId + "_" + carrier.getMcc() + carrier.getMnc();
    }

    /**
     * Objects become Bundles, arrays of objects lists of Bundles, other arrays String arrays;
     * whole numbers and booleans keep their type, every other value is a String.
     */
    public static Bundle fromJson(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, fromJson((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // The first element decides the kind: if it is an object, every element must be
                // one, or getJSONObject throws JSONException. An empty array becomes an empty
                // String array.
                if (array.length() > 0 && array.get(0) instanceof JSONObject) {
                    ArrayList<Bundle> list = new ArrayList<Bundle>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(fromJson(array.getJSONObject(i)));
                    }
                    bundle.putParcelableArrayList(key, list);
                } else {
                    String[] strings = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        // getString gives numbers and booleans in such arrays in their text form.
                        strings[i] = array.getString(i);
                    }
                    bundle.putStringArray(key, strings);
                }
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else {
                // Numbers beyond int range and decimals land here as text, e.g. 2.5 becomes "2.5".
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
