/*
 * Wraps a ValueAnimator with a listener; start applies the delay and repeat count, adds the
 * listener, then runs it forwards or in reverse.
 */
package widget;

import android.animation.Animator;
import android.animation.ValueAnimator;

public final class AnimTask {
    public final ValueAnimator animator;
    public Animator.AnimatorListener listener;

    public AnimTask(ValueAnimator animator, Animator.AnimatorListener listener) {
        this.animator = animator;
        this.listener = listener;
    }

    public boolean isReady() {
        return animator.isRunning();
    }

    public void start(int startDelay, int repeatCount, boolean reverse, boolean paused) {
        animator.setStartDelay(startDelay);
        animator.setRepeatCount(repeatCount);
        animator.addListener(listener);
        if (reverse) animator.reverse();
        else animator.start();
        // Pause comes after starting, because pausing an animator that is not running does
        // nothing.
        if (paused) animator.pause();
    }
}
