/*
 * Sends every log line to the Android log under the one tag "mp", at debug, warning or error
 * level.
 */
package mp.lib;

public final class Log {
    private static final String TAG = "mp";

    /**
     * String.valueOf turns a null message into the text "null" before it reaches the platform log.
     */
    public static void debug(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void debug(Throwable t) {
        android.util.Log.d(TAG, "", t);
    }

    public static void debug(String message, Throwable t) {
        android.util.Log.d(TAG, message, t);
    }

    public static void warn(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        android.util.Log.w(TAG, message, t);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }
}
