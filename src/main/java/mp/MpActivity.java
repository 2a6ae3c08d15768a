/*
 * Runs a payment flow as a translucent activity that shows a series of numbered managed dialogs.
 * On creation it reads the request from intent extras or saved state and binds to MpService. Once
 * connected, a background thread checks the service id and secret and may try to restore a
 * purchase, then posts a fetch of the service description to the main thread. The fetch callbacks
 * either show the price dialog, go straight to sending, or fall back to a widget dialog; the click
 * listeners then build a Purchase and hand it to MpService, whose callbacks show action dialogs
 * and finally set the result intent. Fields such as service, message, creditPriceIndex and
 * fetching are shared between these steps and survive recreation through the saved bundle and
 * RetainedState.
 */
package mp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import mp.lib.BackKeyFilter;
import mp.lib.BundleDialogBuilder;
import mp.lib.CardState;
import mp.lib.Database;
import mp.lib.Device;
import mp.lib.FetchException;
import mp.lib.Log;
import mp.lib.Prefs;
import mp.lib.ResourceUtils;
import mp.lib.model.Bundles;
import mp.lib.model.Carrier;
import mp.lib.model.Price;
import mp.lib.model.PendingMessages;
import mp.lib.model.Purchase;
import mp.lib.model.Service;
import mp.lib.model.ServiceFetcher;
import mp.lib.model.ServiceFetcherImpl;
import mp.lib.model.ServiceListener;
import mp.lib.model.Widget;
import mp.lib.ui.ActionListener;
import mp.lib.ui.ChecklistAdapter;
import mp.lib.ui.BaseDialog;
import mp.lib.ui.DialogButton;
import mp.lib.ui.DialogFactory;

/**
 * Implements both callback interfaces so that the fetcher and the bound service report to
 * whichever instance is current: after recreation, onCreate re-registers a retained fetcher and
 * onServiceConnected re-registers with the service.
 */
public class MpActivity extends Activity implements ServiceListener.Callback, ServiceFetcherImpl.Callback {
    /**
     * Built in onCreate from the colour extra; every dialog-building branch uses it, so no dialog
     * can be created before onCreate has set it.
     */
    private DialogFactory dialogFactory;
    /**
     * Intent extra keys read in onCreate; the service id, secret, display string and msisdn keys
     * double as keys in the saved-state bundle.
     */
    public static final String EXTRA_SERVICE_ID = "com.fortumo.android.extra.SERVICE_ID";
    public static final String EXTRA_IN_APP_SECRET = "com.fortumo.android.extra.APP_SECRET";
    public static final String EXTRA_DISPLAY_STRING = "com.fortumo.android.extra.DISPLAY_STRING";
    public static final String EXTRA_PRODUCT_NAME = "com.fortumo.android.extra.PRODUCT_NAME";
    public static final String EXTRA_PRODUCT_TYPE = "com.fortumo.android.extra.PRODUCT_TYPE";
    public static final String EXTRA_PRICE_AMOUNT = "com.fortumo.android.extra.PRICE_AMOUNT";
    public static final String EXTRA_PRICE_CURRENCY = "com.fortumo.android.extra.PRICE_CURRENCY";
    public static final String EXTRA_CREDITS_MULT = "com.fortumo.android.extra.CREDITS_MULT";
    public static final String EXTRA_ICON_RESOURCE_ID = "com.fortumo.android.extra.LOGO_RESOURCE_ID";
    public static final String EXTRA_MSISDN = "com.fortumo.android.extra.MSISDN";
    public static final String EXTRA_DIALOG_COLOURS = "com.fortumo.android.extra.DIALOG_COLOURS";
    public static final String EXTRA_UI_FINISH_KEY = "com.fortumo.android.extra.UI_FINISH_KEY";
    /**
     * Keys of the result intent passed to setResult; which of them are filled depends on the
     * billing status, as worked out in onPurchaseResult, finishCancelled and finishWithResult.
     */
    public static final String RESULT_MESSAGEID = "com.fortumo.android.result.MESSAGEID";
    public static final String RESULT_BILLINGSTATUS = "com.fortumo.android.result.BILLINGSTATUS";
    public static final String RESULT_PRODUCT_NAME = "com.fortumo.android.result.PRODUCT_NAME";
    public static final String RESULT_PRODUCT_TYPE = "com.fortumo.android.result.PRODUCT_TYPE";
    public static final String RESULT_PAYMENT_CODE = "com.fortumo.android.result.PAYMENT_CODE";
    public static final String RESULT_USER_ID = "com.fortumo.android.result.USER_ID";
    public static final String RESULT_SERVICE_ID = "com.fortumo.android.result.SERVICE_ID";
    public static final String RESULT_CREDIT_NAME = "com.fortumo.android.result.CREDIT_NAME";
    public static final String RESULT_CREDIT_AMOUNT = "com.fortumo.android.result.CREDIT_AMOUNT";
    public static final String RESULT_PRICE_CURRENCY = "com.fortumo.android.result.PRICE_CURRENCY";
    public static final String RESULT_PRICE_AMOUNT = "com.fortumo.android.result.PRICE_AMOUNT";
    /**
     * Price amount and currency come only from the intent and are used only to build the widget
     * dialog.
     */
    private String priceAmount;
    private String priceCurrency;
    /**
     * Defaults to 1.0; any other value is applied to every fetched price in onServiceFetched, e.g.
     * 1.5 scales each price once.
     */
    private double creditsMultiplier;
    /**
     * Filled from saved state first, then the intent, and finally by prepareMessage from the
     * chosen price if still null.
     */
    String displayString;
    String serviceId;
    String appSecret;
    String productName;
    /**
     * Defaults to 0; the value 1 triggers the restore attempt on connection and is refused for
     * services with virtual credits.
     */
    int productType;
    /**
     * Taken from the intent, else from the device phone number when that is non-empty; a saved
     * value replaces both on recreation.
     */
    String msisdn;
    /**
     * When non-null, finish() stores true under this key in preferences, and cancelling a sent
     * message does not mark purchaseRecorded.
     */
    String finishKey;
    /**
     * Index into the service's price list for the chosen price; defaults to count minus 2 for
     * virtual credits, changed by dialog 6 and saved only while a service exists.
     */
    int creditPriceIndex = 0;
    /**
     * The purchase being built and sent; null until prepareMessage or createBillingMessage runs,
     * and carried across configuration changes by RetainedState.
     */
    Purchase message = null;
    Service service;
    ServiceFetcher serviceFetcher;
    /**
     * Set when the local binder connects and cleared by cleanUp; prepareMessage and
     * reportPaymentAccepted do nothing while it is null.
     */
    MpService mpService;
    /**
     * Supplied through onActionDialog; it builds and prepares dialog 1, holds the options map
     * (including "__state__") and is saved with the instance state.
     */
    BaseDialog actionDialogBuilder;
    /**
     * Written from the connection thread and the main thread, hence volatile; true from the start
     * of a fetch until a fetch callback, so a reconnect does not start a second fetch.
     */
    volatile boolean fetching = false;
    /**
     * Code of a failed fetch kept when falling back to the widget and passed to the widget dialog;
     * reset to 0 when a fetch succeeds.
     */
    private int fetchingErrorCode = 0;
    private Handler handler;
    /**
     * Texts shown in turn by the processing dialog; built lazily on first use.
     */
    private String[] processingMessages;
    /**
     * Taken from the counter for a new instance, replaced by the retained value after a
     * configuration change, and set to 0 once a message is sent.
     */
    private int instanceId;
    /**
     * Starts at 1, so ids handed out by onCreate are never 0, which reportPaymentAccepted sets.
     */
    private static int instanceCounter;
    /**
     * Makes finishCancelled store a cancelled record at most once; cancelling a sent message
     * without a finish key also sets it, so the later cancel path stores nothing.
     */
    boolean purchaseRecorded = false;
    /**
     * One shared key filter used by every dialog and by onKeyDown.
     */
    static final DialogInterface.OnKeyListener dialogKeyListener;
    private ServiceConnection serviceConnection;
    private View.OnClickListener mainClickListener;
    private View.OnClickListener confirmClickListener;

    static {
        instanceCounter = 1;
        dialogKeyListener = new BackKeyFilter();
    }
    
    public MpActivity() {
        // Connection callback that drives the fetch: it keeps the service, passes msisdn and
        // display string, registers this activity and starts the fetch when needed.
        serviceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Only a local binder is used; any other binder leaves mpService null, and the
                // flow then waits.
                if (binder instanceof MpService.LocalBinder) {
                    MpService.LocalBinder localBinder = (MpService.LocalBinder) binder;
                    mpService = localBinder.service;
                    if (msisdn != null) {
                        mpService.setParameter("msisdn", msisdn);
                    }
                    if (displayString != null) {
                        mpService.setParameter("display_string", displayString);
                    }
                    mpService.setCallback(MpActivity.this);
                    // Skips fetching when a service was restored from saved state or a fetch is
                    // still running, e.g. after a rotation while loading.
                    if (service == null && !fetching) {
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                // A fetcher retained from a previous instance is reused as is;
                                // only a fresh start creates and checks one.
                                if (serviceFetcher == null) {
                                    // A missing id or secret ends the flow with a zero-status OK
                                    // result, posted so finishing happens on the main thread.
                                    if (!validateServiceArgs()) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                finishWithResult();
                                            }
                                        });
                                        return;
                                    }
                                }
                                // For productType 1 with a named product, a successful restore
                                // ends this path without any fetch.
                                if (productType == 1 && !TextUtils.isEmpty(productName)) {
                                    if (mpService.restorePurchase(productName, serviceId, appSecret)) {
                                        fetching = false;
                                        return;
                                    }
                                }
                                // Dialogs, analytics and the fetch start run back on the main
                                // looper.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Checked again on the main thread because cleanUp may
                                        // have cleared the fetcher while the background thread
                                        // ran.
                                        if (serviceFetcher == null) {
                                            Log.error("ServiceFetcher seems to be null in onServiceConnected(), Activity probably lost, aborting ..");
                                            finishWithResult();
                                            return;
                                        }
                                        Map<String, String> eventParams = MpActivity.this.getEventParams();
                                        Carrier carrier = Device.getCarrier(MpActivity.this);
                                        eventParams.put("mcc", carrier.getMcc());
                                        eventParams.put("mnc", carrier.getMnc());
                                        // The bundle version is only tracked when one exists for
                                        // this service id and carrier.
                                        String bundleVersion = Bundles.getVersion(MpActivity.this, serviceId, carrier);
                                        if (!TextUtils.isEmpty(bundleVersion)) {
                                            eventParams.put("bundle version", bundleVersion);
                                        }
                                        Analytics.track("Fetching started", eventParams);
                                        Analytics.track("service id", serviceId);
                                        // Set just before the fetch so the flag covers the whole
                                        // request until onServiceFetched or onFetchFailed clears
                                        // it.
                                        fetching = true;
                                        serviceFetcher.fetch(MpActivity.this, serviceId, appSecret, "display_payment_window");
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
            
            public final void onServiceDisconnected(ComponentName componentName) {
            }
        };
        // Handles the buttons of price dialog 2: accept, info, decline and the credit chooser.
        mainClickListener = new View.OnClickListener() {
            public final void onClick(View v) {
                try {
                    // The price dialog is dismissed first so the next dialog replaces it;
                    // cancelling paths reopen it with showDialog(2).
                    MpActivity.this.dismissDialog(2);
                    int id = v.getId();
                    if (id == DialogButton.ACCEPT_BUTTON.getId()) {
                        // Services needing confirmation go through dialog 7 before any message is
                        // built.
                        if (MpActivity.this.service.needsConfirmation()) {
                            MpActivity.this.showDialog(7);
                            return;
                        }
                        // Shows the processing dialog, then builds the message; prepareMessage
                        // must run before reportPaymentAccepted, which does nothing without a
                        // message.
                        MpActivity.this.showDialog(3);
                        MpActivity.this.prepareMessage();
                        MpActivity.this.reportPaymentAccepted();
                    } else if (id == DialogButton.INFO_BUTTON.getId()) {
                        MpActivity.this.showDialog(4);
                        Analytics.track("Payment info clicked", MpActivity.this.getEventParams());
                    } else if (id == DialogButton.NEGATIVE_BUTTON.getId()) {
                        Analytics.track("Payment declined", MpActivity.this.getEventParams());
                        MpActivity.this.finishCancelled();
                    } else if (id == DialogButton.CREDITS_SPINNER.getId()) {
                        // Opens the credit choice dialog, which returns to dialog 2 when done.
                        MpActivity.this.showDialog(6);
                    }
                } catch (Exception e) {
                    Log.debug(e);
                    MpActivity.this.onPurchaseResult(MpActivity.this.message);
                }
            }
        };
        // Handles the buttons of confirmation dialog 7, which sends on accept and cancels on
        // decline.
        confirmClickListener = new View.OnClickListener() {
            public final void onClick(View v) {
                try {
                    MpActivity.this.dismissDialog(7);
                    int id = v.getId();
                    if (id == DialogButton.ACCEPT_BUTTON.getId()) {
                        // Same send order as the price dialog: processing dialog, build message,
                        // then send.
                        MpActivity.this.showDialog(3);
                        Analytics.track("Payment confirmation accepted", MpActivity.this.getEventParams());
                        MpActivity.this.prepareMessage();
                        MpActivity.this.reportPaymentAccepted();
                    } else if (id == DialogButton.NEGATIVE_BUTTON.getId()) {
                        MpActivity.this.finishCancelled();
                        Analytics.track("Payment confirmation declined", MpActivity.this.getEventParams());
                        Analytics.track("Payment declined", MpActivity.this.getEventParams());
                    }
                } catch (Exception e) {
                    Log.debug(e);
                    MpActivity.this.onPurchaseResult(MpActivity.this.message);
                }
            }
        };
    }
    
    /**
     * Builds each managed dialog by id: 0 loading, 2 price, 3 processing, 4 help, 5 terms, 6
     * credit choice, 7 confirmation, 8 and 9 finish dialogs, 1 action, 13 widget and 16 card
     * state. An id yielding null goes to the superclass; every built dialog gets the shared key
     * filter, ignores outside touches and resizes for the soft keyboard.
     */
    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog result = null;
        if (id == 0) {
            final MpActivity activity = this;
            Dialog buildWaitingDialog = dialogFactory.buildWaitingDialog(ResourceUtils.getString(activity, "loading", new String[0]));
            // Cancelling the loading dialog ends the flow as cancelled.
            buildWaitingDialog.setCancelable(true);
            buildWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    activity.finishCancelled();
                }
            });
            result = buildWaitingDialog;
        } else if (id == 2) {
            final MpActivity activity = this;
            // Needs a fetched service; dialog 2 is only shown from onServiceFetched or when
            // returning from a later dialog.
            dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", activity.service.getFooterText());
            // -1 means the caller gave no icon resource, so the bundled cart drawable is used.
            final int iconResourceId = activity.getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
            Drawable drawable;
            if (iconResourceId != -1) {
                drawable = activity.getResources().getDrawable(iconResourceId);
                Analytics.track("custom icon", true);
            } else {
                drawable = ResourceUtils.getDrawable(activity, "cart");
                Analytics.track("custom icon", false);
            }
            final Dialog buildIconDialog = activity.dialogFactory.buildIconDialog(activity.displayString, drawable, activity.mainClickListener);
            buildIconDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    activity.finishCancelled();
                }
            });
            result = buildIconDialog;
        } else if (id == 3) {
            final MpActivity activity = this;
            // Processing dialog; cancelling it either cancels the sent message through the service
            // or, with no message or service, finishes as cancelled.
            Dialog buildWaitingDialog = dialogFactory.buildWaitingDialog(ResourceUtils.getString(activity, "processing1", new String[0]));
            buildWaitingDialog.setCancelable(true);
            buildWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (activity.message != null && activity.mpService != null) {
                        // Without a finish key the purchase counts as recorded, so a later
                        // finishCancelled will not store a cancelled record.
                        if (activity.finishKey == null) {
                            activity.purchaseRecorded = true;
                        }
                        activity.mpService.cancelMessage(activity.message);
                    } else {
                        activity.finishCancelled();
                    }
                    if (activity.message != null) {
                        Map<String, String> map = new Hashtable<>();
                        // Elapsed whole seconds since the message was created, e.g. created 12,400
                        // ms ago gives "12".
                        map.put("time", String.valueOf((System.currentTimeMillis() - activity.message.getCreatedTime()) / 1000L));
                        map.put("Double opt-in", Boolean.toString(activity.message.getDoubleOptIn() != 0));
                        map.put("service id", activity.serviceId);
                        Analytics.track("Purchase canceled", map);
                    }
                }
            });
            // Starts cycling the waiting text, beginning with the first further processing
            // message.
            activity.showProcessingMessage(buildWaitingDialog, 0);
            result = buildWaitingDialog;
        } else if (id == 4) {
            final MpActivity activity = this;
            // Help dialog buttons: accept behaves like the price dialog's accept, the neutral
            // button opens terms dialog 5.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public final void onClick(View v) {
                    activity.dismissDialog(4);
                    int id = v.getId();
                    if (id == DialogButton.ACCEPT_BUTTON.getId()) {
                        if (activity.service.needsConfirmation()) {
                            activity.showDialog(7);
                            return;
                        }
                        activity.showDialog(3);
                        activity.prepareMessage();
                        activity.reportPaymentAccepted();
                    } else if (id == DialogButton.NEUTRAL_BUTTON.getId()) {
                        activity.showDialog(5);
                    }
                }
            };
            // The accept label reads "subscribe" for subscriptions and "accept and buy" otherwise.
            String acceptLabel = activity.service.isSubscription() ? ResourceUtils.getString(activity, "subscribe", new String[0]) : ResourceUtils.getString(activity, "accept_and_buy", new String[0]);
            String[] buttons = new String[3];
            buttons[0] = acceptLabel;
            buttons[1] = ResourceUtils.getString(activity, "terms_and_conditions", new String[0]);
            buttons[2] = null;
            String language = ResourceUtils.getLocale(activity).getLanguage();
            String helpText = activity.service.getLocalizedHelpText();
            // The English help text replaces the localized one when there is no localized text or
            // the locale language is en; e.g. a de locale with both texts keeps the localized one.
            if (activity.service.getHelpText() != null && (helpText == null || "en".equals(language))) {
                helpText = activity.service.getHelpText();
            }
            final Dialog buildWebDialog = activity.dialogFactory.buildWebDialog(helpText, buttons, onClickListener);
            buildWebDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    activity.showDialog(2);
                }
            });
            result = buildWebDialog;
        } else if (id == 5) {
            // Terms dialog whose cancel returns to help dialog 4.
            result = createAcceptDialog(4);
        } else if (id == 6) {
            final MpActivity activity = this;
            // Credit choice: one row per price, showing its credit label and price label.
            String[] creditLabels = new String[activity.service.getPriceCount()];
            String[] priceLabels = new String[activity.service.getPriceCount()];
            for (int i = 0; i < activity.service.getPriceCount(); i++) {
                Price price = activity.service.getPrice(i);
                creditLabels[i] = price.getCreditLabel();
                priceLabels[i] = price.getPriceLabel();
            }
            // Preselects the second-to-last price, the default onServiceFetched also uses: 5
            // prices give row 3, a single price gives row 0.
            int max = Math.max(0, activity.service.getPriceCount() - 2);
            ChecklistAdapter checklistAdapter = new ChecklistAdapter(activity, creditLabels, priceLabels);
            Dialog creditsDialog = new AlertDialog.Builder(activity).setSingleChoiceItems(checklistAdapter, max, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Map<String, String> eventParams = activity.getEventParams();
                    // direction is the move from the previous choice, e.g. going from row 3 to row
                    // 1 gives -2; it is computed before creditPriceIndex is updated.
                    eventParams.put("tc", Integer.toString(which));
                    eventParams.put("direction", Integer.toString(which - creditPriceIndex));
                    Analytics.track("Virtual Credits Price Changed", eventParams);
                    creditPriceIndex = which;
                    dialog.dismiss();
                    // Reopening dialog 2 runs onPrepareDialog, which shows the newly chosen price.
                    activity.showDialog(2);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    activity.showDialog(2);
                }
            }).create();
            // Removes the title bar; requestFeature has to be called before the dialog's content
            // is set, which for this dialog happens when it is first shown.
            creditsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            result = creditsDialog;
        } else if (id == 7) {
            final MpActivity activity = this;
            String[] buttons = new String[3];
            buttons[0] = ResourceUtils.getString(activity, "ok", new String[0]);
            buttons[1] = null;
            // Only the OK and No labels are set, matching the accept and negative ids handled by
            // confirmClickListener.
            buttons[2] = ResourceUtils.getString(activity, "no", new String[0]);
            // Unlike help and terms, the localized confirmation text wins whenever it is
            // non-empty.
            String confirmationText = activity.service.getLocalizedConfirmationText();
            if (TextUtils.isEmpty(confirmationText)) {
                confirmationText = activity.service.getConfirmationText();
            }
            WebView webView = new WebView(activity);
            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            webView.setBackgroundColor(Color.TRANSPARENT);
            if (confirmationText != null) {
                int textColour = activity.dialogFactory.getColours().getTextColour();
                // Wraps the text in a div coloured with the dialog text colour, e.g. a text colour
                // with red 255, green 0, blue 0 gives rgb(255,0,0).
                webView.loadDataWithBaseURL("", "<div style=\"color: rgb(" + Color.red(textColour) + "," + Color.green(textColour) + "," + Color.blue(textColour) + ")\">" + confirmationText + "</div>", "text/html", "UTF-8", "");
            }
            webView.setWebViewClient(new WebViewClient() {
    
                public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // The terms link opens the terms dialog, not as a managed dialog, and is not
                    // loaded. Returning false leaves every other URL to the WebView itself.
                    if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
                        Dialog createAcceptDialog = activity.createAcceptDialog(-1);
                        createAcceptDialog.setOnKeyListener(dialogKeyListener);
                        createAcceptDialog.show();
                        return true;
                    }
                    return false;
                }
            });
            FrameLayout frameLayout = new FrameLayout(activity);
            // Sets a minimum width of 260 dp, converted to pixels.
            webView.setMinimumWidth(ResourceUtils.dpToPx(activity, 260.0f));
            frameLayout.addView(webView);
            final Dialog buildButtonDialog = activity.dialogFactory.buildButtonDialog(buttons, frameLayout, confirmClickListener);
            buildButtonDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    activity.finishCancelled();
                }
            });
            Analytics.track("Confirmation dialog displayed", activity.getEventParams());
            result = buildButtonDialog;
        } else if (id == 8) {
            // Pending text is taken from the localized service text, then the plain service text,
            // then the bundled string; service may be null here, so it is checked first.
            final MpActivity activity = this;
            String pendingText = null;
            if (activity.service != null) {
                pendingText = activity.service.getLocalizedPendingText();
                if (TextUtils.isEmpty(pendingText)) {
                    pendingText = activity.service.getPendingText();
                }
            }
            if (TextUtils.isEmpty(pendingText)) {
                pendingText = ResourceUtils.getString(activity, "payment_pending", new String[0]);
            }
            result = activity.createFinishDialog(pendingText);
        } else if (id == 9) {
            result = createFinishDialog(ResourceUtils.getString(MpActivity.this, "payment_failed", new String[0]));
        } else if (id == 1) {
            // The action dialog can only be built after onActionDialog or state restore has
            // supplied a builder; otherwise the superclass handles the id.
            final MpActivity activity = this;
            result = null;
            if (activity.actionDialogBuilder != null) {
                result = activity.actionDialogBuilder.createDialog(activity, activity.dialogFactory);
            }
        } else if (id == 13) {
            // The widget dialog needs a built message; without one the flow finishes as cancelled
            // and the null result goes to the superclass.
            if (message == null) {
                finishCancelled();
            } else {
                result = Widget.createDialog(this, message, priceAmount, priceCurrency, displayString, creditsMultiplier, fetchingErrorCode, msisdn);
            }
        } else if (id == 16) {
            result = createStateDialog();
        }
        if (result == null) {
            return super.onCreateDialog(id);
        }
        // Applied to every dialog this method builds, so back-key handling and outside-touch
        // behaviour are the same throughout.
        result.setOnKeyListener(dialogKeyListener);
        result.setCanceledOnTouchOutside(false);
        result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return result;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate for it to apply.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        // Fixed ARGB colour for the window behind the dialogs.
        getWindow().setBackgroundDrawable(new ColorDrawable(-1056964608));
        super.onCreate(savedInstanceState);
        Analytics.start(this);
        // Each new instance takes the next id; a retained id replaces it below.
        instanceId = instanceCounter++;
        try {
            dialogFactory = new DialogFactory(this, getIntent().getParcelableExtra(EXTRA_DIALOG_COLOURS));
            handler = new Handler();
            // The saved display string wins over the intent extra, since prepareMessage may have
            // filled it from a price.
            if (savedInstanceState != null) {
                displayString = savedInstanceState.getString(EXTRA_DISPLAY_STRING);
            }
            if (displayString == null) {
                displayString = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
            }
            priceAmount = getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
            priceCurrency = getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);
            productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
            productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
            creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT, 1.0);
            finishKey = getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);
            msisdn = getIntent().getStringExtra(EXTRA_MSISDN);
            if (msisdn == null) {
                String phoneNumber = Device.getPhoneNumber(this);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    msisdn = phoneNumber;
                }
            }
            // On recreation the saved flags, ids and msisdn replace the values just read, with the
            // saved msisdn used even when null.
            if (savedInstanceState != null) {
                fetching = savedInstanceState.getBoolean("com.fortumo.android.key.FETCHING");
                fetchingErrorCode = savedInstanceState.getInt("com.fortumo.android.key.FETCHING_ERROR_CODE", 0);
                serviceId = savedInstanceState.getString(EXTRA_SERVICE_ID);
                appSecret = savedInstanceState.getString(EXTRA_IN_APP_SECRET);
                msisdn = savedInstanceState.getString(EXTRA_MSISDN);
                // Rebuilding the service from its bundle lets onServiceConnected skip the fetch
                // and onCreate skip the loading dialog.
                final Bundle bundle = savedInstanceState.getBundle("com.fortumo.android.bundle.SERVICE");
                if (bundle != null) {
                    service = new Service(this, bundle);
                }
                // Read with a default of 0, as the index is saved only while a service exists.
                creditPriceIndex = savedInstanceState.getInt("com.fortumo.android.key.CREDIT_PRICE_INDEX");
                final Bundle actionDialogState = savedInstanceState.getBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER");
                if (actionDialogState != null) {
                    actionDialogBuilder = new BundleDialogBuilder(actionDialogState);
                }
            }
            Analytics.track("product name", productName);
            Analytics.track("product type", productType);
            Analytics.track("price amount", priceAmount);
            Analytics.track("price currency", priceCurrency);
            Analytics.track("display string", displayString);
            Analytics.track("multiplier", Double.toString(creditsMultiplier));
            // Binding triggers onServiceConnected, which starts the fetch.
            bindService(new Intent(this, MpService.class), serviceConnection, BIND_AUTO_CREATE);
            // After a configuration change the retained fetcher is re-pointed at this instance so
            // the result of a fetch in progress reaches it; the built message and id carry over
            // too.
            final Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
            if (lastNonConfigurationInstance != null && lastNonConfigurationInstance instanceof RetainedState) {
                final RetainedState retainedState = (RetainedState) lastNonConfigurationInstance;
                if (retainedState.serviceFetcher != null) {
                    serviceFetcher = retainedState.serviceFetcher;
                    serviceFetcher.setCallback(this);
                }
                message = retainedState.message;
                instanceId = retainedState.instanceId;
            } else {
                // On a non-retained start, fetching is cleared and id and secret come from the
                // intent, replacing any values from saved state.
                fetching = false;
                serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
                appSecret = getIntent().getStringExtra(EXTRA_IN_APP_SECRET);
            }
        } catch (Exception e) {
            Log.debug(e);
            onPurchaseResult(message);
        }
        new WebView(this).getSettings().getUserAgentString();
        // The loading dialog is shown only while no service is known.
        if (service == null) {
            showDialog(0);
        }
    }
    
    /**
     * The lifecycle overrides up to onRestart only call the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    /**
     * Releases the service and fetcher links on every destroy, and on a real finish also cleans up
     * and flushes analytics.
     */
    @Override
    protected void onDestroy() {
        try {
            if (isFinishing()) {
                // cleanUp runs only when finishing, so a rotation keeps the fetcher for
                // RetainedState.
                cleanUp();
                // Analytics are flushed on a separate thread after a 5 second pause, using the
                // application context because the activity is going away.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Thread.sleep(5000L);
                            Analytics.flush(MpActivity.this.getApplicationContext());
                        } catch (InterruptedException e) {
                        }
                    }
                }).start();
            }
            // Any stored pending messages start the status update service, on every destroy
            // including rotations.
            PendingMessages pendingMessages = new PendingMessages(this);
            pendingMessages.load();
            if (pendingMessages.count() > 0) {
                StatusUpdateService.start(this);
            }
            unbindService(serviceConnection);
            // Detaching the callback keeps a late fetch result from reaching this destroyed
            // instance; the new instance re-attaches it.
            if (serviceFetcher != null) {
                serviceFetcher.setCallback(null);
                if (fetching) {
                    removeDialog(3);
                }
            }
        } catch (Exception ex) {
            Log.debug(ex);
        }
        super.onDestroy();
    }
    
    /**
     * Always creates a new fetcher bound to this activity, even when it then reports false for a
     * null or empty service id or secret.
     */
    protected final boolean validateServiceArgs() {
        serviceFetcher = new ServiceFetcherImpl();
        serviceFetcher.setCallback(this);
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
            Log.warn("No valid serviceId/appsecret found in bundled res or intent extras");
            return false;
        }
        return true;
    }
    
    @Override
    public boolean onSearchRequested() {
        return false;
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        return dialogKeyListener.onKey(null, keyCode, keyEvent) || super.onKeyDown(keyCode, keyEvent);
    }
    
    /**
     * Passes the fetcher, built message and id to the next instance across a configuration change;
     * onCreate reads it back.
     */
    public Object onRetainNonConfigurationInstance() {
        return new RetainedState(serviceFetcher, message, instanceId);
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        if (id == 2) {
            final TextView textView = (TextView) dialog.findViewById(DialogButton.PAY_TEXT.getId());
            if (textView != null) {
                // Uses the formatted price, or amount and currency joined by a space, e.g. amount
                // 1.99 and currency EUR give "1.99 EUR".
                final Price price = service.getPrice(creditPriceIndex);
                String priceText = price.getFormattedPrice();
                if (TextUtils.isEmpty(priceText)) {
                    priceText = price.getAmount() + " " + price.getCurrency();
                }
                // The VAT flag of the first price picks the string: "pay" with the price alone, or
                // "pay_vat" with the price and the service's VAT text.
                textView.setText((service.getPrice(0).isVatIncluded() ? String.format(ResourceUtils.getString(this, "pay", new String[0]), priceText) : String.format(ResourceUtils.getString(this, "pay_vat", new String[0]), priceText, service.getVatText())));
            }
            // The info button is hidden when neither help text has content.
            if (Device.isEmpty(service.getHelpText()) && Device.isEmpty(service.getLocalizedHelpText())) {
                final Button button = (Button) dialog.findViewById(DialogButton.INFO_BUTTON.getId());
                if (button != null) {
                    button.setVisibility(View.GONE);
                }
            }
            // With virtual credits the chooser button shows the selected price's credit label and
            // the price text is hidden.
            if (service.hasVirtualCredits()) {
                final Button creditsButton = (Button) dialog.findViewById(DialogButton.CREDITS_SPINNER.getId());
                if (creditsButton != null) {
                    creditsButton.setVisibility(View.VISIBLE);
                    creditsButton.setText(service.getPrice(creditPriceIndex).getCreditLabel());
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // For subscriptions the accept label and explanation change; the period text is the
            // string resource named "sub_" followed by the subscription period.
            if (service.isSubscription()) {
                ((Button) dialog.findViewById(DialogButton.ACCEPT_BUTTON.getId())).setText(ResourceUtils.getString(this, "subscribe", new String[0]));
                ((TextView) dialog.findViewById(DialogButton.EXPLANATION.getId())).setText(ResourceUtils.getString(this, "phone_bill_subs", new String[] { ResourceUtils.getString(this, "sub_" + service.getSubscriptionPeriod(), new String[0]) }));
            }
        }
        else if (id == 1) {
            // The builder sets up the view, then listeners are attached fresh on each showing.
            if (actionDialogBuilder != null) {
                actionDialogBuilder.setupDialog(this, dialog, dialogFactory);
                // Billing type 4 with a built message also shows the display string in the action
                // dialog.
                if (service != null && service.getBillingType() == 4 && message != null && displayString != null) {
                    final View viewById = dialog.findViewById(DialogButton.DISPLAY_STRING.getId());
                    if (viewById != null && viewById instanceof TextView) {
                        ((TextView)viewById).setText(displayString);
                        viewById.setVisibility(View.VISIBLE);
                    }
                }
                // Confirming sends the dialog's options to the service, then removes dialog 1 so a
                // later showDialog(1) builds it anew.
                actionDialogBuilder.setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        for (final Map.Entry entry : (Set<Map.Entry>) actionDialogBuilder.getOptions().entrySet()) {
                            Log.debug(new StringBuilder("param key: ").append((String) entry.getKey()).append(" : param value: ").append((String) entry.getValue()).toString());
                        }
                        mpService.sendParameters(actionDialogBuilder.getOptions());
                        removeDialog(1);
                    }
                });
                // Cancelling mirrors the processing dialog: cancel the sent message when there is
                // one, else finish as cancelled, and remove dialog 1 in both cases.
                actionDialogBuilder.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (message != null && mpService != null) {
                            if (finishKey == null) {
                                purchaseRecorded = true;
                            }
                            mpService.cancelMessage(message);
                            removeDialog(1);
                        } else {
                            finishCancelled();
                            removeDialog(1);
                        }
                    }
                });
                // Handles commands from links in the action dialog: terms, help, rebuilding the
                // action dialog, resending, finishing, the card state picker, and web links; other
                // commands are ignored.
                actionDialogBuilder.setHandler(new ActionListener() {
                    @Override
                    public final void showMessage(String command) {
                        if (command.equalsIgnoreCase("fortumo:dialog/terms")) {
                            // The terms dialog is opened unmanaged with previousDialogId -1.
                            final Dialog dialog = createAcceptDialog(-1);
                            dialog.setOnKeyListener(dialogKeyListener);
                            dialog.show();
                        } else {
                            if (command.equalsIgnoreCase("fortumo:dialog/help")) {
                                showDialog(4);
                                return;
                            }
                            if (command.equalsIgnoreCase("fortumo:dialog/action")) {
                                MpActivity.this.removeDialog(1);
                                showDialog(1);
                                return;
                            }
                            if (command.equalsIgnoreCase("fortumo:dialog/restart")) {
                                // Restart builds a new message from the current price and sends it
                                // again.
                                removeDialog(1);
                                prepareMessage();
                                reportPaymentAccepted();
                                return;
                            }
                            if (command.equalsIgnoreCase("fortumo:finish")) {
                                onPurchaseResult(message);
                                return;
                            }
                            if (command.equalsIgnoreCase("fortumo:dialog/state")) {
                                showDialog(16);
                                return;
                            }
                            // Only http and https links are opened with a view intent; a failure
                            // to start an activity for them is ignored.
                            if (command.indexOf("http://") == 0 || command.indexOf("https://") == 0) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(command)));
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                });
            }
        }
        else if (id == 13) {
            // The widget fills its dialog from the current message and service.
            Widget.prepareDialog(dialog, message, this, service);
        }
        else {
            super.onPrepareDialog(id, dialog);
        }
    }
    
    // Cycles the waiting text through the further processing messages every five seconds.
    private void showProcessingMessage(final Dialog dialog, final int index) {
        // Built on first use from the processing2 and processing3 strings.
        if (processingMessages == null) {
            this.processingMessages = new String[] { ResourceUtils.getString(this, "processing2", new String[0]), ResourceUtils.getString(this, "processing3", new String[0]) };
        }
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Each step waits 5 seconds and stops once the dialog is hidden or the list is
                // used up: processing2 at 5 s, processing3 at 10 s, then nothing more.
                if (dialog.isShowing() && index < processingMessages.length) {
                    final TextView textView = (TextView) dialog.findViewById(DialogButton.WAITING_TEXT.getId());
                    textView.setText(MpActivity.this.processingMessages[index]);
                    showProcessingMessage(dialog, index + 1);
                }
            }
        }, 5000L);
    }
    
    /**
     * Message dialog whose button and cancel both finish the activity; the result has already been
     * set by onPurchaseResult.
     */
    private Dialog createFinishDialog(final String s) {
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public final void onClick(final View view) {
                finish();
            }
        };
        final Dialog buildMessageDialog = dialogFactory.buildMessageDialog(s, onClickListener);
        buildMessageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                finish();
            }
        });
        return buildMessageDialog;
    }
    
    private Dialog createAcceptDialog(final int previousDialogId) {
        // Accepting goes straight to payment when the service has no confirmation text in either
        // form, and through dialog 7 otherwise. Declining returns to help. The listener dismisses
        // the dialog it belongs to: managed dialog 5, or one opened from a link (previousDialogId
        // of -1).
        final Dialog[] linked = new Dialog[1];
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public final void onClick(final View view) {
                // The listener reaches its own dialog through this one-element array, filled once
                // the dialog has been built below.
                linked[0].dismiss();
                final int id = view.getId();
                if (id == DialogButton.ACCEPT_BUTTON.getId()) {
                    // Only when both confirmation texts are empty does accepting send directly.
                    if (TextUtils.isEmpty(service.getConfirmationText()) && TextUtils.isEmpty(service.getLocalizedConfirmationText())) {
                        MpActivity.this.showDialog(3);
                        MpActivity.this.prepareMessage();
                        MpActivity.this.reportPaymentAccepted();
                    }
                    else {
                        MpActivity.this.showDialog(7);
                    }
                }
                else if (id == DialogButton.NEGATIVE_BUTTON.getId()) {
                    MpActivity.this.showDialog(4);
                }
            }
        };
        String[] buttons = new String[3];
        buttons[0] = ResourceUtils.getString(MpActivity.this, "accept_and_buy", new String[0]);
        buttons[1] = null;
        buttons[2] = null;
        // With previousDialogId of -1, for links from the confirmation or action dialogs, no
        // labelled buttons are passed; the accept button is still shown.
        if (previousDialogId == -1) {
            buttons = new String[] { null, null, null };
        }
        final String language = ResourceUtils.getLocale(MpActivity.this).getLanguage();
        String s = service.getLocalizedTermsText();
        // Same language rule as help: English terms replace localized ones when there are none or
        // the language is en.
        if (service.getTermsText() != null && (s == null || "en".equals(language))) {
            s = service.getTermsText();
        }
        final Dialog buildWebDialog = linked[0] = dialogFactory.buildWebDialog(s, buttons, onClickListener);
        buildWebDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                // Cancelling reopens the dialog given by the caller.
                MpActivity.this.showDialog(previousDialogId);
            }
        });
        // For subscriptions the accept button reads "subscribe".
        if (MpActivity.this.service.isSubscription()) {
            ((Button)buildWebDialog.findViewById(DialogButton.ACCEPT_BUTTON.getId())).setText(ResourceUtils.getString(MpActivity.this, "subscribe", new String[0]));
        }
        return buildWebDialog;
    }
    
    /**
     * Lists the card states for selection and writes the chosen code into the action dialog's
     * "__state__" option.
     */
    private Dialog createStateDialog() {
        final CardState[] states = CardState.list();
        String s;
        if (actionDialogBuilder != null) {
            // The current choice comes from the builder's options; with no builder nothing is
            // preselected.
            s = (String) actionDialogBuilder.getOptions().get("__state__");
        }
        else {
            s = null;
        }
        int checked = -1;
        // Row 0 is the "not applicable" string and rows 1 to n are the states; the second column
        // is left empty.
        final String[] array = new String[states.length + 1];
        final String[] array2 = new String[states.length + 1];
        array[0] = ResourceUtils.getString(this, "cc_card_state_na", new String[0]);
        final int length = states.length;
        for (int i = 0; i < length; i++) {
            final CardState state = states[i];
            // Shows each name with its first letter upper case and the rest lower case, e.g. "NEW
            // YORK" gives "New york".
            array[i + 1] = state.displayName.substring(0, 1).toUpperCase() + state.displayName.substring(1).toLowerCase();
            // The first state whose code equals the stored value, ignoring case, is checked; a
            // match on the second state checks row 2.
            if (checked == -1 && s != null && s.equalsIgnoreCase(states[i].code)) {
                checked = i + 1;
            }
        }
        // An empty stored value checks row 0; null or an unknown code leaves no row checked.
        if (checked == -1 && s != null && s.equals("")) {
            checked = 0;
        }
        final ChecklistAdapter checklistAdapter = new ChecklistAdapter(this, array, array2);
        final Dialog create = new AlertDialog.Builder(this).setSingleChoiceItems(checklistAdapter, checked, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                if (actionDialogBuilder != null) {
                    // Row 0 stores the empty string, any other row the code of state which - 1.
                    actionDialogBuilder.getOptions().put("__state__", (which > 0) ? CardState.list()[which - 1].code : "");
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                // Cancelling removes the dialog so the next showing rebuilds it from the current
                // option.
                MpActivity.this.removeDialog(16);
            }
        }).create();
        create.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return create;
    }
    
    /**
     * Chooses a user message and analytics event from the failure, then either falls back to the
     * widget flow or finishes with a zero-status result.
     */
    @Override
    public final void onFetchFailed(final IOException ex) {
        fetching = false;
        // Stays -1 for plain IO errors, which carry no code.
        int n = -1;
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        String s;
        if (ex instanceof FetchException) {
            final FetchException ex2 = (FetchException)ex;
            n = ex2.getCode();
            // The reason defaults to the exception message; the -2 and default cases replace it
            // with the detail.
            hashMap.put("Reason", ex2.getMessage());
            switch (n) {
                case -2: {
                    hashMap.put("Reason", ex2.getDetail());
                    Analytics.track("Fetching failed (no data)", hashMap);
                    s = ResourceUtils.getString(this, "fetching_fail_no_data", new String[0]);
                    break;
                }
                case -9: {
                    Analytics.track("Fetching failed (disabled country)", hashMap);
                    // For this code the detail itself is shown to the user.
                    s = ex2.getDetail();
                    break;
                }
                case -74: {
                    s = ResourceUtils.getString(this, "fetching_fail_no_data", new String[0]);
                    break;
                }
                case -72: {
                    Analytics.track("Fetching failed (airplane mode)", hashMap);
                    s = ResourceUtils.getString(this, "fetching_fail_airplane_mode_enabled", new String[0]);
                    break;
                }
                case 2: {
                    s = ex2.getMessage();
                    break;
                }
                case 1: {
                    s = ex2.getMessage();
                    break;
                }
                case 72:
                case 7: {
                    Analytics.track("Fetching failed (unsupported network)", hashMap);
                    s = ResourceUtils.getString(this, "fetching_fail_unsupported_network", new String[0]);
                    break;
                }
                case 5:
                case 6:
                case 31:
                case 51: {
                    Analytics.track("Fetching failed (unsupported country)", hashMap);
                    s = ResourceUtils.getString(this, "fetching_fail_unsupported_country", new String[0]);
                    break;
                }
                case 21: {
                    Analytics.track("Fetching failed (forced widget fallback)", hashMap);
                    s = ex2.getMessage();
                    break;
                }
                default: {
                    hashMap.put("Reason", ex2.getDetail());
                    Analytics.track("Fetching failed (generic)", hashMap);
                    s = ResourceUtils.getString(this, "fetching_fail_generic", new String[0]);
                    break;
                }
            }
            // Every coded failure is logged with its detail, whichever case was taken.
            Log.debug("Service fetch failed: " + ex2.getDetail(), ex2);
        }
        else {
            hashMap.put("Reason", "IO error: " + ex.getMessage());
            Analytics.track("Fetching failed (generic)", hashMap);
            s = ResourceUtils.getString(this, "fetching_fail_generic", new String[0]);
            Log.warn("Service fetch failed", ex);
        }
        // With network access and widget fallback enabled, a widget service replaces the fetch
        // result, the code is kept for the widget dialog, and the placeholder message is built.
        if (Device.isNetworkAvailable(this) && Widget.fallbackEnabled) {
            service = Widget.createService(MpActivity.this.serviceId, MpActivity.this.appSecret);
            fetchingErrorCode = n;
            createBillingMessage();
        }
        else {
            // Otherwise the loading dialog goes, a short toast shows the message, and the flow
            // ends with a zero-status OK result.
            removeDialog(0);
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
            finishWithResult();
        }
    }
    
    @Override
    public final void onServiceFetched(Service service) {
        // Success clears the fetching flag and any earlier error code and closes the loading
        // dialog.
        this.service = service;
        fetching = false;
        fetchingErrorCode = 0;
        removeDialog(0);
        // Billing type 3 takes the widget path directly, with no multiplier and no service start.
        if (service.getBillingType() == 3) {
            createBillingMessage();
        }
        else {
            // Scales every price once by the caller's multiplier, skipped at exactly 1.0.
            if (creditsMultiplier != 1.0) {
                Log.debug(String.format("Set credits multiplier to %.2f", creditsMultiplier));
                Price price;
                for (int i = 0; i < service.getPriceCount(); ++i) {
                    price = service.getPrice(i);
                    price.applyMultiplier(creditsMultiplier);
                }
            }
            // Starting the service with the service bundle keeps it running beyond the binding.
            startService(new Intent(this, MpService.class).putExtra("com.fortumo.android.extra.SERVICE", service.toBundle()));
            if (service.hasVirtualCredits()) {
                // Default credit choice is second-to-last: 4 prices give index 2, 1 price gives
                // index 0.
                creditPriceIndex = Math.max(0, service.getPriceCount() - 2);
            }
            // Virtual credits and productType 1 cannot be combined; the flow ends through
            // onPurchaseResult with the current message.
            if (service.hasVirtualCredits() && productType == 1) {
                Log.warn("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
                Toast.makeText(this, "Could not make payment since non-consumable payments are not supported for services with virtual credit sales", Toast.LENGTH_LONG).show();
                onPurchaseResult(message);
            }
            else if (service.getPriceCount() > 0) {
                // Billing type 4 skips the price dialog: the processing dialog shows, the message
                // is built, and sending follows 500 ms later.
                if (service.getBillingType() == 4) {
                    showDialog(3);
                    prepareMessage();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            MpActivity.this.reportPaymentAccepted();
                        }
                    }, 500L);
                    return;
                }
                Log.debug("Show payment dialog");
                // Set before dialog 2 is shown, as the factory reads features when the dialog is
                // first built.
                dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", String.valueOf(service.isReverseButtonOrder()));
                removeDialog(0);
                showDialog(2);
                Analytics.track("Payment dialog displayed", getEventParams());
            }
            else {
                // A service with no prices ends with a zero-status result.
                finishWithResult();
            }
        }
    }
    
    @Override
    public void finish() {
        // Every ending path goes through finish, so the key is written whenever the activity
        // closes with one set.
        if (finishKey != null) {
            final SharedPreferences.Editor edit = getSharedPreferences("com.fortumo.android.PREFS", MODE_PRIVATE).edit();
            edit.putBoolean(finishKey, true);
            Prefs.save(edit);
        }
        super.finish();
    }
    
    // Builds a zero-priced placeholder message and shows the widget dialog.
    private void createBillingMessage() {
        // Placeholder price with zero amounts and "unknown" keyword and shortcode, appended to the
        // service's price list.
        final Price price = new Price();
        price.setCreditAmount("0");
        price.setVat("0");
        price.setCurrency("EUR");
        price.setAmount("0.00");
        price.setVatIncluded(true);
        price.setKeyword("unknown");
        price.setShortcode("unknown");
        service.addPrice(price);
        final Purchase.Builder builder = new Purchase.Builder(service);
        builder.setUserId(Device.getUserId(this));
        builder.setProduct(productName, productType);
        builder.setPrice(price);
        // The message is saved to the database before dialog 13 is shown, which needs it non-null.
        message = builder.build();
        final Database database = Database.getInstance(getApplicationContext());
        message.save(database.open());
        database.close();
        showDialog(13);
    }
    
    @Override
    public final void onPurchaseResult(final Purchase purchase) {
        // Closes the processing dialog, then does the result work on the main looper whatever
        // thread called.
        removeDialog(3);
        if (purchase != null) {
            Analytics.track("message status", Integer.toString(purchase.getBillingStatus()));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // A null purchase counts as status 0 and ends as cancelled.
                final int status = (purchase == null) ? 0 : purchase.getBillingStatus();
                if (status == 0) {
                    MpActivity.this.finishCancelled();
                    return;
                }
                final Intent intent = new Intent();
                intent.putExtra(RESULT_SERVICE_ID, purchase.getServiceId());
                intent.putExtra(RESULT_BILLINGSTATUS, status);
                intent.putExtra(RESULT_MESSAGEID, purchase.getMessageId());
                intent.putExtra(RESULT_PRODUCT_NAME, purchase.getProductName());
                intent.putExtra(RESULT_PRODUCT_TYPE, purchase.getProductType());
                intent.putExtra(RESULT_USER_ID, purchase.getUserId());
                intent.putExtra(RESULT_PAYMENT_CODE, purchase.getPaymentCode());
                // Price extras are added only for status 2 with a known service, and credit extras
                // only when it sells virtual credits.
                if (service != null && status == 2) {
                    intent.putExtra(RESULT_PRICE_CURRENCY, purchase.getPriceCurrency());
                    intent.putExtra(RESULT_PRICE_AMOUNT, purchase.getPriceAmount());
                    if (service.hasVirtualCredits()) {
                        intent.putExtra(RESULT_CREDIT_NAME, purchase.getCreditName());
                        intent.putExtra(RESULT_CREDIT_AMOUNT, purchase.getCreditAmount());
                    }
                }
                setResult(RESULT_OK, intent);
                String s = null;
                // Billing type 4 gets no status dialog or toast; other types react per status.
                if (service == null || service.getBillingType() != 4) {
                    switch (status) {
                        case 1: {
                            // Status 1 shows the pending dialog unless the known service says not
                            // to, in which case the activity finishes at once.
                            if (service != null && !service.showsPendingDialog()) {
                                MpActivity.this.finish();
                                break;
                            }
                            MpActivity.this.showDialog(8);
                            break;
                        }
                        case 2: {
                            // Status 2 with a service toasts the amount and product: credit amount
                            // and name for virtual credits, else the display string extra, e.g.
                            // "1.99 EUR" and "100 Gold".
                            if (service != null) {
                                final String amount = purchase.getPriceAmount() + " " + purchase.getPriceCurrency();
                                String product = MpActivity.this.getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
                                if (service.hasVirtualCredits()) {
                                    product = purchase.getCreditAmount() + " " + purchase.getCreditName();
                                }
                                if (!TextUtils.isEmpty(product)) {
                                    s = String.format(ResourceUtils.getString(MpActivity.this, "payment_success_product", new String[0]), amount, product);
                                    break;
                                }
                                s = String.format(ResourceUtils.getString(MpActivity.this, "payment_success", new String[0]), amount);
                                break;
                            }
                            // Status 2 without a service uses the already-purchased string.
                            s = ResourceUtils.getString(MpActivity.this, "nonconsumable_already_purchased", new String[0]);
                            break;
                        }
                        case 3: {
                            MpActivity.this.showDialog(9);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                Log.debug(s);
                if (s != null) {
                    Toast.makeText(MpActivity.this, s, Toast.LENGTH_LONG).show();
                }
                // Releases the fetcher and service before finishing or showing a finish dialog.
                MpActivity.this.cleanUp();
                // Statuses 1 and 3 stay open for their finish dialog, whose button finishes;
                // billing type 4 always finishes here.
                if (status != 1 && status != 3 || service != null && service.getBillingType() == 4) {
                    MpActivity.this.finish();
                }
            }
        });
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("com.fortumo.android.key.FETCHING", fetching);
        bundle.putInt("com.fortumo.android.key.FETCHING_ERROR_CODE", fetchingErrorCode);
        bundle.putString(EXTRA_SERVICE_ID, serviceId);
        bundle.putString(EXTRA_IN_APP_SECRET, appSecret);
        bundle.putString(EXTRA_DISPLAY_STRING, displayString);
        bundle.putString(EXTRA_MSISDN, msisdn);
        if (service != null) {
            bundle.putBundle("com.fortumo.android.bundle.SERVICE", service.toBundle());
            bundle.putInt("com.fortumo.android.key.CREDIT_PRICE_INDEX", creditPriceIndex);
        }
        if (actionDialogBuilder != null) {
            bundle.putBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER", actionDialogBuilder.saveState());
        }
    }
    
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }
    
    // Reports a cancelled payment to the caller and closes the activity.
    public final void finishCancelled() {
        // Removes any widget dialog, sets RESULT_CANCELED with status 0, product name and service
        // id, and stores a cancelled record once.
        removeDialog(13);
        final Intent intent = new Intent();
        intent.putExtra(RESULT_BILLINGSTATUS, 0);
        intent.putExtra(RESULT_PRODUCT_NAME, productName);
        intent.putExtra(RESULT_SERVICE_ID, serviceId);
        setResult(RESULT_CANCELED, intent);
        if (!purchaseRecorded) {
            Purchase.storeCancelled(this, serviceId, productName, productType);
            purchaseRecorded = true;
        }
        finish();
    }
    
    /**
     * Ends with RESULT_OK and status 0, the product name and type but no service id, and stores a
     * cancelled record whatever purchaseRecorded says.
     */
    public final void finishWithResult() {
        removeDialog(13);
        final Intent intent = new Intent().putExtra(RESULT_PRODUCT_NAME,productName).putExtra(RESULT_BILLINGSTATUS, 0).putExtra(RESULT_PRODUCT_TYPE, productType);
        setResult(RESULT_OK, intent);
        Purchase.storeCancelled(this, serviceId, productName, productType);
        finish();
    }
    
    /**
     * Closes loading, detaches the fetcher, and stops the service if this activity still owns it.
     */
    private void cleanUp() {
        removeDialog(0);
        if (serviceFetcher != null) {
            serviceFetcher.setCallback(null);
            serviceFetcher = null;
        }
        // The service is stopped only while its callback is still this activity, compared by hash
        // code, so a service registered by a newer instance keeps running.
        if (mpService != null && mpService.getCallback() != null && mpService.getCallback().hashCode() == hashCode()) {
            mpService.setCallback(null);
            mpService.stopSelf();
            this.mpService = null;
        }
    }

    /**
     * Stores the builder for dialog 1 and state saving, gives it the caller's icon, and rebuilds
     * dialog 1; billing type 4 also closes the processing dialog.
     */
    @Override
    public final void onActionDialog(BaseDialog dialog) {
        actionDialogBuilder = dialog;
        int iconResourceId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
        if (iconResourceId != -1) {
            actionDialogBuilder.setMessageResId(iconResourceId);
        }
        if (service.getBillingType() == 4) {
            removeDialog(3);
        }
        // Removing before showing makes the managed dialog build again from the new builder.
        removeDialog(1);
        showDialog(1);
    }
    
    /**
     * Returns a new map each call, holding the service id, so callers can add keys without
     * affecting others.
     */
    final Map getEventParams() {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("service id", serviceId);
        return hashMap;
    }
    
    /**
     * Builds the message from the service and chosen price; does nothing while the service is
     * unbound, leaving message unchanged.
     */
    final void prepareMessage() {
        if (mpService == null) {
            return;
        }
        final Purchase.Builder builder = new Purchase.Builder(service);
        builder.setPriceIndex(creditPriceIndex);
        builder.setUserId(Device.getUserId(this));
        builder.setProduct(productName, productType);
        if (displayString == null) {
            displayString = service.getPrice(creditPriceIndex).getDisplayString();
        }
        message = builder.build();
    }
    
    /**
     * Sends the built message and tracks it; does nothing without a bound service or a message.
     */
    final void reportPaymentAccepted() {
        if (mpService == null || message == null) {
            return;
        }
        // Zero marks that a message has been sent from this instance.
        instanceId = 0;
        mpService.sendMessage(message);
        Analytics.track("currency", message.getPriceCurrency());
        Analytics.track("user id", message.getUserId());
        Analytics.track("virtual credits", service.hasVirtualCredits());
        final String doubleOptIn = Boolean.toString(message.getDoubleOptIn() != 0);
        final Carrier carrier = Device.getCarrier(MpActivity.this);
        final String mcc = carrier.getMcc();
        final String mnc = carrier.getMnc();
        final Map<String, String> eventParams = getEventParams();
        eventParams.put("Double opt-in", doubleOptIn);
        eventParams.put("mcc", mcc);
        eventParams.put("mnc", mnc);
        // Billing type 4 sends without the "Payment accepted" event.
        if (service.getBillingType() != 4) {
            Analytics.track("Payment accepted", eventParams);
        }
    }
    
    /**
     * Holder passed between instances across a configuration change: the fetcher, built message
     * and instance id.
     */
    private static final class RetainedState
    {
        private ServiceFetcher serviceFetcher;
        private Purchase message;
        private int instanceId;
        
        private RetainedState(final ServiceFetcher serviceFetcher, final Purchase message, final int instanceId) {
            this.serviceFetcher = serviceFetcher;
            this.message = message;
            this.instanceId = instanceId;
        }
    }
}
