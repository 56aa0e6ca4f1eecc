package com.solvanor.android.access;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.solvanor.android.access.service.SkypeWiFi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the real SkypeWiFi service and hands its binder to bindService, as a device would. */
class Host {
	static SkypeWiFi startService() {
		SkypeWiFi service = Robolectric.setupService(SkypeWiFi.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkypeWiFi.class), service.onBind(null));
		settle();
		return service;
	}

	/** Lets the library thread and the main looper finish their work. */
	static void settle() {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The service's interface, as a screen gets it once the service is ready. */
	static SkypeWiFi.SwService sw(SkypeWiFi service) {
		final SkypeWiFi.SwService[] sw = new SkypeWiFi.SwService[1];
		((SkypeWiFi.SwBinder) service.onBind(null)).init(new SkypeWiFi.SkypeWiFiReadyListener() {
			@Override
			public void onSwReady(SkypeWiFi.SwService ready) {
				sw[0] = ready;
			}
		});
		return sw[0];
	}
}
