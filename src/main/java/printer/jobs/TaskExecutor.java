/*
 * Queues jobs and runs each one on a new thread. execute wraps the job and starts it at once when
 * nothing is active. The next job starts only when finish is called, and a drained queue leaves
 * active null.
 */
package printer.jobs;

import java.util.ArrayDeque;

public final class TaskExecutor {
    private static TaskExecutor instance;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) instance = new TaskExecutor();
        return instance;
    }

    public synchronized void execute(Runnable r) {
        tasks.offer(new PrintTask(3, this, r));
        if (active == null) finish();
    }

    public synchronized void finish() {
        active = tasks.poll();
        if (active != null) new Thread(active).start();
    }
}
