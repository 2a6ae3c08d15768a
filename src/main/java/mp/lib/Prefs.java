/*
 * Commits a preferences editor with apply, which updates memory at once and writes to disk in the
 * background.
 */
package mp.lib;

import android.content.SharedPreferences;

public final class Prefs {
    public static void save(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
