/*
 * Shows a modal progress spinner through a single static dialog, so at most one is tracked at a
 * time. Each show overload fills in defaults and reaches the six-argument version, which dismisses
 * the dialog held so far before creating a new one; dismissDialog closes it and clears the
 * reference.
 */
package com.elnebex.android.client.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;

public class JottaProgressDialog extends Dialog {

	private static JottaProgressDialog jottaProgressDialog = null;

	/**
	 * The plain form is indeterminate and cannot be cancelled by the user.
	 */
	public static JottaProgressDialog show(Context context) {
		return show(context, null, null, true, false);
	}

	public static JottaProgressDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static JottaProgressDialog show(
			Context context,
			CharSequence title,
			CharSequence message,
			boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	public static JottaProgressDialog show(
			Context context,
			CharSequence title,
			CharSequence message,
			boolean indeterminate,
			boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static JottaProgressDialog show(
			Context context,
			CharSequence title,
			CharSequence message,
			boolean indeterminate,
			boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		
		dismissDialog();

		try {
			jottaProgressDialog = new JottaProgressDialog(context);
			jottaProgressDialog.setTitle(title);

			jottaProgressDialog.setCancelable(cancelable);

			jottaProgressDialog.setOnCancelListener(cancelListener);

			// The content is only a wrap-content ProgressBar; the window look comes from the
			// NewDialog style set in the constructor.
			jottaProgressDialog.addContentView(
					new ProgressBar(context), 
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

			Utility.showDialogSafe(jottaProgressDialog);

		} catch (WindowManager.BadTokenException e) {
			JottaLog.ex(e);

		} catch(Exception ex) {
			JottaLog.ex(ex);
		}
		
		return jottaProgressDialog;
	}

	public static void dismissDialog() {
		if (jottaProgressDialog != null) {
			Utility.dismissDialogSafe(jottaProgressDialog);
			// Clearing the field makes a second call do nothing.
			jottaProgressDialog = null;
		}
	}

	public JottaProgressDialog(Context context) {
		super(context,R.style.NewDialog);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
