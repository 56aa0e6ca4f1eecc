/*
 * Shows a hotspot provider's promotion message with a close button.
 */
package com.solvanor.android.access.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solvanor.android.access.R;

/**
 * The message is kept in the arguments so a re-created fragment shows it again. The dialog has no
 * title.
 */
public class PromoDialogFragment extends DialogFragment {
	private static final String ARG_MESSAGE = "message";

	public static PromoDialogFragment newInstance(String message) {
		PromoDialogFragment fragment = new PromoDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The close button's listener is null because the AlertDialog dismisses itself when the
		// button is clicked.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton(R.string.promo_dialog_close_button, null)
				.create();
	}
}
