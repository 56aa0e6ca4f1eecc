/*
 * Stand-in for the native library's hotspot access session (not the real hotspot gateway): every
 * Wi-Fi network it is told of with a DNS server is a supported hotspot, one without (0.0.0.0)
 * fails detection with a connection error. Logging into the hotspot needs a signed-in account;
 * the session then runs for the set session length (-1: no limit) until the phone moves to
 * another network.
 */
package com.solvanor;

public class AccessSession extends ObjectInterface {
	public enum STATUS { LOGGED_OUT, AVAILABLE, LOGGING_IN, LOGGED_IN, LOGGING_OUT }

	public enum HOTSPOTTYPE {
		UNKNOWN, OPEN, WISPR, FORM, FIRSTPAGEREDIRECT, NONE, SUPPORTED;

		public static HOTSPOTTYPE fromInt(int value) {
			return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
		}

		public int toInt() {
			return ordinal();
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
	private long flags;
	int[] lastLocation;

	public STATUS getStatusProp() {
		return status;
	}

	public int getHotspotTypeProp() {
		return hotspotType.toInt();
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

	public long getSessionFlagsProp() {
		return flags;
	}

	public int getPromoIdProp() {
		return 0;
	}

	public int getPartnerIdProp() {
		return 0;
	}

	public String getPriceCurrencyProp() {
		return "";
	}

	public int getPricePerMinuteProp() {
		return 0;
	}

	public int getPricePrecisionProp() {
		return 0;
	}

	public void notifyWifiChanged(byte[] apMac, String ssid, byte[] deviceMac, String dns) {
		if (!this.ssid.equals(ssid))
			status = STATUS.LOGGED_OUT;
		this.apMac = apMac;
		this.ssid = ssid;
		this.dns = dns;
		changed(PROPKEY.ACCESS_AP_SSID);
		detectHotspot();
	}

	public void detectHotspot() {
		if (ssid.isEmpty() && apMac == null) {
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
		failureReason = FAILUREREASON.NO_FAILURE;
		setHotspotType(HOTSPOTTYPE.SUPPORTED);
		setStatus(status == STATUS.LOGGED_IN ? STATUS.LOGGED_IN : STATUS.AVAILABLE);
		for (SkyLib.Listener l : lib.listeners)
			l.onAccessConnected(lib);
	}

	public void login() {
		setStatus(STATUS.LOGGING_IN);
		if (lib.loggedInAccount() == null) {
			fail(FAILUREREASON.LOGIN_FAILURE);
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
		setStatus(STATUS.LOGGED_OUT);
		minutesRemaining = -1;
		changed(PROPKEY.ACCESS_MINUTES_REMAINING);
		setStatus(STATUS.AVAILABLE);
	}

	public void sendRating(int rating) {
		lib.ratings.put(ssid, rating);
	}

	public void sendLocation(int latitude, int longitude, int accuracy) {
		lastLocation = new int[] { latitude, longitude, accuracy };
	}

	private void startSession() {
		minutesRemaining = lib.getSetup().getInt(SkyLib.SESSION_LEN_KEY, -1);
		flags = lib.ratings.containsKey(ssid) ? 0 : SESSIONFLAGS.SA_ASK_TO_RATE.toInt();
		changed(PROPKEY.ACCESS_MINUTES_REMAINING);
		setStatus(STATUS.LOGGED_IN);
	}

	private void fail(FAILUREREASON reason) {
		failureReason = reason;
		setStatus(STATUS.AVAILABLE);
		for (SkyLib.Listener l : lib.listeners)
			l.onAccessConnectionFailure(lib, reason);
	}

	private void setHotspotType(HOTSPOTTYPE type) {
		hotspotType = type;
		changed(PROPKEY.ACCESS_HOTSPOT_TYPE);
	}

	private void setStatus(STATUS newStatus) {
		status = newStatus;
		changed(PROPKEY.ACCESS_STATUS);
	}
}
