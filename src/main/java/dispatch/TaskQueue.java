/*
 * Wraps an Executor: schedule passes the task straight to it. canContinue turns false only after
 * an ExecutorService executor has been shut down; any other executor always continues.
 */
package dispatch;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import worker.WorkerState;

public final class TaskQueue {
    public final Executor executor;

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    public void schedule(WorkerState worker, Runnable task) {
        executor.execute(task);
    }

    public boolean canContinue(WorkerState worker) {
        return !(executor instanceof ExecutorService && ((ExecutorService) executor).isShutdown());
    }
}
