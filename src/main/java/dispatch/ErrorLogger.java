/*
 * Writes a task failure and its stack trace to the Android error log under the given tag.
 */
package dispatch;

import android.util.Log;

public final class ErrorLogger {
    public static void log(String tag, Throwable error) {
        Log.e(tag, "Task failed", error);
    }
}
