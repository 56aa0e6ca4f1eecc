/*
 * Casts the bound binder to SwBinder and registers itself with init as its ready listener; uninit
 * reverses this.
 */
package com.solvanor.android.access;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solvanor.android.access.service.SkypeWiFi;

public abstract class SwServiceConnection implements ServiceConnection, SkypeWiFi.SkypeWiFiReadyListener
{
	SkypeWiFi.SwBinder mBinder = null;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		mBinder = (SkypeWiFi.SwBinder) service;
		mBinder.init(this);
	}

	/**
	 * A second call does nothing, since mBinder is then null.
	 */
	public void uninit() {
		if (mBinder != null) {
			mBinder.removeInitListener(this);
			mBinder = null;
		}
	}
}
