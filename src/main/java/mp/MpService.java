package mp;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mp.lib.BundleDialogBuilder;
import mp.lib.Log;
import mp.lib.model.Bundles;
import mp.lib.model.Price;
import mp.lib.model.Purchase;
import mp.lib.model.Service;
import mp.lib.model.ServiceFetcherImpl;
import mp.lib.model.ServiceListener;
import mp.lib.ui.BaseDialog;

/**
 * Sends the payment messages of the service it was started with, and reports their results to
 * its callback on the main thread.
 */
public class MpService extends android.app.Service {
    /**
     * How often, and how far apart, a pending message's status is asked before it is reported
     * as pending.
     */
    static final int STATUS_TRIES = 5;
    static final long STATUS_INTERVAL = 1000L;

    public class LocalBinder extends Binder {
        public final MpService service = MpService.this;
    }

    private final LocalBinder binder = new LocalBinder();
    private final Map<String, String> parameters = new HashMap<String, String>();
    private volatile ServiceListener.Callback callback;
    private Service service;
    private Purchase message;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent == null ? null : intent.getBundleExtra("com.fortumo.android.extra.SERVICE");
        if (bundle != null) {
            service = new Service(this, bundle);
        }
        return START_NOT_STICKY;
    }

    /**
     * A value sent with every payment: msisdn, display_string.
     */
    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setCallback(ServiceListener.Callback callback) {
        this.callback = callback;
    }

    public ServiceListener.Callback getCallback() {
        return callback;
    }

    /**
     * Stores the message pending and sends it: billing type 4 asks the server to charge, any other
     * sends the price's keyword by SMS to its shortcode and then asks the server for the status.
     */
    public void sendMessage(final Purchase purchase) {
        message = purchase;
        purchase.setBillingStatus(1);
        purchase.store(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (service.getBillingType() == 4) {
                        handleAnswer(purchase, ServiceFetcherImpl.post("/payment", request(purchase, null)));
                    } else {
                        Price price = purchase.getPrice();
                        SmsManager.getDefault().sendTextMessage(price.getShortcode(), null, price.getKeyword() + " " + purchase.getMessageId(), null, null);
                        followStatus(purchase);
                    }
                } catch (Exception e) {
                    Log.warn("Sending the message failed", e);
                    report(purchase);
                }
            }
        }).start();
    }

    /**
     * The action dialog's options go to the server for the current message.
     */
    public void sendParameters(final Map options) {
        final Purchase purchase = message;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handleAnswer(purchase, ServiceFetcherImpl.post("/parameters", request(purchase, options)));
                } catch (Exception e) {
                    Log.warn("Sending the parameters failed", e);
                    report(purchase);
                }
            }
        }).start();
    }

    public void cancelMessage(Purchase purchase) {
        purchase.setBillingStatus(0);
        purchase.store(this);
        report(purchase);
    }

    /**
     * Reports an earlier billed purchase of the product, if the database holds one.
     */
    public boolean restorePurchase(String productName, String serviceId, String appSecret) {
        List<Purchase> bought = Purchase.load(this, "status = ? AND product_name = ? AND service_id = ?", "2", productName, serviceId);
        if (bought.isEmpty()) {
            return false;
        }
        report(bought.get(0));
        return true;
    }

    private Map<String, String> request(Purchase purchase, Map<String, String> options) {
        Map<String, String> params = new HashMap<String, String>(parameters);
        if (options != null) {
            params.putAll(options);
        }
        params.put("message_id", purchase.getMessageId());
        params.put("service_id", purchase.getServiceId());
        params.put("app_secret", service.getAppSecret());
        params.put("user_id", purchase.getUserId());
        params.put("product_name", purchase.getProductName());
        params.put("price_amount", purchase.getPriceAmount());
        params.put("price_currency", purchase.getPriceCurrency());
        return params;
    }

    /**
     * An answer is an action dialog for the user, or a status: a final one is reported, a pending
     * one followed.
     */
    private void handleAnswer(Purchase purchase, JSONObject answer) throws Exception {
        JSONObject dialog = answer.optJSONObject("dialog");
        if (dialog != null) {
            report(null, new BundleDialogBuilder(Bundles.fromJson(dialog)));
            return;
        }
        purchase.setStatus(this, answer);
        if (purchase.getBillingStatus() == 1) {
            followStatus(purchase);
        } else {
            report(purchase);
        }
    }

    /**
     * Asks the status until it is final or the tries run out; a message cancelled meanwhile is
     * left alone.
     */
    private void followStatus(Purchase purchase) throws InterruptedException {
        for (int i = 0; i < STATUS_TRIES && purchase.getBillingStatus() == 1; i++) {
            Thread.sleep(STATUS_INTERVAL);
            if (purchase.getBillingStatus() != 1) {
                break;
            }
            try {
                purchase.updateStatus(this);
            } catch (IOException e) {
                Log.warn("Status request failed", e);
            }
        }
        if (purchase.getBillingStatus() != 0) {
            report(purchase);
        }
    }

    private void report(Purchase purchase) {
        report(purchase, null);
    }

    /**
     * Hands the action dialog, when there is one, or else the purchase to the callback on the main
     * thread.
     */
    private void report(final Purchase purchase, final BaseDialog dialog) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ServiceListener.Callback current = callback;
                if (current != null && dialog != null) {
                    current.onActionDialog(dialog);
                } else if (current != null) {
                    current.onPurchaseResult(purchase);
                }
            }
        });
    }
}
