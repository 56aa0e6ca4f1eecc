/*
 * Asks once whether the app may use the location. Allow turns the location preference on, and
 * either answer is reported to the target fragment as a LocationNotificationDialogListener.
 * wasShown tells whether the question was already asked.
 */
package com.solvanor.android.access.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.solvanor.android.access.R;

/**
 * The caller must set a target fragment that implements LocationNotificationDialogListener,
 * because onCreateDialog casts getTargetFragment to it.
 */
public class LocationNotificationDialogFragment extends DialogFragment {
	private static final String PREFS_KEY_SHOWN = "locationNotificationShown";

	public interface LocationNotificationDialogListener {
		void onPositiveButtonClick();

		void onNegativeButtonClick();
	}

	/**
	 * Returns false until onCreateDialog first writes the flag into the default shared
	 * preferences.
	 */
	public static boolean wasShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_KEY_SHOWN, false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		// The flag is saved when the dialog is built, before any answer, so closing the dialog
		// with Back still counts as shown. commit writes the preference synchronously.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFS_KEY_SHOWN, true).commit();
		final LocationNotificationDialogListener listener = (LocationNotificationDialogListener) getTargetFragment();
		return new AlertDialog.Builder(context)
				.setTitle(R.string.loc_rep_dialog_title)
				.setMessage(R.string.loc_rep_dialog_message)
				.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Allow stores the use-location preference as true before the listener is
						// called, so the listener already sees it set. Do not allow leaves the
						// preference as it was.
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putBoolean(context.getString(R.string.preference_key_use_location), true).commit();
						listener.onPositiveButtonClick();
					}
				})
				.setNegativeButton(R.string.do_not_allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onNegativeButtonClick();
					}
				})
				.create();
	}
}
