/*
 * Abstract base whose submit hands one TaskRunnable, built around this instance, to Oo.a.n0 and
 * returns the resulting bf0; subclasses define execute.
 */
package app.screen;

import com.google.android.gms.internal.ads.Oo;
import com.google.android.gms.internal.ads.bf0;

public abstract class BackgroundTask {
    /**
     * Volatile, so a thread stored through setThread by one thread is visible to others that read
     * it.
     */
    private volatile Thread thread;
    private final Runnable task = new TaskRunnable(this);

    static void setThread(BackgroundTask backgroundTask, Thread thread) {
        backgroundTask.thread = thread;
    }

    public abstract void execute();

    public bf0 submit() {
        return Oo.a.n0(this.task);
    }
}
