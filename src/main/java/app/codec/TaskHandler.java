/*
 * Posts, schedules and cancels Runnables on a task queue, following android.os.Handler's post
 * methods, and reports queue state; every method returns a boolean.
 */
package app.codec;

public interface TaskHandler {
    boolean post(Runnable task);

    boolean postDelayed(Runnable task, long delayMillis);

    boolean postAtFrontOfQueue(Runnable task);

    boolean postAtTime(Runnable task, long delayMillis);

    boolean removeCallbacks(Runnable task);

    boolean hasCallbacks(Runnable task);

    boolean cancel(Runnable task);

    boolean isIdle();

    boolean execute(Runnable task);

    boolean isRunning();

    boolean isQuit();
}
