/*
 * Welcome screen shown only on first launch. A flag in the private SkypeAccessPrefs file decides
 * whether to forward straight to the dashboard or show the welcome layout. Continue clears the
 * flag and moves on to login.
 */
package com.solvanor.android.access.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.solvanor.android.access.R;
import com.solvanor.android.access.logging.Log;

/**
 * Activity to display first launch welcome screen.
 */
public class SkypeAccessActivity extends BaseAcivity {
	private static final String PREFS_NAME = "SkypeAccessPrefs";
	private static final String PREFS_KEY_FIRST_LAUNCH = "firstLaunch";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log log = Log.getInstance(SkypeAccessActivity.class.getSimpleName());

		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		// Defaults to true, so a new install or cleared app data shows the welcome screen again.
		boolean firstLaunch = prefs.getBoolean(PREFS_KEY_FIRST_LAUNCH, true);
		if (!firstLaunch) {
			log.debug("Skipping SkypeAccessActivity");
			startActivity(new Intent(this, DashboardActivity.class));
			finish();
			// Returning here skips setContentView and the button setup, since the activity is
			// already finishing.
			return;
		}

		setContentView(R.layout.welcome);

		findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes the flag synchronously before leaving, so the next launch goes
				// straight to the dashboard.
				prefs.edit().putBoolean(PREFS_KEY_FIRST_LAUNCH, false).commit();

				startActivity(new Intent(SkypeAccessActivity.this, LogInActivity.class));
				finish();

			}
		});
	}
}
