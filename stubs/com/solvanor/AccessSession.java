/*
 * Stand-in for the native library's hotspot access session (not the real hotspot gateway): a
 * Wi-Fi network is looked up by SSID in hotspots.txt, which gives its hotspot type, partner,
 * price, promo and session flags. A listed SUPPORTED network is a hotspot to log into; a listed
 * OPEN one is already online; any other network with a DNS server is not supported, and one
 * without (0.0.0.0) fails detection with a connection error. Logging into the hotspot needs a
 * signed-in account with at least a minute's price in credit; the session then runs for the set
 * session length (-1: no limit) until the phone leaves the network, and the library ends it
 * itself when it is still logged in a minute after its minutes have run out. Properties are
 * reported when their values change.
 */
package com.solvanor;

import android.os.Handler;
import android.os.Looper;

public class AccessSession extends ObjectInterface {
	public enum STATUS { LOGGED_OUT, AVAILABLE, LOGGING_IN, LOGGED_IN, LOGGING_OUT }

	public enum HOTSPOTTYPE {
		UNKNOWN, OPEN, WISPR, FORM, FIRSTPAGEREDIRECT, NONE, SUPPORTED;

		public static HOTSPOTTYPE fromInt(int value) {
			return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
		}
	}

	public enum SESSIONFLAGS {
		SA_ASK_TO_RATE(1), SA_OPEN_URL(2), SA_SHOW_PROMO_DIALOG(4);

		private final int value;

		SESSIONFLAGS(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}
	}

	public enum FAILUREREASON {
		NO_FAILURE, NO_SUPPORT, NO_BALANCE, NO_SUBSCRIPTION, LOGIN_FAILURE, ALREADY_ONLINE,
		TOKEN_QUERY_FAILURE, CONNECTION_ERROR, TOO_MANY_REDIRECTS, HTTP_FAILURE, WISPR_CONTENT_ERROR,
		WISPR_LOGIN_ERROR, NO_HTML_URL, SSID_QUERY_FAILURE, WISPR_LOGIN_REJECTED, LOGIN_ABORTED, LOGOUT_FAILURE
	}

	private STATUS status = STATUS.LOGGED_OUT;
	private HOTSPOTTYPE hotspotType = HOTSPOTTYPE.UNKNOWN;
	private FAILUREREASON failureReason = FAILUREREASON.NO_FAILURE;
	private byte[] apMac;
	private String ssid = "";
	private String dns = "";
	private int minutesRemaining = -1;
	/** The network's line in hotspots.txt: SSID, type, partner, price, precision, currency, promo, flags. */
	private String[] hotspot;
	private final Handler clock = new Handler(Looper.getMainLooper());
	private final Runnable autoEnd = new Runnable() {
		public void run() {
			endSession(SkyLib.ACCESSEVENTTYPE.SA_SESSION_AUTO_END);
			setStatus(STATUS.AVAILABLE);
		}
	};

	public STATUS getStatusProp() {
		return status;
	}

	public int getHotspotTypeProp() {
		return hotspotType.ordinal();
	}

	public FAILUREREASON getFailureReasonProp() {
		return failureReason;
	}

	public String getApSsidProp() {
		return ssid;
	}

	public byte[] getApMacProp() {
		return apMac;
	}

	public byte[] getAccountIdProp() {
		Account account = lib.loggedInAccount();
		// A 16-byte id, as the app uses it as the key of the user's stored provider credentials.
		return account == null ? null : java.util.Arrays.copyOf(account.skypename.getBytes(), 16);
	}

	public int getMinutesRemainingProp() {
		return minutesRemaining;
	}

	/** The listed flags, but for the request to rate a hotspot that has been rated. */
	public long getSessionFlagsProp() {
		long flags = Long.parseLong(listed(7));
		return lib.ratings.containsKey(ssid) ? flags & ~SESSIONFLAGS.SA_ASK_TO_RATE.toInt() : flags;
	}

	public int getPromoIdProp() {
		return Integer.parseInt(listed(6));
	}

	public int getPartnerIdProp() {
		return Integer.parseInt(listed(2));
	}

	public String getPriceCurrencyProp() {
		return hotspot == null ? "" : hotspot[5];
	}

	public int getPricePerMinuteProp() {
		return Integer.parseInt(listed(3));
	}

	public int getPricePrecisionProp() {
		return Integer.parseInt(listed(4));
	}

	private String listed(int field) {
		return hotspot == null ? "0" : hotspot[field];
	}

	/** On the same network a logged-in session goes on; leaving it ends the session, as lost when Wi-Fi is gone. */
	public void notifyWifiChanged(byte[] apMac, String ssid, byte[] deviceMac, String dns) {
		boolean sameNetwork = this.ssid.equals(ssid);
		this.apMac = apMac;
		this.ssid = ssid;
		this.dns = dns;
		if (sameNetwork && status == STATUS.LOGGED_IN)
			return;
		if (status == STATUS.LOGGED_IN)
			endSession(noWifi() ? SkyLib.ACCESSEVENTTYPE.SA_SESSION_LOST : null);
		status = STATUS.LOGGED_OUT;
		if (!sameNetwork)
			changed(PROPKEY.ACCESS_AP_SSID);
		detectHotspot();
	}

	private boolean noWifi() {
		return ssid.isEmpty() && (apMac == null || apMac.length == 0);
	}

	public void detectHotspot() {
		if (noWifi()) {
			hotspot = null;
			setHotspotType(HOTSPOTTYPE.UNKNOWN);
			setStatus(STATUS.LOGGED_OUT);
			for (SkyLib.Listener l : lib.listeners)
				l.onAccessDisconnected(lib);
			return;
		}
		for (SkyLib.Listener l : lib.listeners)
			l.onAccessDetecting(lib, HOTSPOTTYPE.UNKNOWN);
		if (dns == null || dns.isEmpty() || dns.equals("0.0.0.0")) {
			failureReason = FAILUREREASON.CONNECTION_ERROR;
			for (SkyLib.Listener l : lib.listeners)
				l.onAccessDetectFailure(lib);
			return;
		}
		hotspot = DataFile.find("hotspots.txt", ssid);
		setHotspotType(hotspot == null ? HOTSPOTTYPE.UNKNOWN : HOTSPOTTYPE.valueOf(hotspot[1]));
		if (hotspotType != HOTSPOTTYPE.SUPPORTED) {
			failureReason = hotspotType == HOTSPOTTYPE.OPEN ? FAILUREREASON.ALREADY_ONLINE : FAILUREREASON.NO_SUPPORT;
			for (SkyLib.Listener l : lib.listeners)
				l.onAccessDetectFailure(lib);
			return;
		}
		failureReason = FAILUREREASON.NO_FAILURE;
		if (status != STATUS.LOGGED_IN)
			setStatus(STATUS.AVAILABLE);
		for (SkyLib.Listener l : lib.listeners)
			l.onAccessConnected(lib);
	}

	/** Needs a signed-in account whose credit pays at least a minute of the hotspot's price. */
	public void login() {
		setStatus(STATUS.LOGGING_IN);
		Account account = lib.loggedInAccount();
		if (account == null) {
			fail(FAILUREREASON.LOGIN_FAILURE);
		} else if (account.getSkypeoutBalanceProp() / Math.pow(10, account.getSkypeoutPrecisionProp())
				< getPricePerMinuteProp() / Math.pow(10, getPricePrecisionProp())) {
			fail(FAILUREREASON.NO_BALANCE);
		} else {
			startSession();
		}
	}

	public void loginWispr(String username, String password) {
		setStatus(STATUS.LOGGING_IN);
		if (username.isEmpty() || password.isEmpty()) {
			fail(FAILUREREASON.WISPR_LOGIN_REJECTED);
		} else {
			startSession();
		}
	}

	public void logout() {
		setStatus(STATUS.LOGGING_OUT);
		endSession(null);
		setStatus(STATUS.AVAILABLE);
	}

	public void sendRating(int rating) {
		lib.ratings.put(ssid, rating);
	}

	public void sendLocation(int latitude, int longitude, int accuracy) {
	}

	private void startSession() {
		setMinutesRemaining(lib.getSetup().getInt(SkyLib.SESSION_LEN_KEY, -1));
		setStatus(STATUS.LOGGED_IN);
		if (minutesRemaining >= 0)
			clock.postDelayed(autoEnd, (minutesRemaining + 2) * 60000L);
	}

	/** Tells the listeners of the event, if any, then reports the session over. */
	private void endSession(SkyLib.ACCESSEVENTTYPE event) {
		clock.removeCallbacks(autoEnd);
		if (event != null)
			for (SkyLib.Listener l : lib.listeners)
				l.onAccessEvent(lib, event, objectId);
		setMinutesRemaining(-1);
		setStatus(STATUS.LOGGED_OUT);
	}

	private void fail(FAILUREREASON reason) {
		failureReason = reason;
		setStatus(STATUS.AVAILABLE);
		for (SkyLib.Listener l : lib.listeners)
			l.onAccessConnectionFailure(lib, reason);
	}

	private void setMinutesRemaining(int minutes) {
		if (minutesRemaining != minutes) {
			minutesRemaining = minutes;
			changed(PROPKEY.ACCESS_MINUTES_REMAINING);
		}
	}

	private void setHotspotType(HOTSPOTTYPE type) {
		if (hotspotType != type) {
			hotspotType = type;
			changed(PROPKEY.ACCESS_HOTSPOT_TYPE);
		}
	}

	private void setStatus(STATUS newStatus) {
		if (status != newStatus) {
			status = newStatus;
			changed(PROPKEY.ACCESS_STATUS);
		}
	}
}
