package com.elnebex.android.client.logging;

/**
 * The app's logger; HLLog holds all of its methods.
 */
public abstract class JottaLog extends HLLog {
}
