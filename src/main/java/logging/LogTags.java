/*
 * Tag under which failing worker tasks are logged, as the tests check.
 */
package logging;

public final class LogTags {
    public static final String TAG = "TaskWorker";
}
