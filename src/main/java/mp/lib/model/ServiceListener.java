/*
 * Declares the callback through which MpService reports purchase results and dialogs to show.
 */
package mp.lib.model;

import mp.lib.ui.BaseDialog;

public interface ServiceListener {
    /**
     * What MpService reports, on the main thread.
     */
    interface Callback {
        void onPurchaseResult(Purchase purchase);

        void onActionDialog(BaseDialog dialog);
    }
}
