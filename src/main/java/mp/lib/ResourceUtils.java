/*
 * Looks up the app's own string and drawable resources by name, and converts sizes using the
 * screen density.
 */
package mp.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * Strings and images are looked up by name in the package's resources.
 */
public final class ResourceUtils {
    /**
     * With args the placeholders are filled; without, the text comes as it is, so that callers
     * can format it themselves.
     */
    public static String getString(Context context, String name, String[] args) {
        // getIdentifier yields 0 for an unknown name, and the lookup by 0 then throws
        // Resources.NotFoundException; args must not be null, since its length is read.
        String text = context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
        // E.g. the text "%1$s gold" with args {"100"} gives "100 gold".
        return args.length == 0 ? text : String.format(text, (Object[]) args);
    }

    /**
     * A name ending in ".9" is a nine-patch, whose resource is named without it.
     */
    public static Drawable getDrawable(Context context, String name) {
        // E.g. "button.9" looks up the drawable "button".
        String resourceName = name.endsWith(".9") ? name.substring(0, name.length() - 2) : name;
        return context.getResources().getDrawable(context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName()));
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5 + 0.5,
        // so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
