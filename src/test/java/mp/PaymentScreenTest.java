/*
 * Checks what the user sees before paying: the loading and payment dialogs; the VAT, subscription
 * and credits variants; and the help, terms and confirmation steps. It also covers declines, fetch
 * failures and their toasts, caller colours and the finish key. Most tests drive MpActivity
 * through Host by dialog id and DialogButton, while the last ones build ResourceUtils,
 * ChecklistAdapter and DialogFactory directly against the application with no activity.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import mp.lib.FetchException;
import mp.lib.ResourceUtils;
import mp.lib.model.Purchase;
import mp.lib.ui.ChecklistAdapter;
import mp.lib.ui.CustomDialogColours;
import mp.lib.ui.DialogButton;
import mp.lib.ui.DialogFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreenTest {
    private final Host host = new Host();

    @Test
    public void opensThePaymentDialog() {
        host.launch(Host.intent("sms-service", "sms-secret").putExtra(MpActivity.EXTRA_DISPLAY_STRING, "100 coins"));
        // Dialog 0 is checked right after launch, before await has run the looper, so the loading
        // text is already showing.
        assertEquals("Loading…", Host.text(host.shown(0), DialogButton.WAITING_TEXT));
        Dialog dialog = host.awaitDialog(2);
        // Once payment dialog 2 shows, the loading dialog is no longer shown.
        assertNull(host.shown(0));
        assertEquals("100 coins", Host.text(dialog, DialogButton.DISPLAY_STRING));
        assertEquals("Pay 0.99 EUR", Host.text(dialog, DialogButton.PAY_TEXT));
        assertEquals("The amount is added to your phone bill.", Host.text(dialog, DialogButton.EXPLANATION));
        assertEquals("Accept and buy", Host.text(dialog, DialogButton.ACCEPT_BUTTON));
        assertEquals("Info", Host.text(dialog, DialogButton.INFO_BUTTON));
        assertEquals("Cancel", Host.text(dialog, DialogButton.NEGATIVE_BUTTON));
        assertEquals("Questions? Support", Host.text(dialog, DialogButton.FOOTER_TEXT));
        // The default icon is the cart drawable, looked up by name in the application's package.
        int cart = host.app.getResources().getIdentifier("cart", "drawable", host.app.getPackageName());
        assertEquals(cart, shadowOf(((ImageView) Host.view(dialog, DialogButton.ICON)).getDrawable()).getCreatedFromResId());

        Host logo = new Host();
        // The icon extra replaces the default, here passed together with a credits multiplier on
        // the SMS service.
        logo.launch(Host.intent("sms-service", "sms-secret").putExtra(MpActivity.EXTRA_ICON_RESOURCE_ID, android.R.drawable.star_on)
                .putExtra(MpActivity.EXTRA_CREDITS_MULT, 2.0));
        ImageView icon = (ImageView) Host.view(logo.awaitDialog(2), DialogButton.ICON);
        assertEquals(android.R.drawable.star_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showsVatSubscriptionAndReverseOrder() {
        host.launch(Host.intent("confirm-service", "confirm-secret"));
        Dialog payment = host.awaitDialog(2);
        assertEquals("Pay €1.49 + 19% VAT", Host.text(payment, DialogButton.PAY_TEXT));
        Host.click(payment, DialogButton.ACCEPT_BUTTON);
        // In confirmation dialog 7 the button row runs in reverse: the negative button comes first
        // and the accept button last.
        ViewGroup row = (ViewGroup) Host.view(host.awaitDialog(7), DialogButton.NEGATIVE_BUTTON).getParent();
        assertEquals(DialogButton.NEGATIVE_BUTTON.getId(), row.getChildAt(0).getId());
        assertEquals(DialogButton.ACCEPT_BUTTON.getId(), row.getChildAt(row.getChildCount() - 1).getId());

        Host subscription = new Host();
        subscription.launch(Host.intent("subscription-service", "subscription-secret"));
        Dialog dialog = subscription.awaitDialog(2);
        // A subscription changes both the accept label and the phone-bill explanation.
        assertEquals("Subscribe", Host.text(dialog, DialogButton.ACCEPT_BUTTON));
        assertEquals("The amount is added to your phone bill every month.", Host.text(dialog, DialogButton.EXPLANATION));
    }

    @Test
    public void choosesVirtualCredits() {
        // With a multiplier of 2.0 the credit choice reads 500 gold, against the 250 gold
        // PayingTest gets from the same service without one; the choice also replaces the pay
        // text.
        host.launch(Host.intent("credits-service", "credits-secret").putExtra(MpActivity.EXTRA_CREDITS_MULT, 2.0));
        Dialog dialog = host.awaitDialog(2);
        Button credits = (Button) Host.view(dialog, DialogButton.CREDITS_SPINNER);
        assertEquals(View.VISIBLE, credits.getVisibility());
        assertEquals(View.GONE, Host.view(dialog, DialogButton.PAY_TEXT).getVisibility());
        assertEquals("500 gold", credits.getText().toString());
        credits.performClick();
        // The chooser, dialog 6, has row 1, the current choice, checked; each row shows credits
        // and price on two lines.
        ListView list = ((AlertDialog) host.awaitDialog(6)).getListView();
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("200 gold\n0.99 EUR", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Picking row 2 returns to dialog 2 showing that row's amount, 1400 gold.
        shadowOf(list).performItemClick(2);
        host.await(() -> host.shown(2) != null);
        assertEquals("1400 gold", Host.text(host.shown(2), DialogButton.CREDITS_SPINNER));
    }

    @Test
    public void goesThroughHelpAndTermsToPayment() {
        host.launch(Host.intent("sms-service", "sms-secret"));
        // Info leads to help (4), help's neutral button leads to terms (5), and accepting the
        // terms starts processing (3) with a message created.
        Host.click(host.awaitDialog(2), DialogButton.INFO_BUTTON);
        Dialog help = host.awaitDialog(4);
        assertTrue(Host.html(help).contains("The price is added to your phone bill by one SMS."));
        Host.click(help, DialogButton.NEUTRAL_BUTTON);
        Dialog terms = host.awaitDialog(5);
        assertTrue(Host.html(terms).contains("You agree to pay the shown price by SMS."));
        Host.click(terms, DialogButton.ACCEPT_BUTTON);
        assertEquals("Processing the payment…", Host.text(host.awaitDialog(3), DialogButton.WAITING_TEXT));
        assertNotNull(host.activity().message);
    }

    @Test
    public void confirmsBeforePaying() {
        host.launch(Host.intent("confirm-service", "confirm-secret"));
        Host.click(host.awaitDialog(2), DialogButton.ACCEPT_BUTTON);
        Dialog confirmation = host.awaitDialog(7);
        // The confirm service asks again in dialog 7, and accepting there records a double opt-in
        // of 1 on the message.
        assertTrue(Host.html(confirmation).contains("Confirm the payment?"));
        Host.click(confirmation, DialogButton.ACCEPT_BUTTON);
        host.awaitDialog(3);
        assertEquals(1, host.activity().message.getDoubleOptIn());
    }

    @Test
    public void acceptsTheTermsOpenedFromALink() {
        host.launch(Host.intent("confirm-service", "confirm-secret"));
        Host.click(host.awaitDialog(2), DialogButton.ACCEPT_BUTTON);
        Dialog confirmation = host.awaitDialog(7);
        // Calls the confirmation web view's client as if the page had followed a link to the
        // dialog/terms command.
        shadowOf(Host.webView(confirmation.getWindow().getDecorView())).getWebViewClient()
                .shouldOverrideUrlLoading(null, "fortumo:dialog/terms");
        // This terms dialog is not found by managed id, so the latest dialog is taken instead.
        Dialog terms = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(Host.html(terms).contains("Confirmed payments are final."));
        Host.click(terms, DialogButton.ACCEPT_BUTTON);
        // Accepting these terms closes only them; the confirmation stays open.
        assertFalse(terms.isShowing());
        assertTrue(confirmation.isShowing());
    }

    @Test
    public void declineEndsCancelledAndStoresItOnce() {
        host.launch(Host.intent("confirm-service", "confirm-secret"));
        Host.click(host.awaitDialog(2), DialogButton.ACCEPT_BUTTON);
        // Declining at the confirmation step finishes the activity and stores one status-0 row for
        // the confirm service.
        Host.click(host.awaitDialog(7), DialogButton.NEGATIVE_BUTTON);
        host.awaitFinish();
        assertCancelled("confirm-service");

        Host declined = new Host();
        declined.launch(Host.intent("sms-service", "sms-secret"));
        // Declining on the payment dialog returns RESULT_CANCELED with status 0, the product name
        // and the service id.
        Host.click(declined.awaitDialog(2), DialogButton.NEGATIVE_BUTTON);
        declined.awaitFinish();
        assertEquals(Activity.RESULT_CANCELED, declined.resultCode());
        assertEquals(0, declined.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("coins", declined.result().getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
        assertEquals("sms-service", declined.result().getStringExtra(MpActivity.RESULT_SERVICE_ID));
        assertCancelled("sms-service");
    }

    private void assertCancelled(String serviceId) {
        assertEquals(1, Purchase.load(host.app, "status = ? AND service_id = ?", "0", serviceId).size());
    }

    @Test
    public void emptyServiceIdEndsWithoutCharging() {
        // An empty service id finishes with RESULT_OK and status 0, returns product type 3
        // unchanged, and creates no message and no row above status 0.
        host.launch(Host.intent("", "sms-secret").putExtra(MpActivity.EXTRA_PRODUCT_TYPE, 3));
        host.awaitFinish();
        assertEquals(Activity.RESULT_OK, host.resultCode());
        assertEquals(0, host.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals(3, host.result().getIntExtra(MpActivity.RESULT_PRODUCT_TYPE, -1));
        assertNull(host.activity().message);
        assertTrue(Purchase.load(host.app, "status > ?", "0").isEmpty());
        // One second of wall-clock time under await gives any late /service request time to arrive
        // before the check that none was made for the empty id.
        long later = System.currentTimeMillis() + 1000;
        host.await(() -> System.currentTimeMillis() > later);
        assertFalse(Host.SERVER.getRequests("/service").stream().anyMatch(r -> "".equals(r.get("service_id"))));
        // One status-0 row is stored all the same.
        assertEquals(1, Purchase.load(host.app, "status = ?", "0").size());

        Host empty = new Host();
        // empty-service also finishes with status 0, and no payment dialog is awaited.
        empty.launch(Host.intent("empty-service", "empty-secret"));
        empty.awaitFinish();
        assertEquals(0, empty.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void failedFetchShowsItsMessage() {
        // error-service finishes with the unsupported-network toast and status 0.
        host.launch(Host.intent("error-service", "error-secret"));
        host.awaitFinish();
        assertEquals("Your mobile network is not supported.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));

        // Airplane mode is a global setting, so it is switched back off before the offline launch
        // and only the missing network is in play there.
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Host airplane = new Host();
        airplane.launch(Host.intent("sms-service", "sms-secret"));
        airplane.awaitFinish();
        assertEquals("Airplane mode is on. Turn it off and try again.", ShadowToast.getTextOfLatestToast());

        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // A null active network is reported as no data connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host offline = new Host();
        offline.launch(Host.intent("sms-service", "sms-secret"));
        offline.awaitFinish();
        assertEquals("There is no data connection. Connect and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callersColoursColourTheDialogs() {
        // Going by the assertions, the third argument colours the explanation, the fourth the pay
        // text and the fifth the accept button's label.
        CustomDialogColours colours = new CustomDialogColours(true, 0xffeeeeee, 0xff112233, 0xff445566, 0xff000000, 0xffffcc00, 4, 0xffffffff);
        host.launch(Host.intent("sms-service", "sms-secret").putExtra(MpActivity.EXTRA_DIALOG_COLOURS, colours));
        Dialog dialog = host.awaitDialog(2);
        assertEquals(0xff445566, ((TextView) Host.view(dialog, DialogButton.PAY_TEXT)).getCurrentTextColor());
        assertEquals(0xff112233, ((TextView) Host.view(dialog, DialogButton.EXPLANATION)).getCurrentTextColor());
        assertEquals(0xff000000, ((TextView) Host.view(dialog, DialogButton.ACCEPT_BUTTON)).getCurrentTextColor());

        Host plain = new Host();
        plain.launch(Host.intent("sms-service", "sms-secret"));
        Dialog defaults = plain.awaitDialog(2);
        // Without the extra, the explanation takes the default CustomDialogColours text colour.
        assertEquals(new CustomDialogColours().getTextColour(), ((TextView) Host.view(defaults, DialogButton.EXPLANATION)).getCurrentTextColor());
    }

    @Test
    public void finishKeyIsWrittenOnEveryWayOut() {
        // The finish key names a boolean that ends up true in the library's shared preferences,
        // after a decline here and after a fetch failure below.
        host.launch(Host.intent("sms-service", "sms-secret").putExtra(MpActivity.EXTRA_UI_FINISH_KEY, "declined"));
        Host.click(host.awaitDialog(2), DialogButton.NEGATIVE_BUTTON);
        host.awaitFinish();
        Host failed = new Host();
        failed.launch(Host.intent("error-service", "error-secret").putExtra(MpActivity.EXTRA_UI_FINISH_KEY, "failed"));
        failed.awaitFinish();
        assertTrue(host.app.getSharedPreferences("com.fortumo.android.PREFS", 0).getBoolean("declined", false));
        assertTrue(host.app.getSharedPreferences("com.fortumo.android.PREFS", 0).getBoolean("failed", false));
    }

    @Test
    public void eachFetchErrorCodeGivesItsMessage() {
        // The failures come straight from the test; the main looper does not run, so no fetch answers.
        MpActivity activity = org.robolectric.Robolectric.buildActivity(MpActivity.class, Host.intent("sms-service", "sms-secret")).setup().get();
        // Each case pairs an error code with its expected toast: -2 and -74 give the no-connection
        // text, -72 the airplane text, -9 the exception's detail, and 1, 2 and 21 its message. The
        // rest give fixed texts, and 99 falls back to the generic one.
        Object[][] cases = {
            {-2, "There is no data connection. Connect and try again."},
            {-74, "There is no data connection. Connect and try again."},
            {-72, "Airplane mode is on. Turn it off and try again."},
            {-9, "detail"},
            {1, "message"},
            {2, "message"},
            {21, "message"},
            {7, "Your mobile network is not supported."},
            {72, "Your mobile network is not supported."},
            {5, "Payments are not available in your country."},
            {6, "Payments are not available in your country."},
            {31, "Payments are not available in your country."},
            {51, "Payments are not available in your country."},
            {99, "The payment could not be started. Try again later."},
        };
        for (Object[] c : cases) {
            activity.onFetchFailed(new FetchException((Integer) c[0], "message", "detail"));
            // Each call replaces the latest toast, so every case is checked before the next one
            // runs.
            assertEquals("code " + c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // A failure that is not a FetchException also gets the generic toast.
        activity.onFetchFailed(new IOException("refused"));
        assertEquals("The payment could not be started. Try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyCancelsOnlyOnce() {
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is left to the dialog (false), while a repeat of the same press is
        // consumed (true), so holding the key cancels only once.
        assertFalse(MpActivity.dialogKeyListener.onKey(null, KeyEvent.KEYCODE_BACK, press));
        assertTrue(MpActivity.dialogKeyListener.onKey(null, KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(press, 0, 1)));
    }

    @Test
    public void resourceUtilsFormatsOnlyWithArguments() {
        // With no arguments the string comes back unformatted, placeholder and all; with one
        // argument it is formatted.
        assertEquals("Pay %1$s", ResourceUtils.getString(host.app, "pay", new String[0]));
        assertEquals("The amount is added to your phone bill every week.",
                ResourceUtils.getString(host.app, "phone_bill_subs", new String[] {"every week"}));
        // A name ending in .9 loads as a nine-patch drawable.
        assertTrue(ResourceUtils.getDrawable(host.app, "dropdown.9") instanceof NinePatchDrawable);
    }

    @Test
    public void checklistRowsShowSubtitlesWhereGiven() {
        // There are two titles but one subtitle: a row with a subtitle shows it on a second line,
        // and a row without one shows the title alone.
        ChecklistAdapter adapter = new ChecklistAdapter(host.app, new String[] {"Texas", "Utah"}, new String[] {"TX"});
        TextView first = (TextView) adapter.getView(0, null, null);
        assertEquals("Texas\nTX", first.getText().toString());
        // A view passed in is reused and its text replaced, rather than a new view being made.
        assertSame(first, adapter.getView(1, first, null));
        assertEquals("Utah", first.getText().toString());
    }

    @Test
    public void dialogFactoryOrdersButtonsAndShowsFooter() {
        DialogFactory factory = new DialogFactory(host.app, null);
        // The null middle label gives no button, so the row has two children.
        String[] labels = {"OK", null, "No"};
        ViewGroup row = (ViewGroup) factory.buildButtonDialog(labels, new View(host.app), null).findViewById(DialogButton.NEGATIVE_BUTTON.getId()).getParent();
        assertEquals(2, row.getChildCount());
        assertEquals(DialogButton.ACCEPT_BUTTON.getId(), row.getChildAt(0).getId());
        // The reverse-order feature takes effect with this lower-case key and the value TRUE in
        // capitals, and it puts the negative button first.
        factory.setFeature("dialogfactory.feature_reverse_button_order", "TRUE");
        row = (ViewGroup) factory.buildButtonDialog(labels, new View(host.app), null).findViewById(DialogButton.NEGATIVE_BUTTON.getId()).getParent();
        assertEquals(2, row.getChildCount());
        assertEquals(DialogButton.NEGATIVE_BUTTON.getId(), row.getChildAt(0).getId());

        // Without the footer feature the icon dialog has no footer view; HTML in the feature shows
        // as plain text, and an empty value removes the footer again.
        assertNull(factory.buildIconDialog("x", null, null).findViewById(DialogButton.FOOTER_TEXT.getId()));
        factory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", "<b>Help</b>");
        assertEquals("Help", Host.text(factory.buildIconDialog("x", null, null), DialogButton.FOOTER_TEXT));
        factory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", "");
        assertNull(factory.buildIconDialog("x", null, null).findViewById(DialogButton.FOOTER_TEXT.getId()));
    }
}
