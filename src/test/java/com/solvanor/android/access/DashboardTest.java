/*
 * Robolectric tests that drive the dashboard, profile and sign-in screens against a running
 * SkypeWiFi service on simulated Wi-Fi networks. Most tests join a network with joinWifi, start
 * and sign in the service, open a screen, and call Host.settle after every action before checking
 * titles, toasts, dialogs, notifications or started activities. Network changes reach the code
 * through the connectivity broadcast. Timed behaviour is driven by advancing the main looper with
 * idleFor. Robolectric only records started services, so nextStarted picks the wanted intent and
 * the test builds that service and sends it a start command by hand.
 */
package com.solvanor.android.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solvanor.android.access.activity.DashboardActivity;
import com.solvanor.android.access.activity.LogInActivity;
import com.solvanor.android.access.activity.ProfileActivity;
import com.solvanor.android.access.service.HotspotLocation;
import com.solvanor.android.access.service.SessionService;
import com.solvanor.android.access.service.SkypeWiFi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/** Joins the phone to the Wi-Fi network ssid; dns 0 stands for a network without a DNS server. */
	static void joinWifi(String ssid, int dns) {
		Context app = RuntimeEnvironment.getApplication();
		// The same connected Wi-Fi NetworkInfo is set as both the Wi-Fi entry and the active
		// network, so code that reads either one sees the join.
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Every joined network shares this BSSID, so tests tell networks apart only by SSID.
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		// The COMPLETED supplicant state makes the association look finished.
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// Only the first DNS entry is set. Tests pass 0 for a network without DNS and a fixed
		// nonzero value otherwise.
		dhcp.dns1 = dns;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	static SkypeWiFi.SwService signIn(SkypeWiFi service) {
		SkypeWiFi.SwService sw = Host.sw(service);
		// Settling after the login lets each caller start from a signed-in service.
		sw.loginWithPassword("alice", "secret");
		Host.settle();
		return sw;
	}

	static String text(Activity activity, int id) {
		// Throws ClassCastException if the id does not name a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void hotspotIsDetectedConnectedAndRated() {
		joinWifi("CafeNet", 0x0101A8C0);
		signIn(Host.startService());
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		// Before connecting, the dashboard shows the available title for the detected hotspot.
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_AVAILABLE), text(dashboard, R.id.wifiStatusTitle));
		dashboard.findViewById(R.id.buttonConnect).performClick();
		Host.settle();
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_CONNECTED), text(dashboard, R.id.wifiStatusTitle));
		// Right after connecting, no whole minute has passed, so the time field shows the
		// less-than-one-minute text.
		assertEquals(dashboard.getString(R.string.txt_connected_less_than_one_min), text(dashboard, R.id.timeRemaining));
		dashboard.findViewById(R.id.hsRateGood).performClick();
		Host.settle();
		assertEquals(dashboard.getString(R.string.ratings_thank_you), text(dashboard, R.id.hsRateMessage));
		// After one rating the good button is disabled, which prevents a second rating.
		assertFalse(dashboard.findViewById(R.id.hsRateGood).isEnabled());
	}

	@Test
	public void sessionOfSetLengthWarnsThenExpiresAndDisconnects() {
		joinWifi("AirportNet", 0x0101A8C0);
		SkypeWiFi.SwService sw = signIn(Host.startService());
		// The session length is set before the dashboard opens and before connect, so the session
		// started below uses it.
		sw.setSessionLen(1);
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		sw.connect();
		Host.settle();
		// connect records a start of SessionService. The test builds that service from the
		// recorded intent and delivers one start command.
		SessionService session = Robolectric.buildService(SessionService.class, nextStarted(SessionService.class)).create().startCommand(0, 1).get();
		Host.settle();
		// Checks the foreground notification against the expiring plural with a count of 2.
		assertEquals(session.getResources().getQuantityString(R.plurals.txt_session_expiring, 2, 2),
				shadowOf(shadowOf(session).getLastForegroundNotification()).getContentText());
		// Runs every looper task due within the next three minutes, which carries the session past
		// its end.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
		Host.settle();
		assertEquals(dashboard.getString(R.string.txt_session_expired), ShadowToast.getTextOfLatestToast());
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_AVAILABLE), text(dashboard, R.id.wifiStatusTitle));
		// The service has stopped itself; onDestroy is then called by hand on the next line.
		assertTrue(shadowOf(session).isStoppedBySelf());
		// As the system would, once it has stopped itself.
		session.onDestroy();
	}

	/**
	 * Pops recorded started-service intents, discarding others, until one names the given class.
	 * If the queue runs empty first, started becomes null and getComponent throws, so the service
	 * must already have been started.
	 */
	static Intent nextStarted(Class<?> service) {
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!service.getName().equals(started.getComponent().getClassName()));
		return started;
	}

	@Test
	public void withLocationOnAHotspotStartsTheLocationSearchForItsWindow() {
		Context app = RuntimeEnvironment.getApplication();
		// The location preference is switched on before the service starts, so detecting the
		// hotspot starts the location search.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_key_use_location), true).commit();
		joinWifi("StationNet", 0x0101A8C0);
		signIn(Host.startService());
		Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		HotspotLocation search = Robolectric.buildService(HotspotLocation.class, nextStarted(HotspotLocation.class)).create().startCommand(0, 1).get();
		Host.settle();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(12.5);
		fix.setLongitude(-3.25);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		// A location fix alone does not end the search.
		assertFalse(shadowOf(search).isStoppedBySelf());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
		// After 31 seconds of looper time the search has stopped itself.
		assertTrue(shadowOf(search).isStoppedBySelf());
	}

	@Test
	public void joiningAHotspotWhileRunningIsDetected() {
		// Starts on a network without DNS, which the dashboard does not treat as a hotspot.
		joinWifi("NoDns", 0);
		signIn(Host.startService());
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		joinWifi("HarbourNet", 0x0101A8C0);
		// The new network is seen only once the connectivity broadcast is sent.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle();
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_AVAILABLE), text(dashboard, R.id.wifiStatusTitle));
	}

	@Test
	public void leavingTheHotspotMidSessionWarnsAndTheWarningOpensTheDashboardDialog() {
		Context app = RuntimeEnvironment.getApplication();
		joinWifi("FerryNet", 0x0101A8C0);
		// No dashboard is open while the session drops; only the service reacts to the network
		// change.
		SkypeWiFi.SwService sw = signIn(Host.startService());
		sw.connect();
		Host.settle();
		joinWifi("OtherNet", 0x0101A8C0);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification warning = shadowOf(notifications).getNotification(SkypeWiFi.NOTIFICATION_STALE_SESSION_STATUS);
		assertEquals(app.getString(R.string.txt_notification_warning_session_recoverable), shadowOf(warning).getContentText());
		// Opens the dashboard from the intent saved in the warning's PendingIntent, just as
		// tapping the notification would.
		Robolectric.buildActivity(DashboardActivity.class, shadowOf(warning.contentIntent).getSavedIntent()).setup();
		Host.settle();
		// A dashboard opened from the warning has not yet heard the session's SSID from the service.
		assertEquals(app.getString(R.string.txt_warning_session_lost_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void providerAccountLogsInSavesItsCredentialsAndAnEmptyPasswordIsRejected() {
		joinWifi("MallNet", 0x0101A8C0);
		SkypeWiFi.SwService sw = signIn(Host.startService());
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		// Opens the provider-account form from the options menu; its fields are then filled and
		// the credentials are marked to be saved.
		shadowOf(dashboard).clickMenuItem(R.id.menu_provider_account);
		((EditText) dashboard.findViewById(R.id.providerUsername)).setText("bob");
		((EditText) dashboard.findViewById(R.id.providerPassword)).setText("pw");
		((CheckBox) dashboard.findViewById(R.id.providerSaveCredentials)).setChecked(true);
		dashboard.findViewById(R.id.buttonConnect).performClick();
		Host.settle();
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_CONNECTED), text(dashboard, R.id.wifiStatusTitle));
		sw.disconnect();
		Host.settle();
		// After disconnecting, the saved password is still in the field.
		assertEquals("pw", text(dashboard, R.id.providerPassword));
		((EditText) dashboard.findViewById(R.id.providerPassword)).setText("");
		dashboard.findViewById(R.id.buttonConnect).performClick();
		Host.settle();
		// With an empty password, connecting fails and a dialog shows the
		// rejected-provider-credentials message.
		assertEquals(dashboard.getString(R.string.MAIN_MESSAGE_WISPR_REJECTED_PROVIDER_CRED),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Clears only the Wi-Fi entry; the active network info stays as joinWifi left it.
	 */
	static void wifiOff() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	/**
	 * Sends the connectivity change and settles, so the dashboard reflects whatever joinWifi or
	 * wifiOff set up.
	 */
	static void broadcast() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle();
	}

	@Test
	public void dashboardFollowsTheNetworkFromUnsupportedToOpenToAPricedHotspotToNoWifi() {
		joinWifi("UnlistedNet", 0x0101A8C0);
		signIn(Host.startService());
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		// An SSID that is not in the bundled lists gives the offline title, and the summary names
		// the SSID.
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_OFFLINE), text(dashboard, R.id.wifiStatusTitle));
		assertEquals(String.format(dashboard.getString(R.string.MAIN_MESSAGE_NOTSUPPORTED), "UnlistedNet"), text(dashboard, R.id.wifiStatusSummary));
		joinWifi("LibraryNet", 0x0101A8C0);
		broadcast();
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_OPEN), text(dashboard, R.id.wifiStatusTitle));
		joinWifi("AirportNet", 0x0101A8C0);
		broadcast();
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_AVAILABLE), text(dashboard, R.id.wifiStatusTitle));
		// The priced hotspot's per-minute cost is formatted into the dashboard's cost text.
		assertEquals(String.format(dashboard.getString(R.string.txt_cost_per_minute), "\u20ac0.05"), text(dashboard, R.id.providerPrice));
		wifiOff();
		broadcast();
		// With the Wi-Fi entry cleared, the title changes to no Wi-Fi.
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_NO_WIFI), text(dashboard, R.id.wifiStatusTitle));
	}

	@Test
	public void tooLittleCreditForThePriceGivesNoCredit() {
		joinWifi("HarbourNet", 0x0101A8C0);
		SkypeWiFi.SwService sw = Host.sw(Host.startService());
		// Signs in with a second account directly rather than through signIn; a connect attempt
		// with it must end in the no-credit summary.
		sw.loginWithPassword("carol", "lowcredit");
		Host.settle();
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		dashboard.findViewById(R.id.buttonConnect).performClick();
		Host.settle();
		assertEquals(dashboard.getString(R.string.MAIN_MESSAGE_NOCREDIT), text(dashboard, R.id.wifiStatusSummary));
	}

	@Test
	public void connectedMinutesKeepCountingAcrossABroadcastOnTheSameNetwork() {
		joinWifi("StationNet", 0x0101A8C0);
		SkypeWiFi.SwService sw = signIn(Host.startService());
		// With a session length of -1, the dashboard's time field counts elapsed minutes instead.
		sw.setSessionLen(-1);
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		sw.connect();
		Host.settle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
		broadcast();
		// After five minutes of looper time and a broadcast on the same network, the count reads
		// 5; the broadcast did not reset it.
		assertEquals(dashboard.getResources().getQuantityString(R.plurals.txt_minutes_passed, 5, 5), text(dashboard, R.id.timeRemaining));
	}

	@Test
	public void sessionStillOnWhenItsLengthHasRunOutIsEndedWithANotification() {
		Context app = RuntimeEnvironment.getApplication();
		joinWifi("MallNet", 0x0101A8C0);
		// No dashboard is open; when the session's length runs out, the service alone ends it.
		SkypeWiFi.SwService sw = signIn(Host.startService());
		sw.setSessionLen(1);
		sw.connect();
		Host.settle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
		Host.settle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ended = shadowOf(notifications).getNotification(SkypeWiFi.NOTIFICATION_STALE_SESSION_STATUS);
		// The auto-end text is posted under the same notification id that the stale-session
		// warning uses.
		assertEquals(app.getString(R.string.txt_notification_session_autoend), shadowOf(ended).getContentText());
	}

	@Test
	public void partnerHotspotShowsTheBundlesTermsAndPromoAndOpensThePromoLinkOnLogin() {
		joinWifi("MarinaNet", 0x0101A8C0);
		signIn(Host.startService());
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		assertEquals("Free coffee at the marina cafe with your first hour online.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Spanned terms = (Spanned) ((TextView) dashboard.findViewById(R.id.providerToS)).getText();
		// The terms text carries a URLSpan that points at the partner's terms page.
		assertEquals("https://partner31.example.net/terms", terms.getSpans(0, terms.length(), URLSpan.class)[0].getURL());
		dashboard.findViewById(R.id.buttonConnect).performClick();
		Host.settle();
		// Connecting starts an activity whose data is the promo link.
		assertEquals("https://partner31.example.net/offer", shadowOf(dashboard).getNextStartedActivity().getDataString());
	}

	@Test
	public void networkWithoutDnsIsNotAHotspot() {
		joinWifi("NoDns", 0);
		signIn(Host.startService());
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		// A network without DNS gives the offline title, not a hotspot title.
		assertEquals(dashboard.getString(R.string.MAIN_TITLE_OFFLINE), text(dashboard, R.id.wifiStatusTitle));
	}

	@Test
	public void profileShowsNameAndCreditAndSignsOutToSignIn() {
		joinWifi("CafeNet", 0x0101A8C0);
		signIn(Host.startService());
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		Host.settle();
		// The profile opens over a running dashboard, which has to react to the sign-out.
		Activity profile = Robolectric.setupActivity(ProfileActivity.class);
		Host.settle();
		assertEquals("alice", text(profile, R.id.skypeName));
		assertEquals("€12.50", text(profile, R.id.skypeCredit));
		profile.findViewById(R.id.buttonSignout).performClick();
		Host.settle();
		// After the sign-out, the dashboard underneath starts the login screen and finishes
		// itself.
		assertEquals(LogInActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void wrongPasswordOnTheSignInScreenEndsThereWithTheReason() {
		// The service is logged out first so that the sign-in screen starts signed out.
		Host.sw(Host.startService()).logout();
		Host.settle();
		Activity login = Robolectric.setupActivity(LogInActivity.class);
		Host.settle();
		((EditText) login.findViewById(R.id.skypeName)).setText("alice");
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.buttonSignin).performClick();
		Host.settle();
		// The dashboard started by the failed sign-in is built from the intent that the login
		// screen recorded.
		Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		Host.settle();
		assertEquals(dashboard.getString(R.string.error_invalid_credentials), ShadowToast.getTextOfLatestToast());
		// The dashboard shows the invalid-credentials toast and sends the user back to the login
		// screen.
		assertEquals(LogInActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}
}
