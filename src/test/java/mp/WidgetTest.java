/*
 * Checks with Robolectric how the activity hands payment over to a web page shown in a dialog. It
 * covers the page address and its query parameters, the fallback to that page when the service
 * fetch fails, and the result reported when the page finishes or the dialog is cancelled. The
 * helpers read the last URL loaded into the dialog's WebView. They imitate a click on the page's
 * finish link by calling the WebView client directly, so no real navigation runs.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import mp.lib.model.Purchase;
import mp.lib.model.Widget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Host host = new Host();

    private static Uri page(Dialog dialog) {
        return Uri.parse(shadowOf(Host.webView(dialog.getWindow().getDecorView())).getLastLoadedUrl());
    }

    private static void finishPage(Dialog dialog) {
        WebView page = Host.webView(dialog.getWindow().getDecorView());
        // Calling shouldOverrideUrlLoading with the finish link stands for the user following it;
        // the activity's client must handle that scheme itself.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fortumo:finish");
    }

    @Test
    public void billingType3OpensTheWidget() {
        host.launch(Host.intent("widget-service", "widget-secret").putExtra(MpActivity.EXTRA_PRICE_AMOUNT, "1.50")
                .putExtra(MpActivity.EXTRA_PRICE_CURRENCY, "EUR").putExtra(MpActivity.EXTRA_DISPLAY_STRING, "Gems")
                .putExtra(MpActivity.EXTRA_CREDITS_MULT, 2.0).putExtra(MpActivity.EXTRA_MSISDN, "3725550000"));
        Uri page = page(host.awaitDialog(13));
        // The stored purchase keeps price 0.00 while the page receives 1.50, so the requested
        // amount reaches the page only through its URL.
        Purchase stored = Purchase.load(host.app, "message_id = ?", page.getQueryParameter("message_id")).get(0);
        assertEquals("0.00", stored.getPriceAmount());
        // Rebuilds the address without its query to check that it points at the server's /widget
        // path.
        assertEquals(Host.SERVER.getUrl() + "/widget", page.getScheme() + "://" + page.getAuthority() + page.getPath());
        assertEquals("1.50", page.getQueryParameter("price_amount"));
        assertEquals("EUR", page.getQueryParameter("price_currency"));
        assertEquals("Gems", page.getQueryParameter("display_string"));
        // The double extra 2.0 reaches the page in its Java string form.
        assertEquals("2.0", page.getQueryParameter("credits_multiplier"));
        assertEquals("3725550000", page.getQueryParameter("msisdn"));
        // A normal launch passes error code 0; the fallback test below expects 7 instead.
        assertEquals("0", page.getQueryParameter("error_code"));
    }

    @Test
    public void failedFetchFallsBackToTheWidget() {
        // The flag is static, so finally resets it; otherwise a failed assertion would leave the
        // fallback on for later tests.
        Widget.fallbackEnabled = true;
        try {
            host.launch(Host.intent("error-service", "error-secret"));
            assertEquals("7", page(host.awaitDialog(13)).getQueryParameter("error_code"));
        } finally {
            Widget.fallbackEnabled = false;
        }
    }

    @Test
    public void finishedPageReportsTheStatus() {
        host.launch(Host.intent("widget-service", "widget-secret"));
        finishPage(host.awaitDialog(13));
        // Finishing while the message still has the server's default status leads to another
        // dialog, and the result already carries status 1.
        host.awaitDialog(8);
        assertEquals(1, host.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));

        // Each case uses a fresh Host because the first activity is still open. Status 2 is set
        // for the page's own message id before the page finishes, so the activity ends with status
        // 2.
        Host billed = new Host();
        billed.launch(Host.intent("widget-service", "widget-secret"));
        Dialog dialog = billed.awaitDialog(13);
        Host.SERVER.setStatus(page(dialog).getQueryParameter("message_id"), 2);
        finishPage(dialog);
        billed.awaitFinish();
        assertEquals(2, billed.result().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));

        Host cancelled = new Host();
        cancelled.launch(Host.intent("widget-service", "widget-secret"));
        // Cancelling the dialog ends the activity with RESULT_CANCELED instead of a billing
        // status.
        cancelled.awaitDialog(13).cancel();
        cancelled.awaitFinish();
        assertEquals(Activity.RESULT_CANCELED, cancelled.resultCode());
    }
}
