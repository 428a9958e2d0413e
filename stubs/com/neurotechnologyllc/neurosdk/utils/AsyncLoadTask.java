/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.utils;

/** Runs its listener's doTask() on a thread of its own; running from start() until doTask() returns or stop(). */
public class AsyncLoadTask {
    public interface Listener {
        void doTask();
    }

    private Listener listener;
    private volatile Thread thread;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return thread != null;
    }

    public synchronized void start() {
        final Listener task = listener;
        Thread worker = new Thread(() -> {
            try {
                task.doTask();
            } finally {
                synchronized (AsyncLoadTask.this) {
                    if (thread == Thread.currentThread()) {
                        thread = null;
                    }
                }
            }
        }, "AsyncLoadTask");
        thread = worker;
        worker.start();
    }

    public synchronized void stop() {
        thread = null;
    }
}
