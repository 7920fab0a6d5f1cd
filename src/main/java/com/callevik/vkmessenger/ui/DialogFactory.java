/*
 * Builds the app's dialogs without showing them; callers call show() and dismiss() themselves, as
 * Profile and Registration do with the progress dialog.
 */
package com.callevik.vkmessenger.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogFactory {

	public static Dialog getProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// Not cancelable, so the back key cannot close it; only the caller's dismiss() removes it,
		// which Profile and Registration do in their handlers.
		dialog.setCancelable(false);
		return dialog;
	}

	public static Dialog getOneButtonDialog(Context context, String message, String button,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(button, listener).create();
	}

	public static Dialog getTwoButtonDialog(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(positive, positiveListener)
				.setNegativeButton(negative, negativeListener).create();
	}
}
