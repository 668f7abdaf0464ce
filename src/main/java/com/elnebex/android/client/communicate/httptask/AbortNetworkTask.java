/*
 * Cancels a running BetterHttpBaseTask from a background thread by calling its abortAndCancel.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.tasks.JottaAsyncTask;

public class AbortNetworkTask extends JottaAsyncTask<Void, Void, Void> {

	private BetterHttpBaseTask networkTask;

	public AbortNetworkTask(BetterHttpBaseTask taskToAbort) {
		networkTask = taskToAbort;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			networkTask.abortAndCancel();
		} catch (Exception e) {
			// A failure while aborting is only logged, so it does not end this task with an
			// exception.
			JottaLog.e("Ignoring cancel exception... ", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		JottaLog.e("!!!onPostExecute!!!");
	}
}
