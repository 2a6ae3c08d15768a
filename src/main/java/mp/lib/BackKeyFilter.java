package mp.lib;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes the repeats of a held back key, so one back press cancels only the dialog on top. Every
 * other key goes on.
 */
public final class BackKeyFilter implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() > 0;
    }
}
