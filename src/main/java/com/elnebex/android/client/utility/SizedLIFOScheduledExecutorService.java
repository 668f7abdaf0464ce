/*
 * Wraps a ScheduledThreadPoolExecutor so that delayed one-shot Runnables are bounded. schedule
 * keeps their futures in a deque and prunes those already due. When maxPending futures remain, it
 * either cancels the oldest or returns the newest existing future instead of scheduling.
 * Callables, periodic tasks, execute and the lifecycle methods pass straight to the wrapped
 * executor and are neither counted nor limited.
 */
package com.elnebex.android.client.utility;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ScheduledThreadPoolExecutor that holds at most maxPending runnables waiting for their time.
 * When one more is scheduled, the one that waited longest is cancelled: the last one scheduled
 * runs.
 */
public class SizedLIFOScheduledExecutorService extends AbstractExecutorService implements ScheduledExecutorService {

    private final ScheduledThreadPoolExecutor executor;
    private final long maxPending;
    private final boolean keepNewest;
    /**
     * Futures of Runnables from schedule, oldest first; only schedule touches the deque, and it
     * holds this object's lock.
     */
    private final Deque<ScheduledFuture<?>> pending = new ArrayDeque<ScheduledFuture<?>>();

    public SizedLIFOScheduledExecutorService(ScheduledThreadPoolExecutor executor, long maxPending) {
        this(executor, maxPending, true);
    }

    /**
     * @param keepNewest when full, true cancels the oldest waiting runnable, false drops the new
     *                   one and returns the future of the last one waiting
     */
    protected SizedLIFOScheduledExecutorService(ScheduledThreadPoolExecutor executor, long maxPending, boolean keepNewest) {
        this.executor = executor;
        this.maxPending = maxPending;
        this.keepNewest = keepNewest;
    }

    @Override
    public synchronized ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        for (Iterator<ScheduledFuture<?>> it = pending.iterator(); it.hasNext(); ) {
            // Futures whose time has come, whether they have run or not, stop counting as waiting.
            if (it.next().getDelay(TimeUnit.NANOSECONDS) <= 0) {
                it.remove();
            }
        }
        // With maxPending 2 and two futures still waiting, LIFO cancels the first one and adds the
        // new one, keeping 2 waiting; FIFO returns the second waiting future and schedules
        // nothing.
        if (pending.size() >= maxPending) {
            if (!keepNewest) {
                return pending.peekLast();
            }
            // cancel(false) does not interrupt a run that is already under way.
            pending.pollFirst().cancel(false);
        }
        // The future is recorded only after scheduling succeeds, so a rejected schedule leaves the
        // deque unchanged apart from any cancellation above.
        ScheduledFuture<?> future = executor.schedule(command, delay, unit);
        pending.addLast(future);
        return future;
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return executor.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return executor.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }
}
