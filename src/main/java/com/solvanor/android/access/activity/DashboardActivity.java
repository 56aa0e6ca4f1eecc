/*
 * The home screen: hosts one DashboardFragment in the shared single-fragment layout and lets it
 * consume the back key first.
 */
package com.solvanor.android.access.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.solvanor.android.access.R;
import com.solvanor.android.access.fragment.DashboardFragment;

public class DashboardActivity extends FragmentActivity {
	private static final String FRAGMENT_TAG = "dashboard";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment);

		// A restored fragment manager already holds the dashboard.
		if (null == savedInstanceState) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new DashboardFragment(), FRAGMENT_TAG).commit();
		}
	}

	@Override
	public void onBackPressed() {
		DashboardFragment fragment = (DashboardFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (null == fragment || !fragment.onBackButton()) {
			super.onBackPressed();
		}
	}
}
