/*
 * Hosts one tab holding the supported-networks list and gives that list the first chance to handle
 * the back key. onCreate registers a single tab built from SupportedNetworksFragment with an empty
 * bundle. onBackPressed looks up each pager page by tag and asks any SupportedNetworksFragment
 * found to consume back before the default activity behaviour runs.
 */
package com.solvanor.android.access.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.solvanor.android.access.R;
import com.solvanor.android.access.fragment.SupportedNetworksFragment;

public class SupportedNetworksActivity extends TabFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle supportedNetworksFragmentBundle = new Bundle();
		setTabs(new TabSpec(R.string.lbl_supported_networks,
				SupportedNetworksFragment.class, supportedNetworksFragmentBundle));

		// Set the Menu Items
		setMenuItems(3, 2, 1);
	}

	@Override
	public void onBackPressed() {

		boolean handled = false;
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < tabsAdapter.getCount(); i++) {
			// Builds a tag of the form android:switcher:<pager id>:<index>; a page not registered
			// under that tag yields null, which fails the instanceof check and is skipped.
			Fragment fragment = fm.findFragmentByTag((new StringBuilder())
					.append("android:switcher:").append(findViewById(R.id.pager).getId())
					.append(":").append(i).toString());
			if (fragment instanceof SupportedNetworksFragment) {
				handled = ((SupportedNetworksFragment) fragment).handleOnBackPressed();
				if (handled) {
					break;
				}
			}
		}

		// The default back handling runs only when no page reported that it consumed the key.
		if (!handled) {
			super.onBackPressed();
		}
	}
}
