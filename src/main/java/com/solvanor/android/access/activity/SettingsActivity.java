/*
 * Preference screen whose connection group is enabled only while the SW service is bound.
 * Preference changes are pushed into the service or the system. The session length goes to
 * setSessionLen, then a redetect unless the SW state is connected. Turning location off stops
 * HotspotLocation, and the auto-launch checkbox enables or disables the AlConnectionReceiver
 * component. updateValues then refreshes the summary and makes the checkbox mirror the receiver's
 * real enabled state. The change listener is active only between onResume and onPause.
 */
package com.solvanor.android.access.activity;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.solvanor.android.access.R;
import com.solvanor.android.access.SwServiceConnection;
import com.solvanor.android.access.receiver.AlConnectionReceiver;
import com.solvanor.android.access.service.HotspotLocation;
import com.solvanor.android.access.service.SkypeWiFi;
import com.solvanor.android.access.service.SwTypes;

public class SettingsActivity extends PreferenceActivity
		implements  SharedPreferences.OnSharedPreferenceChangeListener, SkypeWiFi.SwStateChangedListener {

	private SkypeWiFi.SwService mSw = null;
	/**
	 * Written back when the entered session length does not parse as an integer.
	 */
	private final static String DEFAULT_SESSION_LEN = "30";
	/**
	 * Stays Unknown until onSwStateChanged reports; any state other than Connected makes a
	 * session-length change trigger a redetect.
	 */
	private SwTypes.SkypeWiFiState mSwState = SwTypes.SkypeWiFiState.SKSkypeWiFiStateUnknown;
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// The connection group stays disabled until onSwReady enables it.
		disableLibPreferences();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bind SW service
		Intent intent = new Intent(this, SkypeWiFi.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mConnection.uninit();
		unbindService(mConnection);
	}
	
	private SwServiceConnection mConnection = new SwServiceConnection() {

		@Override
		public void onSwReady(SkypeWiFi.SwService service) {
			mSw = service;
			// The state listener is attached before the group is enabled, so mSwState can follow
			// the service once edits are possible.
			mSw.bindSwState(SettingsActivity.this);
			enableLibPreferences();
		}
		
		@Override
		public void uninit() {
			super.uninit();
			// Detaches the state listener when a service is held, and in every case disables the
			// connection group again.
			if (null != mSw) {
				mSw.unbindSwState(SettingsActivity.this);
			}
			disableLibPreferences();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mSw = null;
			uninit();
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Changes made while paused reach no listener; calling updateValues here re-syncs the
		// checkbox with a receiver state changed elsewhere.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateValues();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	private void updateValues() {
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Max session len
		Preference preference = findPreference(getString(R.string.preference_key_session_len));
		// An unset key gives an empty string, so the summary then shows an empty value.
		String val = sh.getString(getString(R.string.preference_key_session_len), "");
		// The stored text is substituted into the summary template, e.g. "30" placed where the
		// format has its placeholder.
		preference.setSummary(String.format(getString(R.string.settings_session_len_summary), val));
		
		// Auto-launch for WiFi connection
		CheckBoxPreference al_preference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_autolaunch));
		ComponentName al_receiver = new ComponentName(this, AlConnectionReceiver.class);
		PackageManager pm = getPackageManager();
		int al_receiver_state = pm.getComponentEnabledSetting(al_receiver);
		// Any state other than DISABLED, including DEFAULT, counts as auto-launch on.
		if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED == al_receiver_state) {
			// receiver is disabled
			if (true == al_preference.isChecked()) {
				// uncheck autolaunch checkbox
				al_preference.setChecked(false);
			}
		} else {
			// receiver is enabled, check autolaunch checkbox
			if (!al_preference.isChecked()) {
				// setChecked persists the value and, with the listener registered, re-enters
				// onSharedPreferenceChanged for the auto-launch key; that sets the same component
				// state and the next updateValues finds the box already matching, so the cycle
				// ends.
				al_preference.setChecked(true);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

		if (key.equals(getString(R.string.preference_key_session_len))) {
		
			String default_str_val =  getString(R.string.preference_max_session_len_default_val);
			String str_val = sp.getString(key, default_str_val);
			try { 
				// For "45", 45 goes to setSessionLen; for "abc", parseInt throws and the catch
				// below resets the value.
				int val = Integer.parseInt(str_val);
				mSw.setSessionLen(val);
				// Check library state
				if (SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnected == mSwState) {
					// Notify that the change applies to the next connection
					Toast.makeText(this, R.string.settings_next_connection_toast, Toast.LENGTH_LONG).show();
				} else {
					// redetect
					mSw.redetect();
				}
			} catch (NumberFormatException e) {
				// Committing "30" fires this listener again for the same key, so the default then
				// goes through the parse-and-apply path above.
				sp.edit().putString(key, DEFAULT_SESSION_LEN).commit();
			}

		} else if (key.equals(getString(R.string.preference_key_use_location))) {
			boolean loc_enabled = sp.getBoolean(getString(R.string.preference_key_use_location), false);
			// Stop location service
			if (!loc_enabled) {
				// Only disabling acts here; turning location on does not start HotspotLocation
				// from this screen.
				Intent intent = new Intent(this , HotspotLocation.class);
			    stopService(intent);
			}
		} else if (key.equals(getString(R.string.preference_key_autolaunch))) {
			boolean autolaunch = sp.getBoolean(getString(R.string.preference_key_autolaunch), true);
    	    ComponentName al_receiver = new ComponentName(this, AlConnectionReceiver.class);
			PackageManager pm = getPackageManager();
			if (!autolaunch) {
				// DONT_KILL_APP keeps the process running after the change; the else branch
				// restores the manifest's default instead of forcing ENABLED.
				pm.setComponentEnabledSetting(al_receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			} else {
				pm.setComponentEnabledSetting(al_receiver, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
			}
		}
		
		// update screen
		updateValues();
	}

	@SuppressWarnings("deprecation")
	private void disableLibPreferences() {
		// The group is looked up by its key on each call rather than kept in a field.
		PreferenceGroup prefs = (PreferenceGroup)findPreference(getString(R.string.preference_key_connection_group));
		prefs.setEnabled(false);
	}
	
	@SuppressWarnings("deprecation")
	private void enableLibPreferences() {
		PreferenceGroup prefs = (PreferenceGroup)findPreference(getString(R.string.preference_key_connection_group));
		prefs.setEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		// Both the connect menu item and the up arrow return to the dashboard; CLEAR_TOP reuses an
		// existing instance. Any other item returns false for default handling.
		case R.id.menu_connect:
		case android.R.id.home:
			handled = true;
			Intent i = new Intent(this, DashboardActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		}
		return handled;
	}

	@Override
	public void onSwStateChanged(SwTypes.SkypeWiFiState state) {
		// Only cached here; the session-length handler reads it to choose between the toast and a
		// redetect.
		mSwState = state;
	}
}
