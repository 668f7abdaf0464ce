package com.elnebex.android.client.utility;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * As SizedLIFOScheduledExecutorService, but when maxPending runnables wait, a new one is dropped:
 * the first one scheduled runs.
 */
public class SizedFIFOScheduledExecutorService extends SizedLIFOScheduledExecutorService {

    public SizedFIFOScheduledExecutorService(ScheduledThreadPoolExecutor executor, long maxPending) {
        super(executor, maxPending, false);
    }
}
