package mp.example;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import mp.Host;
import mp.MpActivity;
import mp.lib.ui.DialogButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * A calling app: it starts the payment screen with the extras of its -D properties, against the
 * billing server stand-in, prints each dialog as it shows, presses its accept or OK button, and
 * prints the result extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() {
        Host host = new Host();
        Intent intent = Host.intent(System.getProperty("service", "sms-service"), System.getProperty("secret", "sms-secret"))
                .putExtra(MpActivity.EXTRA_PRODUCT_NAME, System.getProperty("product", "coins"))
                .putExtra(MpActivity.EXTRA_PRODUCT_TYPE, Integer.parseInt(System.getProperty("type", "0")))
                .putExtra(MpActivity.EXTRA_DISPLAY_STRING, System.getProperty("display", "100 coins"));
        host.launch(intent);
        Dialog[] shown = {null};
        while (true) {
            host.await(() -> host.result() != null || isNew(shown[0]));
            if (isNew(shown[0])) {
                shown[0] = ShadowDialog.getLatestDialog();
                System.out.println("Dialog:");
                print(shown[0].getWindow().getDecorView());
                press(shown[0]);
            } else {
                break;
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bundle extras = host.result().getExtras();
        System.out.println("Result " + host.resultCode() + ":");
        for (String key : extras.keySet()) {
            System.out.println("  " + key + " = " + extras.get(key));
        }
    }

    private static boolean isNew(Dialog last) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest != last && latest.isShowing();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("  page: " + (url != null ? url
                    : shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", "")));
        } else if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Accept, or OK; the widget page is finished. Waiting dialogs are left to go on.
     */
    private static void press(Dialog dialog) {
        for (DialogButton button : new DialogButton[] {DialogButton.ACCEPT_BUTTON, DialogButton.NEUTRAL_BUTTON}) {
            View view = dialog.findViewById(button.getId());
            if (view != null && view.getVisibility() == View.VISIBLE) {
                System.out.println("  pressed [" + ((Button) view).getText() + "]");
                view.performClick();
                return;
            }
        }
        WebView page = Host.webView(dialog.getWindow().getDecorView());
        if (page != null && shadowOf(page).getLastLoadedUrl() != null) {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fortumo:finish");
        }
    }
}
