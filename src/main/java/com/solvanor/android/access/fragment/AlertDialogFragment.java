/*
 * Message dialog with a title and an OK button that closes it.
 */
package com.solvanor.android.access.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solvanor.android.access.R;

/**
 * Title and message travel in the arguments bundle, so a fragment that the framework re-creates
 * shows the same text. Build instances through newInstance.
 */
public class AlertDialogFragment extends DialogFragment {
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	public static AlertDialogFragment newInstance(String title, String message) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button gets a null listener: an AlertDialog dismisses itself on a button click,
		// so no handler is needed.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(ARG_TITLE))
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton(R.string.btn_ok, null)
				.create();
	}
}
