/*
 * Builds a dialog that holds a WebView on the server's /widget page, with the message and price
 * values as query parameters, and watches that page for a finish link. createDialog must run
 * before prepareDialog, which finds the WebView by the id that createDialog gave it. On finish,
 * the message's status is fetched on a background thread and the result is handed to the activity
 * on the main thread.
 */
package mp.lib.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import mp.MpActivity;
import mp.lib.Constants;
import mp.lib.Log;
import mp.lib.ui.DialogButton;

/**
 * The billing server's web widget, for billing type 3 and as the fallback of a failed fetch.
 */
public final class Widget {
    /**
     * Set by the calling app: a failed fetch then opens the widget.
     */
    public static boolean fallbackEnabled = false;

    /**
     * The Service has only an id, a secret and billing type 3, and no prices.
     */
    public static Service createService(String serviceId, String appSecret) {
        Bundle bundle = new Bundle();
        bundle.putString("service_id", serviceId);
        bundle.putString("app_secret", appSecret);
        bundle.putInt("billing_type", 3);
        return new Service(null, bundle);
    }

    /**
     * A dialog on the widget page for the message, with the caller's values.
     */
    public static Dialog createDialog(MpActivity activity, Purchase message, String priceAmount, String priceCurrency, String displayString,
                                      double multiplier, int errorCode, String msisdn) {
        Uri uri = Uri.parse(Constants.getServerUrl() + "/widget").buildUpon()
                .appendQueryParameter("message_id", message.getMessageId())
                .appendQueryParameter("service_id", message.getServiceId())
                .appendQueryParameter("user_id", message.getUserId())
                .appendQueryParameter("price_amount", value(priceAmount))
                .appendQueryParameter("price_currency", value(priceCurrency))
                .appendQueryParameter("display_string", value(displayString))
                .appendQueryParameter("credits_multiplier", value(multiplier))
                .appendQueryParameter("error_code", value(errorCode))
                .appendQueryParameter("msisdn", value(msisdn))
                .build();
        WebView webView = new WebView(activity);
        // This id is how prepareDialog finds the WebView again.
        webView.setId(DialogButton.DCB_UI_CONTENT.getId());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(uri.toString());
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(webView);
        return dialog;
    }

    /**
     * Nulls become empty parameters; numbers print as Java prints them, e.g. 1.5 gives "1.5" and
     * an error code 0 gives "0".
     */
    private static String value(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * When the page finishes, the message's status is asked of the server and reported; cancelling
     * ends the payment as cancelled.
     */
    public static void prepareDialog(Dialog dialog, final Purchase message, final MpActivity activity, Service service) {
        WebView webView = (WebView) dialog.findViewById(DialogButton.DCB_UI_CONTENT.getId());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every other URL loads in the WebView as usual.
                if (!url.startsWith("fortumo:finish")) {
                    return false;
                }
                // The status request uses the network, which Android forbids on the main thread,
                // so it runs on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            message.updateStatus(activity);
                        } catch (IOException e) {
                            // A failed request is only logged; the result still goes to the
                            // activity, with the message's last known status.
                            Log.warn("Status request failed", e);
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.onPurchaseResult(message);
                            }
                        });
                    }
                }).start();
                // Returning true keeps the WebView from loading the finish URL itself.
                return true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Fires on a back press or an outside touch while the dialog is cancelable, but
                // not on a plain dismiss().
                activity.finishCancelled();
            }
        });
    }
}
