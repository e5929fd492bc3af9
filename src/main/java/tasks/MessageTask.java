package tasks;

import printer.jobs.PrintTask;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Sends the session's detection queries, one every 1.5 s (long enough for a reply), until the printer answers or all are sent.
public final class MessageTask implements Runnable {
    public final int kind;
    public final Object session;

    public MessageTask(int kind, Object session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void run() {
        // Creates a new single-thread scheduler on each run and hands it to the task.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // First send is immediate, then one every 1500 ms. Fixed-rate runs never overlap: a late
        // run delays the next.
        executor.scheduleAtFixedRate(new PrintTask(2, this, executor), 0, 1500, TimeUnit.MILLISECONDS);
    }
}
