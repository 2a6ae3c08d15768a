/*
 * Runs MpActivity the way the platform would. Every Host binds its own MpService to the
 * application, launch builds the activity from a parcelled intent, and await drives the main
 * looper and service starts until a condition holds. shown reads the activity's managed dialogs by
 * id, and the static helpers find a dialog's views by DialogButton id or read its web view's HTML.
 */
package mp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mp.lib.ui.DialogButton;
import mp.stub.BillingServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does for MpActivity what Android does: binds and starts MpService, runs the main looper as time
 * goes by. The stand-in billing server runs for the whole test run.
 */
public final class Host {
    /**
     * Static, so one server and one mp.server system property serve every Host and every test
     * class in the JVM; a start failure surfaces as an IllegalStateException during class
     * initialisation.
     */
    public static final BillingServer SERVER = start();
    public final Application app = RuntimeEnvironment.getApplication();
    public final MpService service = Robolectric.buildService(MpService.class).create().get();
    /**
     * Service intents that are not for MpService; await collects them here instead of running
     * them.
     */
    public final List<Intent> started = new ArrayList<Intent>();
    /**
     * Set by launch; activity() and the result helpers throw NullPointerException before it is
     * set.
     */
    public ActivityController<MpActivity> controller;

    private static BillingServer start() {
        try {
            BillingServer server = new BillingServer();
            System.setProperty("mp.server", server.getUrl());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Host() {
        // Binding to MpService from the application hands back this Host's own service binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MpService.class), service.onBind(null));
    }

    public static Intent intent(String serviceId, String appSecret) {
        return new Intent(RuntimeEnvironment.getApplication(), MpActivity.class)
                .putExtra(MpActivity.EXTRA_SERVICE_ID, serviceId)
                .putExtra(MpActivity.EXTRA_IN_APP_SECRET, appSecret)
                .putExtra(MpActivity.EXTRA_PRODUCT_NAME, "coins");
    }

    /**
     * Starts the activity with the intent as another app sends it: parcelled.
     */
    public MpActivity launch(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Writing the intent and reading it back from position 0 gives the activity a fresh copy,
        // so only extras that survive parcelling arrive.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // setup() runs create, start and resume before returning, so dialogs shown during startup
        // already exist.
        controller = Robolectric.buildActivity(MpActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        return controller.get();
    }

    public MpActivity activity() {
        return controller.get();
    }

    /**
     * Runs the main looper, and hands MpService the intents it is started with, until the
     * condition holds; fails after 20 s.
     */
    public void await(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, while each turn only advances the looper's clock by
        // 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Drains every queued service start on each turn: MpService starts run at once with
            // flags 0 and startId 1, and all others wait in started.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(MpService.class.getName())) {
                    service.onStartCommand(intent, 0, 1);
                } else {
                    started.add(intent);
                }
            }
            // The condition is checked only after the looper and services have run, so even a
            // condition that is true at once costs one turn.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The real sleep gives threads outside the looper time to run.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public Dialog awaitDialog(int id) {
        await(() -> shown(id) != null);
        return shown(id);
    }

    public void awaitFinish() {
        await(() -> activity().isFinishing());
    }

    /**
     * The activity's managed dialog of that id, if it is showing.
     */
    public Dialog shown(int id) {
        try {
            // Reads Activity's private managed-dialog table, which is filled only because
            // AndroidDialogs leaves showDialog to the real Activity code.
            Field field = Activity.class.getDeclaredField("mManagedDialogs");
            field.setAccessible(true);
            SparseArray<?> dialogs = (SparseArray<?>) field.get(activity());
            Object managed = dialogs == null ? null : dialogs.get(id);
            if (managed == null) {
                return null;
            }
            Field dialogField = managed.getClass().getDeclaredField("mDialog");
            dialogField.setAccessible(true);
            Dialog dialog = (Dialog) dialogField.get(managed);
            // A dialog that was created but is no longer showing counts as not shown.
            return dialog.isShowing() ? dialog : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static View view(Dialog dialog, DialogButton button) {
        // Works because the views carry DialogButton.getId values; returns null when the dialog
        // has no such view.
        return dialog.findViewById(button.getId());
    }

    public static String text(Dialog dialog, DialogButton button) {
        return ((TextView) view(dialog, button)).getText().toString();
    }

    public static void click(Dialog dialog, DialogButton button) {
        view(dialog, button).performClick();
    }

    /**
     * The HTML a dialog's web view shows.
     */
    public static String html(Dialog dialog) {
        // Takes the first WebView found depth-first and returns the data from its last
        // loadDataWithBaseURL call.
        return shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
    }

    public static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public int resultCode() {
        return shadowOf(activity()).getResultCode();
    }

    public Intent result() {
        return shadowOf(activity()).getResultIntent();
    }
}
