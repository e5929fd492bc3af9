/*
 * Pairs a queue for handing work back with a thread-safe task list; poll gives the next task, or
 * null when the list is empty.
 */
package worker;

import dispatch.TaskQueue;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class WorkerState {
    public final TaskQueue queue;
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public WorkerState(TaskQueue queue) {
        this.queue = queue;
    }

    public Runnable poll() {
        return tasks.poll();
    }
}
