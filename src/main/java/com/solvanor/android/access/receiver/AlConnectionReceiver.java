/*
 * Auto-launch: when the phone joins a Wi-Fi network, opens the dashboard, whose service then
 * detects the hotspot. SettingsActivity enables or disables this receiver with the auto-launch
 * preference.
 */
package com.solvanor.android.access.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvanor.android.access.activity.DashboardActivity;

public class AlConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (null != info && info.isConnected() && ConnectivityManager.TYPE_WIFI == info.getType()) {
			context.startActivity(new Intent(context, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
