package com.elnebex.android.client.data;

/**
 * State of a file revision on the server, as its &lt;state&gt; element names it.
 */
public enum FileState {
    COMPLETED, INCOMPLETE
}
