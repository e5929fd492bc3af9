/*
 * Exercises PrintTask kinds that do no printing, chosen by the first constructor argument. Kind 4
 * starts a pending animation, 5 applies a loaded typeface, and 6 drains a worker's task list.
 * Kinds 7 and 8 deliver a value to a callback. Each test builds its inputs directly and runs the
 * task on the test thread.
 */
package printer.jobs;

import static org.junit.Assert.*;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import callback.ValueConsumer;
import dispatch.TaskQueue;
import fonts.TypefaceTarget;
import logging.LogTags;
import widget.AnimTask;
import widget.FontHolder;
import widget.ViewHolderState;
import worker.WorkerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintTaskKindsTest {
    @Test
    public void pendingAnimationStartsOnlyOnAnAttachedView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View attached = new View(activity);
        // setContentView attaches this view to the activity's window, unlike the detached view
        // below.
        activity.setContentView(attached);
        ViewHolderState holder = new ViewHolderState();
        holder.view = attached;
        AnimTask anim = holder.pendingAnim = new AnimTask(ValueAnimator.ofFloat(0, 1), new AnimatorListenerAdapter() {});
        new PrintTask(4, holder, anim).run();
        assertTrue(anim.animator.isStarted());
        assertSame(anim, holder.currentAnim);
        // Once started, the animation moves from pending to current.
        assertNull(holder.pendingAnim);

        ViewHolderState detached = new ViewHolderState();
        detached.view = new View(activity);
        AnimTask waiting = detached.pendingAnim = new AnimTask(ValueAnimator.ofFloat(0, 1), new AnimatorListenerAdapter() {});
        new PrintTask(4, detached, waiting).run();
        assertFalse(waiting.animator.isStarted());
        assertNull(detached.currentAnim);
        // On a detached view the pending animation is dropped without starting, and nothing
        // becomes current.
        assertNull(detached.pendingAnim);
    }

    @Test
    public void loadedTypefaceGoesToAnAttachedHolderOnly() {
        FontHolder holder = new FontHolder();
        holder.textView = new TextView(RuntimeEnvironment.getApplication());
        holder.attached = true;
        // Passed through a WeakReference; an attached holder gets the typeface on both its view
        // and its own field.
        new PrintTask(5, Typeface.MONOSPACE, new WeakReference<>(holder)).run();
        assertSame(Typeface.MONOSPACE, holder.textView.getTypeface());
        assertSame(Typeface.MONOSPACE, holder.typeface);

        FontHolder detached = new FontHolder();
        detached.textView = new TextView(RuntimeEnvironment.getApplication());
        new PrintTask(5, Typeface.MONOSPACE, new WeakReference<>(detached)).run();
        // An unattached holder keeps the view's old typeface and records none.
        assertNotSame(Typeface.MONOSPACE, detached.textView.getTypeface());
        assertNull(detached.typeface);
    }

    @Test
    public void workerRuns16TasksThenHandsTheRestToItsQueue() {
        List<Runnable> handedBack = new ArrayList<>();
        WorkerState worker = new WorkerState(new TaskQueue(handedBack::add));
        int[] runs = new int[20];
        // Tasks 1..19 go on the worker's list, and slot 0 counts the task given to PrintTask
        // itself; task 5 throws, to show that one failure is logged without stopping the rest.
        for (int i = 1; i < 20; i++) {
            int n = i;
            worker.tasks.add(() -> {
                runs[n]++;
                if (n == 5) throw new IllegalStateException("task 5");
            });
        }
        new PrintTask(6, worker, (Runnable) () -> runs[0]++).run();
        // The given task plus 15 listed ones make 16, and the last four are left over.
        assertEquals(16, Arrays.stream(runs).sum());
        // The leftover work goes to the queue's executor as one Runnable.
        assertEquals(1, handedBack.size());

        handedBack.get(0).run();
        int[] once = new int[20];
        Arrays.fill(once, 1);
        // Running that Runnable finishes tasks 16..19, so each of slots 0..19 ran exactly once.
        assertArrayEquals(once, runs);
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(LogTags.TAG);
        assertEquals(1, logged.size());
        // Only task 5's exception is logged, under LogTags.TAG.
        assertEquals("task 5", logged.get(0).throwable.getMessage());
    }

    @Test
    public void typefaceGoesToTheTargetsCallback() {
        List<Typeface> loaded = new ArrayList<>();
        TypefaceTarget target = new TypefaceTarget();
        target.callback = loaded::add;
        new PrintTask(7, Typeface.SERIF, target).run();
        // Kind 7 hands the typeface to the target's callback exactly once.
        assertEquals(List.of(Typeface.SERIF), loaded);
    }

    @Test
    public void valueGoesToTheConsumer() {
        List<Object> accepted = new ArrayList<>();
        new PrintTask(8, "value", (ValueConsumer) accepted::add).run();
        // Kind 8 hands the value to the ValueConsumer once.
        assertEquals(List.of("value"), accepted);
    }
}
