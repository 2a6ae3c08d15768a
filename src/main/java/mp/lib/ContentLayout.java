package mp.lib;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The container that holds a dialog's content.
 */
public class ContentLayout extends LinearLayout {
    public ContentLayout(Context context) {
        super(context);
    }
}
