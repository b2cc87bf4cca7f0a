package dk.jaltator.notifications.logging;

import android.util.Log;

/**
 * The library's log, written to android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "Notifications";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
