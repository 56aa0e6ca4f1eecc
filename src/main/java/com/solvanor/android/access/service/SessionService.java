/*
 * Foreground service that shows an ongoing notification while a Wi-Fi session is connected, and a
 * separate notification when the session expires. onCreate binds to SkypeWiFi and registers for
 * state changes once it is ready. Entering the connected state also subscribes to
 * remaining-minutes updates, and each update rebuilds the foreground notification from the elapsed
 * session time and the minutes left. States that end the session remove the notification and stop
 * the service. On expiry the service first disconnects, then lets the UI claim the event through a
 * synchronous local broadcast.
 */
package com.solvanor.android.access.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.solvanor.android.access.R;
import com.solvanor.android.access.SwServiceConnection;
import com.solvanor.android.access.activity.DashboardActivity;
import com.solvanor.android.access.logging.Log;
import com.solvanor.android.access.service.SkypeWiFi.RemainingMinutesChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.SwService;
import com.solvanor.android.access.service.SkypeWiFi.SwStateChangedListener;
import com.solvanor.android.access.service.SwTypes.SkypeWiFiState;

public class SessionService extends Service implements SwStateChangedListener, RemainingMinutesChangedListener {
	/**
	 * Inclusive limit: remaining values 0 through 2 switch the notification to the expiring text.
	 */
	private static final int SESSION_IS_EXPIRING_NOTIFICATION_LIMIT = 2; // minutes

	private final Log log = Log.getInstance(getClass().getSimpleName());

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	private SwService mSw = null;
	private SwServiceConnection mConnection = new SwServiceConnection() {
		@Override
				public void onServiceDisconnected(final ComponentName name) {
			mSw = null;
			uninit();
		}

		@Override
		public void onSwReady(final SwService sw) {
			mSw = sw;
			mSw.bindSwState(SessionService.this);
		}

		@Override
		public void uninit() {
			super.uninit();
			if (null != mSw) {
				mSw.unbindSwState(SessionService.this);
				mSw.unbindRemainingMinutes(SessionService.this);
			}
			mSw = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		log.debug("Access session created");

		final Intent i = new Intent(this, SkypeWiFi.class);
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log.debug("Access session destroyed");
		mConnection.uninit();
		unbindService(mConnection);
		stopForeground(true);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		log.debug("Access session started");

		// START_STICKY asks the system to recreate the service after a process kill, and the
		// binding is made again in onCreate.
		return START_STICKY;
	}

	@SuppressWarnings("deprecation")
	private void showSessionDurationNotification(final long duration, final int minutesRemaining) {
		log.debug("Displaying notification");
		final int icon = R.drawable.notification_skype_wifi;
		final long when = System.currentTimeMillis();
		String tickerText = null;
		// Example: a minutesRemaining of 0 shows the expiring plural for 1, and 2 shows it for 3;
		// -1, or 3 and above, give no ticker text.
		if (SESSION_IS_EXPIRING_NOTIFICATION_LIMIT >= minutesRemaining && -1 < minutesRemaining) {
			tickerText = getResources().getQuantityString(R.plurals.txt_session_expiring, minutesRemaining + 1,minutesRemaining + 1);
		}
		final Notification notification = new Notification(icon, tickerText, when);

		final CharSequence contentTitle = getString(R.string.app_name);
		int minutes = 0;
		if (0L != duration) {
			// Whole minutes elapsed, rounded down: 150000 ms gives 2, and anything under 60000 ms
			// gives 0, which selects the less-than-one-minute text.
			minutes = (int) (duration / 60000);
		}
		CharSequence contentText;
		if (SESSION_IS_EXPIRING_NOTIFICATION_LIMIT >= minutesRemaining && -1 < minutesRemaining) {
			contentText = getResources().getQuantityString(R.plurals.txt_session_expiring, minutesRemaining + 1,minutesRemaining +1);
		} else {
			if (0 >= minutes) {
				contentText = getResources().getString(R.string.txt_connected_less_than_one_min);
			} else {
				contentText = getResources().getQuantityString(R.plurals.txt_minutes_passed, minutes, minutes);
			}
		}
		final Intent notificationIntent = new Intent(this, DashboardActivity.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.flags |= Notification.FLAG_NO_CLEAR;

		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);

		// Reusing id 1 makes each call replace the same ongoing notification instead of adding a
		// new one.
		startForeground(SkypeWiFi.NOTIFICATION_SESSION_IN_PROGRESS_ID, notification);

	}

	@Override
	public void onSwStateChanged(final SkypeWiFiState newState) {

		switch (newState) {
		case SKSkypeWiFiStateConnected:
			// Remaining-minutes updates, which drive the notification, start only once the session
			// is connected.
			mSw.bindRemainingMinutes(this);
			break;
		case SKSkypeWifiStateSessionExpired: {
			log.debug("Diconnecting because the state is: " + newState);
			mSw.disconnect();

			//give a chance to the UI to handle the session expired cornercase
			Intent intent = new Intent("com.solvanor.access.state_change");
			intent.putExtra("com.solvanor.access.new_state", SkypeWiFiState.SKSkypeWifiStateSessionExpired);
			intent.putExtra("com.solvanor.access.b_handled", false);
			// sendBroadcastSync runs matching receivers before it returns and hands them this same
			// Intent, so a receiver can set b_handled to true and the read below sees it.
			LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
			
			boolean UIhandledState = intent.getBooleanExtra("com.solvanor.access.b_handled", false);
			
			if (!UIhandledState) {
				//since the state wasn't handled, just display a notification
				showSessionExpiredNotification();
			}
			
			// This branch stops minute updates but neither stops the service nor removes the
			// ongoing notification.
			mSw.unbindRemainingMinutes(this);
		}
		break;
		case SKSkypeWiFiStateBrokenInternet:
		case SKSkypeWiFiStateDisconnecting:
		case SKSkypeWiFiStateNoWiFi:
		case SKSkypeWiFiStateNotSupported:
		case SKSkypeWiFiStateOpen:
		case SKSkypeWiFiStateReadyToConnect:
		case SKSkypeWifiLoginFailure:
		case SKSkypeWifiStateWisrpLoginRejected:
		case SKSkypeWiFiStateNoCredit:
			log.debug("Hiding notification because state changed to: " + newState);
			mSw.unbindRemainingMinutes(this);
			stopForeground(true);
			stopSelf();
			break;
		// Transitional states only pause minute updates; the service and its current notification
		// stay.
		case SKSkypeWiFiStateDetecting:
		case SKSkypeWiFiStateUnknown:
			mSw.unbindRemainingMinutes(this);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void showSessionExpiredNotification() {
		final int icon = R.drawable.notification_skype_wifi;
		final long when = System.currentTimeMillis();
		CharSequence tickerText = getString(R.string.txt_session_expired);
		final Notification notification = new Notification(icon, tickerText, when);

		final CharSequence contentTitle = getString(R.string.app_name);

		final Intent notificationIntent = new Intent(this, DashboardActivity.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Posted with id 2 rather than 1, so stopForeground(true) does not remove it; tapping it
		// dismisses it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(getApplicationContext(), contentTitle, tickerText, contentIntent);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(SkypeWiFi.NOTIFICATION_SESSION_EXPIRED_ID, notification);
	}

	@Override
	public void onRemainingMinutesChanged(final int remainingMinutes) {
		log.debug("minutes remaining: " + remainingMinutes);
		long session_start = mSw.getSessionStartTime();
		long now = SystemClock.elapsedRealtime();
		long duration_ms = 0;
		// A start time of 0 is treated as unknown and gives duration 0; otherwise, for example, a
		// start of 1000000 and a now of 1150000 give 150000 ms.
		if (0L != session_start) {
			duration_ms = now - session_start;
		}
		showSessionDurationNotification(duration_ms, remainingMinutes);
	}


}
