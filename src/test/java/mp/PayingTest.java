/*
 * Follows a payment after the user accepts it: the SMS that is sent, the waiting texts, the
 * pending, billed and failed endings, cancelling while processing, non-consumable products,
 * restores and analytics. Tests move a message along by setting its status on Host.SERVER, then
 * wait for the activity's result, a toast or the stored Purchase rows. buy stores Purchases
 * directly for tests that need no activity.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import mp.lib.model.PendingMessages;
import mp.lib.model.Price;
import mp.lib.model.Purchase;
import mp.lib.model.Widget;
import mp.lib.ui.DialogButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayingTest {
    private final Host host = new Host();

    /**
     * Launches, accepts on the payment dialog and returns the message sent.
     */
    private Purchase accept(Intent intent) {
        // Dialog 2 is the payment dialog; once it is accepted, dialog 3 shows and the activity's
        // message exists.
        host.launch(intent);
        Host.click(host.awaitDialog(2), DialogButton.ACCEPT_BUTTON);
        host.awaitDialog(3);
        return host.activity().message;
    }

    private int stored(String messageId, int status) {
        // Counts stored rows with that message id and billing status; the status is passed to the
        // query as a string.
        return Purchase.load(host.app, "message_id = ? AND status = ?", messageId, String.valueOf(status)).size();
    }

    @Test
    public void smsPaymentEndsPendingAndIsFollowed() {
        String id = accept(Host.intent("sms-service", "sms-secret")).getMessageId();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The SMS is awaited until its text ends with this message id, so an earlier message's SMS
        // is not mistaken for it.
        host.await(() -> sms.getLastSentTextMessageParams() != null && sms.getLastSentTextMessageParams().getText().endsWith(id));
        assertEquals("13011", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("PAY SMS " + id, sms.getLastSentTextMessageParams().getText());
        // Right after sending, one row for the message is stored with status 1.
        assertEquals(1, stored(id, 1));
        // Advancing the looper clock by 5 s and then another 5 s changes the waiting text twice,
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Waiting for the payment to be confirmed…", Host.text(host.shown(3), DialogButton.WAITING_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("This can take up to a minute…", Host.text(host.shown(3), DialogButton.WAITING_TEXT));

        // Dialog 8 shows the pending text; by then the result is already OK with status 1, and
        // /status has been asked about this message.
        Dialog pending = host.awaitDialog(8);
        assertEquals("Your payment is being processed. You will be told when it is done.", Host.text(pending, DialogButton.MESSAGE_TEXT));
        assertEquals(Activity.RESULT_OK, host.resultCode());
        assertEquals(1, host.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertTrue(Host.SERVER.getRequests("/status").stream().anyMatch(r -> id.equals(r.get("message_id"))));
        Host.click(pending, DialogButton.NEUTRAL_BUTTON);
        // Destroying the activity while the message is pending starts StatusUpdateService, which
        // await keeps in started instead of running it.
        host.controller.destroy();
        host.await(() -> !host.started.isEmpty());
        assertEquals(StatusUpdateService.class.getName(), host.started.get(0).getComponent().getClassName());

        // StatusUpdateService is run by hand after the server moves to status 2, and the stored
        // row then changes to 2.
        Host.SERVER.setStatus(id, 2);
        Robolectric.buildService(StatusUpdateService.class).create().startCommand(0, 1);
        host.await(() -> stored(id, 2) == 1);
    }

    @Test
    public void billedPaymentReportsItsPrice() {
        Purchase message = accept(Host.intent("sms-service", "sms-secret").putExtra(MpActivity.EXTRA_DISPLAY_STRING, "100 coins"));
        Host.SERVER.setStatus(message.getMessageId(), 2);
        host.awaitFinish();
        // The toast joins the price to the display-string extra.
        assertEquals("Payment of 0.99 EUR for 100 coins done.", ShadowToast.getTextOfLatestToast());
        Intent result = host.result();
        assertEquals(Activity.RESULT_OK, host.resultCode());
        assertEquals(2, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals(message.getMessageId(), result.getStringExtra(MpActivity.RESULT_MESSAGEID));
        assertEquals(message.getUserId(), result.getStringExtra(MpActivity.RESULT_USER_ID));
        assertEquals("coins", result.getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
        // The expected payment code is PC- followed by the first eight characters of the message
        // id.
        assertEquals("PC-" + message.getMessageId().substring(0, 8), result.getStringExtra(MpActivity.RESULT_PAYMENT_CODE));
        assertEquals("0.99", result.getStringExtra(MpActivity.RESULT_PRICE_AMOUNT));
        assertEquals("EUR", result.getStringExtra(MpActivity.RESULT_PRICE_CURRENCY));
        // The SMS service sets no credit name; credits-service in the next test does.
        assertFalse(result.hasExtra(MpActivity.RESULT_CREDIT_NAME));
        assertEquals(1, stored(message.getMessageId(), 2));
    }

    @Test
    public void billedCreditsReportTheCredits() {
        Host.SERVER.setStatus(accept(Host.intent("credits-service", "credits-secret")).getMessageId(), 2);
        host.awaitFinish();
        // Credits are reported in the toast and also as the name and amount extras, with the
        // amount as a string.
        assertEquals("Payment of 1.99 EUR for 250 gold done.", ShadowToast.getTextOfLatestToast());
        assertEquals("gold", host.result().getStringExtra(MpActivity.RESULT_CREDIT_NAME));
        assertEquals("250", host.result().getStringExtra(MpActivity.RESULT_CREDIT_AMOUNT));
    }

    @Test
    public void failedPaymentShowsTheFailedDialog() {
        Host.SERVER.setStatus(accept(Host.intent("sms-service", "sms-secret")).getMessageId(), 3);
        // Status 3 leads to dialog 9 with the failure message and to a result with status 3.
        assertEquals("The payment failed.", Host.text(host.awaitDialog(9), DialogButton.MESSAGE_TEXT));
        assertEquals(3, host.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void cancelWhileProcessingCancelsTheMessage() {
        String id = accept(Host.intent("sms-service", "sms-secret")).getMessageId();
        // Cancelling dialog 3 while processing ends with RESULT_CANCELED and status 0, and this
        // message is the only stored status-0 row.
        host.shown(3).cancel();
        host.awaitFinish();
        assertEquals(Activity.RESULT_CANCELED, host.resultCode());
        assertEquals(0, host.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals(1, stored(id, 0));
        assertEquals(1, Purchase.load(host.app, "status = ?", "0").size());
    }

    @Test
    public void nonConsumableIsRestoredOrRefused() {
        // Product type 1 makes sword non-consumable; once it is billed, a second launch finishes
        // from the stored purchase with status 2 and makes no new /service request.
        Intent sword = Host.intent("sms-service", "sms-secret").putExtra(MpActivity.EXTRA_PRODUCT_NAME, "sword").putExtra(MpActivity.EXTRA_PRODUCT_TYPE, 1);
        Host.SERVER.setStatus(accept(sword).getMessageId(), 2);
        host.awaitFinish();
        int fetches = Host.SERVER.getRequests("/service").size();
        Host again = new Host();
        again.launch(sword);
        again.awaitFinish();
        assertEquals("This item has already been bought.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, again.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals(fetches, Host.SERVER.getRequests("/service").size());

        Host credits = new Host();
        // Asking for a non-consumable from credits-service is refused with a toast and
        // RESULT_CANCELED.
        credits.launch(Host.intent("credits-service", "credits-secret").putExtra(MpActivity.EXTRA_PRODUCT_TYPE, 1));
        credits.awaitFinish();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not make payment since non-consumable"));
        assertEquals(Activity.RESULT_CANCELED, credits.resultCode());
    }

    @Test
    public void trackedEventsReachTheServer() throws Exception {
        host.launch(Host.intent("sms-service", "sms-secret").putExtra(MpActivity.EXTRA_PRODUCT_NAME, "probe"));
        Host.click(host.awaitDialog(2), DialogButton.NEGATIVE_BUTTON);
        host.awaitFinish();
        host.controller.destroy();
        // The declined event, carrying the product name, reaches the server some time after the
        // activity is destroyed.
        host.await(() -> Host.SERVER.getEvents().stream().anyMatch(e -> e.optString("event").equals("Payment declined")
                && "probe".equals(e.optJSONObject("properties").optString("product name"))));
    }

    @Test
    public void restoreFindsOnlyABilledPurchaseOfThatProduct() {
        // The apostrophe in it's checks that such a product name is still found.
        buy("it's", 2);
        buy("shield", 0);
        // Only a billed purchase of that product under the same service id counts; the status-0
        // shield does not.
        assertTrue(host.service.restorePurchase("it's", "sms-service", "sms-secret"));
        assertFalse(host.service.restorePurchase("it's", "credits-service", "credits-secret"));
        assertFalse(host.service.restorePurchase("shield", "sms-service", "sms-secret"));
        // PendingMessages then holds only the single status-1 purchase among the three stored.
        buy("shield", 1);
        PendingMessages pending = new PendingMessages(host.app);
        pending.load();
        assertEquals(1, pending.count());
    }

    private void buy(String product, int status) {
        // A service with one default Price makes price index 0 valid, and the product is stored as
        // type 1 with the given status.
        mp.lib.model.Service service = Widget.createService("sms-service", "sms-secret");
        service.addPrice(new Price());
        Purchase.Builder builder = new Purchase.Builder(service);
        builder.setPriceIndex(0);
        builder.setProduct(product, 1);
        Purchase purchase = builder.build();
        purchase.setBillingStatus(status);
        purchase.store(host.app);
    }

    @Test
    public void statusAnswerKeepsWhatItLacks() throws Exception {
        buy("ring", 1);
        Purchase purchase = Purchase.load(host.app, "product_name = ?", "ring").get(0);
        purchase.setStatus(host.app, new JSONObject().put("status", 2).put("payment_code", "PC-1"));
        // An empty status answer must leave the earlier status 2 and payment code in place.
        purchase.setStatus(host.app, new JSONObject());
        Purchase stored = Purchase.load(host.app, "product_name = ?", "ring").get(0);
        assertEquals(2, stored.getBillingStatus());
        assertEquals("PC-1", stored.getPaymentCode());
    }

    @Test
    public void eventsStayQueuedUntilSent() {
        String server = System.getProperty("mp.server");
        Analytics.track("queued", Collections.singletonMap("service id", "queue-probe"));
        // The event is queued first, and a flush against a server address it cannot reach does not
        // remove it.
        System.setProperty("mp.server", "http://localhost:1");
        Analytics.flush(host.app);
        System.setProperty("mp.server", server);
        // With the property restored, two flushes deliver the event exactly once: the first sends
        // it and the second finds nothing left to send.
        Analytics.flush(host.app);
        Analytics.flush(host.app);
        assertEquals(1, Host.SERVER.getEvents().stream().filter(e -> e.optString("event").equals("queued")).count());
    }
}
