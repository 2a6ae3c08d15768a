/*
 * fetch starts a thread that checks airplane mode and the network, posts the service id, secret,
 * action and carrier codes to the server's /service path, and turns the JSON answer into a
 * Service. The outcome is posted to the main looper, where the callback current at that moment
 * gets either the service or the IOException. post also serves other callers, such as
 * Purchase.updateStatus, for any server path.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import mp.lib.Constants;
import mp.lib.Device;
import mp.lib.FetchException;

/**
 * Fetches a service from the billing server in the background and reports to its callback, the
 * one set when the answer comes, on the main thread.
 */
public final class ServiceFetcherImpl implements ServiceFetcher {
    public interface Callback {
        void onServiceFetched(Service service);

        void onFetchFailed(IOException e);
    }

    /**
     * volatile, so a callback set on one thread is seen by the delivery on the main thread; it is
     * read when the result arrives, not when the fetch starts.
     */
    private volatile Callback callback;

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void fetch(Context context, final String serviceId, final String appSecret, final String action) {
        // Only the application context goes to the thread, so the thread holds no reference to the
        // calling component.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Service service = null;
                IOException error = null;
                try {
                    service = request(app, serviceId, appSecret, action);
                } catch (IOException e) {
                    error = e;
                }
                final Service fetched = service;
                final IOException failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Callback current = callback;
                        // With no callback set, the result is dropped.
                        if (current == null) {
                            return;
                        }
                        if (fetched != null) {
                            current.onServiceFetched(fetched);
                        } else {
                            current.onFetchFailed(failure);
                        }
                    }
                });
            }
        }).start();
    }

    private static Service request(Context context, String serviceId, String appSecret, String action) throws IOException {
        // Client codes: -72 when airplane mode is on and -2 when there is no network; both end the
        // fetch before any request.
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            throw new FetchException(-72, "Airplane mode", "airplane mode is on");
        }
        if (!Device.isNetworkAvailable(context)) {
            throw new FetchException(-2, "No data", "no network connection");
        }
        Carrier carrier = Device.getCarrier(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("service_id", serviceId);
        params.put("app_secret", appSecret);
        params.put("action", action);
        params.put("mcc", carrier.getMcc());
        params.put("mnc", carrier.getMnc());
        JSONObject answer = post("/service", params);
        // An answer with an "error" key becomes a FetchException with the server's code, message
        // and detail.
        if (answer.has("error")) {
            throw new FetchException(answer.optInt("error"), answer.optString("message"), answer.optString("detail"));
        }
        try {
            Bundle bundle = Bundles.fromJson(answer);
            // Written after the conversion, so these override any keys of the same name in the
            // answer.
            bundle.putString("service_id", serviceId);
            bundle.putString("app_secret", appSecret);
            // The version is saved only after the answer has converted; a missing "version" stores
            // an empty string.
            Bundles.setVersion(context, serviceId, carrier, answer.optString("version"));
            return new Service(context, bundle);
        } catch (JSONException e) {
            throw new FetchException(-2, "No data", e.getMessage());
        }
    }

    /**
     * Posts the parameters to a path of the billing server; an answer that is no JSON object is
     * "no data" (-2).
     */
    public static JSONObject post(String path, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Null values are sent as empty, and keys and values are form-encoded, so "a b"
            // becomes "a+b"; HashMap order leaves the parameter order unspecified.
            String value = param.getValue() == null ? "" : param.getValue();
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.getServerUrl() + path).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // For an HTTP error status, getInputStream throws an IOException, which reaches the caller
        // as it is.
        InputStream in = connection.getInputStream();
        // The \A delimiter matches only the start of input, so next() returns the whole body as
        // one token; an empty body gives "", which then ends in the -2 error.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String answer = scanner.hasNext() ? scanner.next() : "";
        in.close();
        try {
            return new JSONObject(answer);
        } catch (JSONException e) {
            throw new FetchException(-2, "No data", "the server sent no data");
        }
    }
}
