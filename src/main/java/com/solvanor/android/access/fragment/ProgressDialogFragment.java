/*
 * Indeterminate progress dialog with the given message; the flag tells whether Back may cancel it.
 */
package com.solvanor.android.access.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The message is kept as a string resource id and resolved with getString only when the dialog is
 * built.
 */
public class ProgressDialogFragment extends DialogFragment {
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_CANCELABLE = "cancelable";

	public static ProgressDialogFragment newInstance(int messageRes, boolean cancelable) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_MESSAGE, messageRes);
		args.putBoolean(ARG_CANCELABLE, cancelable);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set on the DialogFragment rather than on the dialog, because the fragment applies its
		// own cancelable flag to the dialog it shows. With false, neither Back nor a touch outside
		// closes it.
		setCancelable(getArguments().getBoolean(ARG_CANCELABLE));
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// Indeterminate mode shows a spinner and no percentage.
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE)));
		return dialog;
	}
}
