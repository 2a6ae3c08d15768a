/*
 * Keeps the stored purchases whose status is 1, as read from the database by load; until load
 * runs, the list is empty and count is 0.
 */
package mp.lib.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored purchases still pending.
 */
public final class PendingMessages {
    private final Context context;
    private List<Purchase> messages = new ArrayList<Purchase>();

    public PendingMessages(Context context) {
        this.context = context;
    }

    public void load() {
        messages = Purchase.load(context, "status = ?", "1");
    }

    public int count() {
        return messages.size();
    }

    /**
     * Returns the held list itself, which a later load replaces rather than changes.
     */
    public List<Purchase> getMessages() {
        return messages;
    }
}
