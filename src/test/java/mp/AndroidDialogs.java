/*
 * A Robolectric shadow of Activity whose showDialog, dismissDialog and removeDialog call straight
 * through to the real Activity methods. The framework's own managed-dialog table is therefore the
 * one kept, and Host.shown reads that table by reflection.
 */
package mp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric keeps managed dialogs its own way: onPrepareDialog only on the first show, and no
 * dialog saved across a configuration change. This leaves them to Android's Activity code.
 */
@Implements(Activity.class)
public class AndroidDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected void showDialog(int id) {
        // Goes through the two-argument override with no arguments bundle, so both forms reach the
        // real code.
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Dialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Dialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Dialogs.class, activity).removeDialog(id);
    }

    /**
     * direct = true calls Activity's own methods rather than the shadowed ones, which would loop
     * straight back into this class.
     */
    @ForType(value = Activity.class, direct = true)
    interface Dialogs {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
