/*
 * Checks with Robolectric that recreating the payment activity through host.controller keeps what
 * the user already did and any work already running. Each test launches through the Host helper
 * and drives the dialogs by waiting for them by number and clicking buttons or list items. It then
 * recreates the activity and checks the new instance and the requests the server has logged.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import mp.lib.ui.DialogButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {
    private final Host host = new Host();

    /**
     * Counts every /service request logged so far on the statically shared server, so tests
     * compare counts taken before and after a step instead of absolute numbers.
     */
    private int fetches() {
        return Host.SERVER.getRequests("/service").size();
    }

    @Test
    public void paymentDialogKeepsItsState() {
        host.launch(Host.intent("credits-service", "credits-secret").putExtra(MpActivity.EXTRA_DISPLAY_STRING, "Gold pack")
                .putExtra(MpActivity.EXTRA_MSISDN, "3725550000"));
        Host.click(host.awaitDialog(2), DialogButton.CREDITS_SPINNER);
        shadowOf(((AlertDialog) host.awaitDialog(6)).getListView()).performItemClick(2);
        host.awaitDialog(2);
        // Taken after the spinner choice has settled, so the final comparison catches only a
        // description fetch started by the recreated instance.
        int fetches = fetches();
        host.controller.recreate();
        Dialog dialog = host.awaitDialog(2);
        assertEquals("700 gold", Host.text(dialog, DialogButton.CREDITS_SPINNER));
        assertEquals("Gold pack", Host.text(dialog, DialogButton.DISPLAY_STRING));
        assertEquals("3725550000", host.activity().msisdn);
        assertEquals(fetches, fetches());
    }

    @Test
    public void runningFetchReportsToTheNewInstance() {
        // Counted before launch: the check after the block allows exactly one /service request
        // across both instances, so the dialog awaited there must come from the fetch begun before
        // recreation.
        int fetches = fetches();
        // The stand-in answers no request while the test holds it, so the fetch is still running
        // when the activity is recreated.
        synchronized (Host.SERVER) {
            host.launch(Host.intent("sms-service", "sms-secret"));
            host.await(() -> host.activity().fetching);
            host.controller.recreate();
        }
        host.awaitDialog(2);
        assertEquals(fetches + 1, fetches());
    }

    @Test
    public void actionDialogKeepsItsOptions() {
        host.launch(Host.intent("direct-service", "direct-secret"));
        host.awaitDialog(1);
        // Feeds the builder a message directly instead of a server answer; the list item clicked
        // next is what must survive as the "__state__" option.
        host.activity().actionDialogBuilder.showMessage("fortumo:dialog/state");
        shadowOf(((AlertDialog) host.awaitDialog(16)).getListView()).performItemClick(44);
        host.controller.recreate();
        host.awaitDialog(1);
        assertEquals("TX", host.activity().actionDialogBuilder.getOptions().get("__state__"));
    }

    @Test
    public void processingPaymentReportsToTheNewInstance() {
        host.launch(Host.intent("sms-service", "sms-secret"));
        Host.click(host.awaitDialog(2), DialogButton.ACCEPT_BUTTON);
        host.awaitDialog(3);
        // Read before recreation to prove the new instance keeps the same pending message, and
        // that a status set on the server afterwards still reaches it and finishes the activity
        // with that status and id.
        String id = host.activity().message.getMessageId();
        host.controller.recreate();
        assertEquals(id, host.activity().message.getMessageId());
        Host.SERVER.setStatus(id, 2);
        host.awaitFinish();
        assertEquals(2, host.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals(id, host.result().getStringExtra(MpActivity.RESULT_MESSAGEID));
    }
}
