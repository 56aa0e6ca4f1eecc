/*
 * Keeps a foreground notification showing how long a connected session has lasted, driven by state
 * changes from AccessSessionMonitor. On the connected state a self-reposting runnable on the
 * main-thread handler rebuilds the notification every ten seconds. States that mean the session is
 * no longer connected stop that runnable, drop the foreground notification and stop the service.
 * On session expiry it disconnects, sends a synchronous local broadcast, and posts its own expiry
 * notice unless the broadcast's handled flag reads true afterwards. The handler field is the state
 * shared by the timer, the listener callbacks and onDestroy.
 */
package com.solvanor.android.access.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.solvanor.android.access.R;
import com.solvanor.android.access.activity.DashboardActivity;
import com.solvanor.android.access.listener.AccessSessionMonitor;
import com.solvanor.android.access.logging.Log;

/**
 * Android service that runs while a Skype WiFi session is connected.
 * 
 * It runs in the foreground, with an ongoing Notification in the SystemBar
 * while it's running. A timer keeps updating the notification every ten
 * seconds, with the time the session has been running.
 *
 */
public class AccessService extends Service implements AccessSessionMonitor.Listener {
	/**
	 * Id of the ongoing foreground notification; each timer tick passes it to startForeground
	 * again, replacing the previous one.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Separate id so the expiry notice is posted apart from the foreground notification.
	 */
	public static final int NOTIFICATION_SESSION_EXPIRED_ID = 2;
	/**
	 * Local broadcast sent on session expiry; EXTRA_BROADCAST_HANDLED starts false and is read
	 * back after the synchronous send to decide whether to notify.
	 */
	public static final String ACTION_STATE_CHANGED = "com.solvanor.access.state_change";
	public static final String EXTRA_NEW_STATE = "com.solvanor.access.new_state";
	public static final String EXTRA_BROADCAST_HANDLED = "com.solvanor.access.b_handled";

	private final Log log = Log.getInstance(this.getClass().getSimpleName());
	private Handler mainThreadHandler = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		log.debug("Access session created");
		// Created in onCreate, which runs on the main thread, so timer ticks and posted runnables
		// run there. It must exist before the listener is added because the callbacks use it.
		mainThreadHandler = new Handler();
		AccessSessionMonitor.getInstance().addListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		log.debug("Access session destroyed");
		// Stops the timer chain and unregisters, so no callback reaches a destroyed service.
		mainThreadHandler.removeCallbacks(mSessionTimerCallback);
		AccessSessionMonitor.getInstance().removeListener(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.debug("Access session started");
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

	/**
	 * This is called every ten seconds to update the session time meter
	 */
	private Runnable mSessionTimerCallback = new Runnable() {
		
		@Override
		public void run() {
			long session_start = AccessSessionMonitor.getInstance().getSessionStartTime();
			long duration = 0;
			// A start time of 0 means none is known, so the duration stays 0 and the text reads
			// less than one minute.
			if (0L != session_start) {
				long now = SystemClock.elapsedRealtime();
				duration = now - session_start;
			}
			
			showSessionDurationNotification(duration);
			// Reposts itself, so the chain runs every ten seconds until removeCallbacks is called.
			mainThreadHandler.postDelayed(this, 10*1000L);
		}
	};
	
	
	private void showSessionDurationNotification(long duration) {
		log.debug("Displaying notification");

		// Set the icon, scrolling text and timestamp
		int icon = R.drawable.notification_skype_wifi;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, null, when);

		// we put the message together
		CharSequence title = getString(R.string.app_name);
		
		int minutes = 0;
		if (0L != duration) {
			// Whole minutes, rounded down: 150000 ms gives 2 and the plural text, while 45000 ms
			// gives 0 and the less-than-a-minute text.
			minutes =(int) (duration/(60*1000));
		}
		
		CharSequence text;
		
		if (minutes <= 0) {
			text = getResources().getString(R.string.txt_connected_less_than_one_min);
		} else {
			text = getResources().getQuantityString(R.plurals.txt_minutes_passed, minutes, minutes);
		}
				
		// Note: of the flags used, the following two deserve attention:
		//
		//  - FLAG_ONGOING_EVENT
		//    This flag displays the meter differently, and it also makes it not dismissible
		//    via "clear all" button, as it is meant to represent an ongoing background
		//    service;
		//
		//  - FLAG_NO_CLEAR
		//    It keeps the notification from being cleared by the "clear all" button.
		
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(this, DashboardActivity.class);
		// Tapping the notification opens DashboardActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
		
		notification.setLatestEventInfo(context, title, text, contentIntent);

		// we use this to inform android that we're in a foreground service.
		startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	public void skypeWiFiStateChanged(AccessSessionMonitor.SkypeWiFiState state) {
		// We hide always the foreground notification whenever we're no
		// longer connected.
		
		switch (state) {
		case SKSkypeWiFiStateBrokenInternet:
		case SKSkypeWiFiStateDisconnecting:
		case SKSkypeWiFiStateNoCredit:
		case SKSkypeWiFiStateNotSupported:
		case SKSkypeWiFiStateNoWiFi:
		case SKSkypeWiFiStateOpen:
		case SKSkypeWiFiStateReadyToConnect:
			log.debug("Hiding notification because state changed to: " + state);
			mainThreadHandler.removeCallbacks(mSessionTimerCallback);
			// Passing true also removes the notification; stopSelf then ends the service.
			stopForeground(true);
			stopSelf();
			break;

		case SKSkypeWifiStateSessionExpired:
			log.debug("Diconnecting because the state is: " + state);
			
			AccessSessionMonitor.getInstance().disconnect();
			
			// a notification is shown only if no receiver handled the broadcast
			mainThreadHandler.post(new Runnable ()
			{
				@Override
				public void run() {
					Intent intent = new Intent (AccessService.ACTION_STATE_CHANGED);
					intent.putExtra(EXTRA_NEW_STATE, AccessSessionMonitor.SkypeWiFiState.SKSkypeWifiStateSessionExpired);
					intent.putExtra(EXTRA_BROADCAST_HANDLED, false);
					LocalBroadcastManager.getInstance(AccessService.this).sendBroadcastSync(intent);
					boolean handled = intent.getBooleanExtra(AccessService.EXTRA_BROADCAST_HANDLED, false);
					if (!handled) {
						showSessionExpiredNotification();
					}
				}
			});
			break;

		case SKSkypeWiFiStateConnected:
			// Removing first keeps a single timer chain, and posting runs a tick now, so the
			// notification appears without waiting ten seconds.
			mainThreadHandler.removeCallbacks(mSessionTimerCallback);
			mainThreadHandler.post(mSessionTimerCallback);
			break;
		default:
			log.debug("Unhandled state: " + state);
			break;
		}
	}

	@Override
	public void skypeWiFiMinutesRemainingChanged(int minutesRemaining) {
		// Re-applies the current state; while connected this restarts the timer and refreshes the
		// minute count at once.
		skypeWiFiStateChanged( AccessSessionMonitor.getInstance().getState());
	}

	private void showSessionExpiredNotification() {
		
		// Set the icon, scrolling text and timestamp
		int icon = R.drawable.notification_skype_wifi;

		CharSequence text = getString(R.string.txt_session_expired);
		
		Notification notification = new Notification(icon, text, System.currentTimeMillis());

		// we put the message together
		CharSequence title = getString(R.string.app_name);
		
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(this, DashboardActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// The expiry notice is removed when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notification.setLatestEventInfo(context, title, text, contentIntent);

		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_SESSION_EXPIRED_ID, notification);
	}
}
