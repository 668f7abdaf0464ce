package com.elnebex.android.client.tasks;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Work queue of JottaAsyncTask's thread pool. New work goes to the head, so the task asked for
 * last runs first.
 */
public class JottaLinkedBlockingDeque<E> extends LinkedBlockingDeque<E> {

    @Override
    public boolean offer(E e) {
        return offerFirst(e);
    }
}
