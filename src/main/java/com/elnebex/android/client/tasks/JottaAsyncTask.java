/*
 * Runs one piece of work off the main thread and delivers progress and the result on the main
 * looper. executeOnExecutor moves a PENDING task to RUNNING, calls onPreExecute on the calling
 * thread and gives a single FutureTask to the executor. That future sets the thread priority and
 * runs doInBackground, and its done() posts the result to MAIN_HANDLER, where onPostExecute runs
 * unless the task was cancelled and the status becomes FINISHED. cancel, publishProgress and
 * postResult share the cancelled flag.
 */
package com.elnebex.android.client.tasks;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's AsyncTask: doInBackground runs on a worker thread at the task's priority, the
 * other callbacks on the main looper, wherever the task was started. Unlike android.os.AsyncTask,
 * a task whose executor rejected it stays PENDING and can be executed again.
 */
public abstract class JottaAsyncTask<Params, Progress, Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private static final int CORE_POOL_SIZE = 5;
    private static final int KEEP_ALIVE_SECONDS = 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "JottaAsyncTask #" + count.getAndIncrement());
        }
    };

    /**
     * Runs up to five tasks at once; the newest waiting task is taken first.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE,
            KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new JottaLinkedBlockingDeque<Runnable>(), THREAD_FACTORY);

    /**
     * Runs one task at a time, in the order they were executed.
     */
    public static final Executor SERIAL_EXECUTOR = new Executor() {
        // Wrappers waiting their turn; the oldest is polled next.
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        private Runnable active;

        @Override
        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        // This is in finally so that a task that throws still starts the next one;
                        // otherwise active would stay set and the queue would stall.
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            // An empty deque leaves active null, so the next execute starts its task at once.
            active = tasks.poll();
            if (active != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    };

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private volatile Status status = Status.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final int threadPriority;
    private Params[] params;
    private final FutureTask<Result> future;

    public JottaAsyncTask() {
        this(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * true gives background priority and false the default priority; null throws
     * NullPointerException when unboxed.
     */
    public JottaAsyncTask(Boolean isBackgroundTask) {
        this(isBackgroundTask ? Process.THREAD_PRIORITY_BACKGROUND : Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * @param priority the worker thread's priority while the task runs, as android.os.Process
     *                 gives them
     */
    public JottaAsyncTask(int priority) {
        this.threadPriority = priority;
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                // Set on each run because pool threads are reused and would otherwise keep the
                // last task's priority.
                Process.setThreadPriority(threadPriority);
                // params is assigned in executeOnExecutor before the future is handed to the
                // executor, so it is set by the time this runs.
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    // A throw from doInBackground arrives here as ExecutionException and is
                    // rethrown with its cause; cancellation or interruption posts null instead.
                    result = get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (CancellationException e) {
                    // the result stays null
                } catch (Exception e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                }
                postResult(result);
            }
        };
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    public final Status getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * With mayInterruptIfRunning, the worker thread is interrupted.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even when the future has already finished and cancel returns false, so a
        // result still queued on the main looper is dropped.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final JottaAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    public final JottaAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        // A task runs at most once: RUNNING or FINISHED throws, and only a rejection returns the
        // task to PENDING.
        if (status != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = Status.RUNNING;
        // Runs on the caller's thread before the executor sees the future; after a rejection it
        // runs again on the next try.
        onPreExecute();
        this.params = params;
        try {
            executor.execute(future);
        } catch (RejectedExecutionException e) {
            status = Status.PENDING;
            throw e;
        }
        return this;
    }

    protected final void publishProgress(final Progress... values) {
        // Checked only when posting, so an update already queued still runs after a later cancel.
        if (!isCancelled()) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    private void postResult(final Result result) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // Checked at delivery on the main thread, so a cancel after doInBackground
                // returned still skips onPostExecute; FINISHED is set either way.
                if (!isCancelled()) {
                    onPostExecute(result);
                }
                status = Status.FINISHED;
            }
        });
    }
}
