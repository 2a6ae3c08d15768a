/*
 * Tests the payment path that skips the usual payment dialog. Each test launches MpActivity for
 * the direct service through Host, then drives the action dialog (managed id 1) by view type, by
 * DialogButton id or by the text of a clickable link. Assertions read back what Host.SERVER
 * received, what the activity returned and which Purchase rows were stored.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mp.lib.BundleDialogBuilder;
import mp.lib.model.Purchase;
import mp.lib.ui.DialogButton;
import mp.lib.ui.DialogFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DirectBillingTest {
    /**
     * JUnit makes a new instance for each test, so every test binds its own MpService through its
     * own Host.
     */
    private final Host host = new Host();

    private Dialog actionDialog(Intent intent) {
        host.launch(intent);
        // Waits until managed dialog 1, the action dialog with the described fields, is showing.
        return host.awaitDialog(1);
    }

    private static Intent direct() {
        return Host.intent("direct-service", "direct-secret");
    }

    /**
     * The views of a kind in the dialog, in order.
     */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // Walks depth-first with each parent before its children, so found lists views in layout
        // order; the same list is filled and then returned.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    static <T extends View> T view(Dialog dialog, Class<T> type) {
        // Takes the first view of the type in layout order; ArrayList.get(0) throws
        // IndexOutOfBoundsException when the dialog has none.
        return views(dialog.getWindow().getDecorView(), type, new ArrayList<T>()).get(0);
    }

    private static void clickLink(Dialog dialog, String label) {
        // Every TextView is scanned and every span whose covered text equals the label is clicked,
        // so a label that matches nothing does nothing and duplicates are all clicked.
        for (TextView text : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (text.getText() instanceof Spanned) {
                Spanned spanned = (Spanned) text.getText();
                for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                    if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(label)) {
                        span.onClick(text);
                    }
                }
            }
        }
    }

    @Test
    public void directBillingSendsWithoutThePaymentDialog() throws Exception {
        // Dialog 3 shows without dialog 2 being awaited, and at that moment /payment has no
        // request for the message yet; the request only arrives while await keeps the looper
        // running.
        host.launch(direct());
        host.awaitDialog(3);
        String id = host.activity().message.getMessageId();
        assertFalse(Host.SERVER.getRequests("/payment").stream().anyMatch(r -> id.equals(r.get("message_id"))));
        host.await(() -> Host.SERVER.getRequests("/payment").stream().anyMatch(r -> id.equals(r.get("message_id"))));
        // The payment dialog was never showing, and flushing analytics must not deliver a Payment
        // accepted event for this service.
        assertEquals(null, host.shown(2));
        Analytics.flush(host.app);
        assertFalse(Host.SERVER.getEvents().stream().anyMatch(e -> e.optString("event").equals("Payment accepted")
                && "direct-service".equals(e.optJSONObject("properties").optString("service id"))));
    }

    @Test
    public void actionDialogShowsTheServersFields() {
        // Only the display string and the icon come from the intent; the title, hint, check box,
        // two radio buttons and twelve-entry spinner do not.
        Dialog dialog = actionDialog(direct().putExtra(MpActivity.EXTRA_DISPLAY_STRING, "Card top-up")
                .putExtra(MpActivity.EXTRA_ICON_RESOURCE_ID, android.R.drawable.star_on));
        List<TextView> texts = views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>());
        assertEquals("Card details", texts.get(0).getText().toString());
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().startsWith("Enter your card.")));
        assertEquals("Card number", view(dialog, EditText.class).getHint().toString());
        assertEquals("Remember this card", view(dialog, CheckBox.class).getText().toString());
        assertEquals(2, view(dialog, RadioGroup.class).getChildCount());
        assertEquals(12, view(dialog, Spinner.class).getCount());
        assertEquals(android.R.drawable.star_on, shadowOf(view(dialog, ImageView.class).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, Host.view(dialog, DialogButton.DISPLAY_STRING).getVisibility());
        assertEquals("Card top-up", Host.text(dialog, DialogButton.DISPLAY_STRING));
    }

    @Test
    public void acceptSendsTheFieldsAsOptions() {
        Dialog dialog = actionDialog(direct());
        // The message id is read before accepting so that this message's /parameters request can
        // be found afterwards.
        String id = host.activity().message.getMessageId();
        view(dialog, EditText.class).setText("4111");
        view(dialog, CheckBox.class).setChecked(true);
        ((RadioButton) view(dialog, RadioGroup.class).getChildAt(1)).setChecked(true);
        view(dialog, Spinner.class).setSelection(2);
        // Setting status 2 before the click lets the activity finish as billed, so the result
        // carries billing status 2.
        Host.SERVER.setStatus(id, 2);
        Host.click(dialog, DialogButton.ACCEPT_BUTTON);
        host.awaitFinish();
        Map<String, String> sent = Host.SERVER.getRequests("/parameters").stream().filter(r -> id.equals(r.get("message_id"))).findFirst().get();
        assertEquals("4111", sent.get("card"));
        assertEquals("true", sent.get("remember"));
        assertEquals("Mastercard", sent.get("kind"));
        assertEquals("03", sent.get("month"));
        assertEquals(Activity.RESULT_OK, host.resultCode());
        assertEquals(2, host.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));

        // A second launch, with status 3 and the fields left untouched, shows that the failed
        // status passes through unchanged.
        Host failed = new Host();
        failed.launch(direct());
        Dialog card = failed.awaitDialog(1);
        Host.SERVER.setStatus(failed.activity().message.getMessageId(), 3);
        Host.click(card, DialogButton.ACCEPT_BUTTON);
        failed.awaitFinish();
        assertEquals(3, failed.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void cancellingTheActionDialogCancelsTheMessage() {
        // Cancelling leaves exactly one stored status-0 Purchase, and it belongs to this message.
        Host.click(actionDialog(direct()), DialogButton.NEGATIVE_BUTTON);
        host.awaitFinish();
        assertEquals(Activity.RESULT_CANCELED, host.resultCode());
        assertEquals(1, Purchase.load(host.app, "status = ?", "0").size());
        assertEquals(host.activity().message.getMessageId(), Purchase.load(host.app, "status = ?", "0").get(0).getMessageId());
    }

    @Test
    public void linksRunTheirCommands() {
        Dialog dialog = actionDialog(direct());
        // Terms opens a dialog that is not looked up by managed id; the latest dialog's web view
        // holds the terms HTML.
        clickLink(dialog, "Terms");
        assertTrue(Host.html(ShadowDialog.getLatestDialog()).contains("Card payments are final."));
        // Help opens managed dialog 4, which is dismissed before the next link is clicked.
        clickLink(dialog, "Help");
        host.awaitDialog(4).dismiss();
        // Cards starts a browser view intent instead of showing a dialog.
        clickLink(dialog, "Cards");
        Intent browser = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/cards", browser.getDataString());

        // State opens dialog 16, a list with Not applicable at row 0 and Texas at row 44; clicking
        // row 44 stores TX under the __state__ option.
        clickLink(dialog, "State");
        ListView states = ((AlertDialog) host.awaitDialog(16)).getListView();
        assertEquals("Not applicable", ((TextView) states.getAdapter().getView(0, null, states)).getText().toString());
        assertEquals("Texas", ((TextView) states.getAdapter().getView(44, null, states)).getText().toString());
        shadowOf(states).performItemClick(44);
        assertEquals("TX", host.activity().actionDialogBuilder.getOptions().get("__state__"));

        // showMessage also runs commands handed to it directly: dialog/action shows a new action
        // dialog instance, dialog/restart starts a new message and shows dialog 1 again, and
        // finish ends the activity with billing status 1.
        host.activity().actionDialogBuilder.showMessage("fortumo:dialog/action");
        assertNotSame(dialog, host.awaitDialog(1));
        String first = host.activity().message.getMessageId();
        host.activity().actionDialogBuilder.showMessage("fortumo:dialog/restart");
        host.await(() -> !first.equals(host.activity().message.getMessageId()) && host.shown(1) != null);
        host.activity().actionDialogBuilder.showMessage("fortumo:finish");
        host.await(() -> host.result() != null);
        assertEquals(1, host.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void stateChooserChecksTheStoredState() {
        actionDialog(direct());
        Map options = host.activity().actionDialogBuilder.getOptions();
        // Each case pairs an option value with the expected checked row: tx matches row 44 despite
        // its case, the empty value checks row 0, and null or an unknown code checks nothing (-1).
        Object[][] cases = {{"tx", 44}, {"", 0}, {null, -1}, {"XX", -1}};
        for (Object[] c : cases) {
            options.put("__state__", c[0]);
            // Removing the dialog first makes showDialog build it again, so each case reads the
            // current option; AndroidDialogs leaves this work to the real Activity.
            host.activity().removeDialog(16);
            host.activity().showDialog(16);
            assertEquals("state " + c[0], c[1], ((AlertDialog) host.shown(16)).getListView().getCheckedItemPosition());
            host.shown(16).dismiss();
        }
        host.activity().showDialog(16);
        // Picking row 0, Not applicable, stores an empty string rather than removing the option.
        shadowOf(((AlertDialog) host.shown(16)).getListView()).performItemClick(0);
        assertEquals("", options.get("__state__"));
    }

    @Test
    public void savedStateRestoresTheOptionsIntoTheFields() {
        // This description is built by hand, with one field of each kind and every field sharing
        // the values 01 and 02, so it needs no server.
        Bundle description = new Bundle();
        ArrayList<Bundle> fields = new ArrayList<Bundle>();
        String[][] kinds = {{"text", "card"}, {"check", "remember"}, {"radio", "kind"}, {"choice", "month"}};
        for (String[] kind : kinds) {
            Bundle field = new Bundle();
            field.putString("type", kind[0]);
            field.putString("name", kind[1]);
            field.putStringArray("values", new String[] {"01", "02"});
            fields.add(field);
        }
        description.putParcelableArrayList("fields", fields);
        BundleDialogBuilder builder = new BundleDialogBuilder(description);
        Map options = builder.getOptions();
        options.put("card", "4111");
        options.put("remember", "true");
        // Radio and choice options hold the value, not the position: 02 is the second entry, so
        // index 1 is expected to be checked and selected.
        options.put("kind", "02");
        options.put("month", "02");

        // Round-trips the options through saveState into a new builder before any dialog exists.
        BundleDialogBuilder restored = new BundleDialogBuilder(builder.saveState());
        assertEquals(options, restored.getOptions());
        DialogFactory factory = new DialogFactory(host.app, null);
        Dialog dialog = restored.createDialog(host.app, factory);
        // setupDialog is what puts the restored options into the views created just before.
        restored.setupDialog(host.app, dialog, factory);
        assertEquals("4111", view(dialog, EditText.class).getText().toString());
        assertTrue(view(dialog, CheckBox.class).isChecked());
        assertTrue(((RadioButton) view(dialog, RadioGroup.class).getChildAt(1)).isChecked());
        assertEquals(1, view(dialog, Spinner.class).getSelectedItemPosition());
    }
}
