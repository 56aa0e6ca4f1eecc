/*
 * Tracks one hotspot access session from the SkyLib library and turns its properties and callbacks
 * into a single SkypeWiFiState that registered listeners are told about. The shared instance is
 * wired up by setSkyLib, which registers it for library callbacks. createNewAccessSession then
 * builds an AccessSession and registers the instance on it, and notifyNetworkChanged feeds Wi-Fi
 * details into that session. The onAccess* callbacks and onPropertyChange adjust transientState
 * and tickReceived and call updateState, which derives the state from hotspot type, status and
 * failure reason and notifies listeners only when it changes. Public actions and getters use
 * whichever session is current and, without one, either fall back to a default (null, 0, -1, false
 * or UNKNOWN) or only log.
 */
package com.solvanor.android.access.listener;

import android.os.SystemClock;
import android.text.TextUtils;

import com.solvanor.AccessSession;
import com.solvanor.ObjectInterface;
import com.solvanor.PROPKEY;
import com.solvanor.SkyLib;
import com.solvanor.android.access.logging.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that listens both to SkyLib access callbacks (the onAccess* overrides) and to property
 * changes of the AccessSession objects it creates. Session creation, state computation and state
 * reads lock on the instance, while the listener list has its own lock.
 */
public class AccessSessionMonitor extends SkyLibListener implements
		ObjectInterface.Listener {
	private final Log log = Log.getInstance(getClass().getSimpleName());

	/**
	 * Eagerly built, and the constructor is private, so getInstance always returns this one
	 * object.
	 */
	private static final AccessSessionMonitor instance = new AccessSessionMonitor();

	/**
	 * Retries every 250 ms for as long as createAccessSession returns false, holding the instance
	 * lock the whole time, so updateState, getState and getAccessSessionOrNull wait until it
	 * succeeds. An interrupt only cuts one wait short, and the loop continues.
	 */
	public synchronized void createNewAccessSession() {

		log.debug("Creating new AccessSession..");

		if (skyLib != null) {
			// Assigned before creation succeeds, but readers go through the synchronized
			// getAccessSessionOrNull, so other threads only see it after this method returns.
			accessSession = new AccessSession();
			long accessSessionRetryTime = 250;
			while (!skyLib.createAccessSession(accessSession)) {
				try {
					log.debug("AccessSession creation failed, trying again in "
							+ accessSessionRetryTime + "ms");
					Thread.sleep(accessSessionRetryTime);
				} catch (InterruptedException ex) {
					log.debug("createNewSession() -> Interrupted: "
							+ ex.getMessage());
				}
			}
			log.debug("..AccessSession created. Registering as a listener");
			// From here, this session's property changes arrive in onPropertyChange.
			accessSession.addListener(this);
		} else {
			// Without setSkyLib no session is made, and accessSession keeps its earlier value,
			// which is null on the first call.
			log.debug("createNewAccessSession called with uninitialized lib :(");
		}

	}

	/**
	 * Synchronized so callers see the latest session and block while a replacement is being
	 * created.
	 */
	private synchronized AccessSession getAccessSessionOrNull() {
		return accessSession;
	}

	private AccessSession accessSession;

	/**
	 * Guarded by locking on the list itself, and notification loops hold the same lock, so adds
	 * and removes from other threads wait for a notification in progress.
	 */
	private List<Listener> listeners = new ArrayList<Listener>();

	public void addListener(Listener listener) {
		synchronized (listeners) {
			// A listener already present (by equals) is not added twice, so it is notified once
			// per event.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	public void removeAllListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	/**
	 * Null means no Wi-Fi, and updateState then reports SKSkypeWiFiStateNoWiFi.
	 */
	private String currentSSID;

	/**
	 * Network Changed
	 * 
	 * Called when a Network Change has been noticed
	 * 
	 * @remarks
	 * @param SSID
	 *            The new SSID
	 * @param currentAccessPointMAC
	 *            The MAC address of the Access Point
	 * @param deviceMAC
	 *            The phone's MAC
	 * @param currentDNS
	 *            The DNS of current hotspot
	 */
	public void notifyNetworkChanged(String SSID, String currentAccessPointMAC,
			String deviceMAC, String currentDNS) {

		log.debug("notifyNetworkChanged(" + SSID + ", "
				+ currentAccessPointMAC + ", " + deviceMAC + ", " + currentDNS
				+ ")");
		// Stored before the null-to-empty replacement, so updateState can still tell a null SSID
		// (no Wi-Fi) from an empty one.
		currentSSID = SSID;
		SSID = SSID == null ? "" : SSID;
		currentDNS = currentDNS == null ? "" : currentDNS;

		// Without a session the change is only logged, and apart from currentSSID nothing here is
		// kept for a later session. This method never calls updateState itself, so the state moves
		// only on a later callback.
		AccessSession session = getAccessSessionOrNull();
		if (null != session) {
			log.debug("session.notifyNetworkChanged(" + SSID + ", "
					+ currentAccessPointMAC + ", " + deviceMAC + ", "
					+ currentDNS + ")");
			session.notifyWifiChanged(macBytes(currentAccessPointMAC), SSID,
					macBytes(deviceMAC), currentDNS);
		} else {
			log.debug("AccessSession not yet initialized");
		}
	}

	/**
	 * Returns an empty array for null or "". Otherwise it fills a 6-byte array from ':'-separated
	 * hex parts, where parts after the sixth are ignored and missing parts stay 0. For example,
	 * "01:02:0a:ff:10:20" gives 1, 2, 10, -1, 16, 32, because 0xff cast to byte is -1. A non-hex
	 * or empty part (as in "a::b") makes parseInt throw NumberFormatException. Values above ff
	 * keep only their low 8 bits.
	 */
	private static byte[] macBytes(String mac) {

		byte[] ret;
		if (mac == null || "".equals(mac)) {
			ret = new byte[0];
		} else {
			ret = new byte[6];
			int i = 0;
			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
					':');
			// Dots become colons, so dot-separated addresses are split the same way.
			if (mac.indexOf('.') != -1) {
				splitter.setString(mac.replace('.', ':'));
			} else {
				splitter.setString(mac);
			}

			for (String str : splitter) {
				if (i < 6) {
					ret[i++] = (byte) Integer.parseInt(str, 16);
				}
			}
		}
		return ret;
	}

	/**
	 * Null until setSkyLib runs, and createNewAccessSession does nothing while it is null.
	 */
	private SkyLib skyLib;

	/**
	 * Must be called before createNewAccessSession. Passing null sets the field and then throws
	 * NullPointerException on addListener.
	 */
	public void setSkyLib(SkyLib skyLib) {
		this.skyLib = skyLib;
		skyLib.addListener(this);
	}

	/**
	 * Declaration order matters: hasHotspot compares ordinals, so reordering or inserting
	 * constants changes its answer.
	 */
	public static enum SkypeWiFiState {
		SKSkypeWiFiStateUnknown,
		SKSkypeWiFiStateNoWiFi,
		SKSkypeWiFiStateBrokenInternet,
		SKSkypeWiFiStateDetecting,
		SKSkypeWiFiStateNotSupported,
		SKSkypeWiFiStateOpen,
		SKSkypeWiFiStateReadyToConnect,
		SKSkypeWiFiStateConnecting,
		SKSkypeWiFiStateConnected,
		SKSkypeWiFiStateDisconnecting,
		SKSkypeWiFiStateNoCredit,
		SKSkypeWifiLoginFailure,
		SKSkypeWifiStateSessionExpired,
		SKSkypeWifiStateWisrpLoginRejected,
	};

	/**
	 * Elapsed-realtime milliseconds at which status last became LOGGED_IN, or 0 after any other
	 * status. It is set in onPropertyChange.
	 */
	private long sessionStartErTime = 0;

	/**
	 * Last computed state, starting at Unknown. Only updateState assigns it.
	 */
	private SkypeWiFiState state = SkypeWiFiState.SKSkypeWiFiStateUnknown;

	/**
	 * Set by the onAccess* callbacks. Detecting overrides whatever updateState computes until a
	 * later callback sets None again.
	 */
	private static enum TransientState {
		None,
		Detecting,
		Connecting
	};

	private TransientState transientState = TransientState.None;

	/**
	 * Becomes true once minutes remaining has been above zero. A later 0 then marks the session as
	 * expired rather than never started.
	 */
	private boolean tickReceived = false;

	/**
	 * Recomputes the state and notifies listeners if it changed
	 *
	 * @return the current state
	 */
	private synchronized SkypeWiFiState updateState() {
		// Null means derive the state from the session rather than force one.
		return updateState(null);
	}

	/**
	 * Updates the state. Only called by callbacks
	 *
	 * @param argState
	 *            forces to a state it real state can't be resolved right now (e.g. onAccessConnectionFailure)
	 * @return the just updated state
	 */
	private synchronized SkypeWiFiState updateState(SkypeWiFiState argState) {
		// Captured first so that listeners are notified only when the final state differs from
		// this one.
		SkypeWiFiState oldState = state;

		// A forced state skips the derivation, but the Detecting and expiry overrides below can
		// still replace it.
		if (argState != null) {
			state = argState;
		} else if (currentSSID == null) {
			log.debug("updateState(): No WiFi");
			// Recurses with a forced NoWiFi, which runs the overrides and notification. The lock
			// is reentrant, so this does not block. For example, with state Open and currentSSID
			// null, listeners get NoWiFi once and NoWiFi is returned.
			return updateState(SkypeWiFiState.SKSkypeWiFiStateNoWiFi);
		} else if (getAccessSessionOrNull() == null) {
			// Returns early, so the overrides and notification are skipped and state is left as it
			// was.
			log.debug("updateState(): AccessSession not initialized, returning");
			// oldState (still) includes previous state :)
			return oldState;
		} else {
			AccessSession.HOTSPOTTYPE hotspotType = AccessSession.HOTSPOTTYPE
					.fromInt(getAccessSessionOrNull().getHotspotTypeProp());
			AccessSession.STATUS accessSessionstatus = getAccessSessionOrNull()
					.getStatusProp();

			log.debug("updateState(): hotspot type: " + hotspotType
					+ ", status: " + accessSessionstatus + ", failure_reason: "
					+ getAccessSessionOrNull().getFailureReasonProp()
					+ ", transient: " + transientState);

			// Maps the hotspot type to a state. NONE, and any type not listed, leaves the previous
			// state in place, so a session that was Connected stays Connected.
			switch (hotspotType) {
			case FORM:
			// FORM and FIRSTPAGEREDIRECT fall through to UNKNOWN's assignment, so all three become
			// NotSupported.
			case FIRSTPAGEREDIRECT:
				// Non-SkypeWifi or Unknown Hotspot
			case UNKNOWN:
				// AccessSession is not yet detected so unknown
				state = SkypeWiFiState.SKSkypeWiFiStateNotSupported;
				break;
			case OPEN:
				// data is always "open" :)
				state = SkypeWiFiState.SKSkypeWiFiStateOpen;
				break;

			case NONE:
				// State is left unchanged
				log.debug("hotspot type NONE");
				break;

			case WISPR:
			case SUPPORTED:
				// SkypeWiFi or operator hotspot

				switch (accessSessionstatus) {
				// For WISPR and SUPPORTED hotspots the login status decides. Statuses not named
				// here leave the state unchanged.
				case AVAILABLE:
					state = SkypeWiFiState.SKSkypeWiFiStateReadyToConnect;
					break;

				case LOGGING_IN:
					state = SkypeWiFiState.SKSkypeWiFiStateConnecting;
					break;

				case LOGGED_IN:
					state = SkypeWiFiState.SKSkypeWiFiStateConnected;
					break;

				case LOGGING_OUT:
				// Both logout statuses map to Disconnecting. On LOGGED_OUT, onPropertyChange also
				// replaces the session.
				case LOGGED_OUT:
					state = SkypeWiFiState.SKSkypeWiFiStateDisconnecting;
					break;

				case LOGIN_FAILED:
					// A failed login is refined by failure reason. NO_SUBSCRIPTION and
					// LOGIN_FAILURE both give LoginFailure, and ALREADY_ONLINE counts as Connected
					// here, whereas onAccessConnectionFailure maps it to BrokenInternet.
					switch (getAccessSessionOrNull().getFailureReasonProp()) {
					case TOO_MANY_REDIRECTS:
					case HTTP_FAILURE:
					case CONNECTION_ERROR:
					case WISPR_CONTENT_ERROR:
					case WISPR_LOGIN_ERROR:
					case NO_HTML_URL:
						// The internet hasn't been fixed
						state = SkypeWiFiState.SKSkypeWiFiStateBrokenInternet;
						break;

					case NO_SUBSCRIPTION:
						state = SkypeWiFiState.SKSkypeWifiLoginFailure;
						break;

					case NO_BALANCE:
						state = SkypeWiFiState.SKSkypeWiFiStateNoCredit;
						break;

					case LOGIN_FAILURE:
						state = SkypeWiFiState.SKSkypeWifiLoginFailure;
						break;

					case ALREADY_ONLINE:
						state = SkypeWiFiState.SKSkypeWiFiStateConnected;
						break;

					// Unlisted reasons keep the previous state.
					default:
						log.debug("unhandled LOGIN_FAILURE failure "
								+ getAccessSessionOrNull()
										.getFailureReasonProp()
								+ " leaving state to " + state);
						break;
					}

					break;

				case UNAVAILABLE:
					// Being the last case, it needs no break.
					state = SkypeWiFiState.SKSkypeWiFiStateNotSupported;
				}

				break;
			default:
				break;
			}
		}

		// Applied after the switch and after any forced state, so while detecting, listeners see
		// Detecting regardless of session status.
		if (transientState == TransientState.Detecting) {
			state = SkypeWiFiState.SKSkypeWiFiStateDetecting;
		}

		// Needs an earlier positive tick, so a session that simply starts at 0 minutes is not
		// reported as expired. For example, with minutes dropping 1 to 0 while LOGGED_IN, the
		// switch gives Connected, and this check turns it into SessionExpired and clears
		// tickReceived.
		if (tickReceived
				&& getAccessSessionOrNull().getMinutesRemainingProp() == 0) {
			log.debug("state: SkypeWiFiState.SKSkypeWifiStateSessionExpired");
			state = SkypeWiFiState.SKSkypeWifiStateSessionExpired;
			// "Reset" the state machine so that eventually Status: logged in ->
			// logged out -> available will not re-trigger the state
			tickReceived = false;
		}

		// Listener callbacks run on the thread that triggered the update, inside both the instance
		// lock and the listener lock, so a slow listener delays every other synchronized call.
		if (oldState != (state)) {
			synchronized (listeners) {
				log.debug("updateState notifing " + listeners.size()
						+ " of state " + state);
				for (Listener listener : listeners) {
					listener.skypeWiFiStateChanged(state);
				}
			}
		} else {
			log.debug("updateState state didn't change " + state);
		}

		return state;
	}

	/**
	 * Current Skype Wifi State
	 *
	 * @remarks
	 * @return
	 */
	public synchronized SkypeWiFiState getState() {

		// Returns the cached value without recomputing it, waiting for any update in progress.
		return state;
	}

	/**
	 * Detects SkypeWiFi
	 *
	 * Starts the process of detecting if the hotspot if former or later
	 * SkypeWiFi
	 */
	public void redetect() {
		log.debug("redetect()");

		if (getAccessSessionOrNull() != null) {
			// Nothing comes back from this call, and the state changes only when a later callback
			// runs updateState.
			getAccessSessionOrNull().detectHotspot();
		} else {
			log.debug("refreshState(): getAccessSessionOrNull() returned null");
		}
	}

	/**
	 * Returns true if SkypeWiFi is available on the current hotspot
	 *
	 * @remarks This method should not be confused with getState method. For
	 *          example, although SkypeWifi is available on the current hotspot
	 *          , the user might not have subscription or not paid yet what
	 *          would prevent them to login and getState would not return
	 *          SKSkypeWiFiStateReadyToConnect.
	 * @return true if Skype Wifi is available on the current hotspot
	 */
	public boolean hasHotspot() {
		log.debug("hasHotspot(): " + state);

		// Ordinals: Open is 5 (false), ReadyToConnect is 6 (true). Connecting, Connected,
		// Disconnecting, NoCredit, LoginFailure, SessionExpired and WisprLoginRejected also count
		// as true.
		return state.ordinal() >= SkypeWiFiState.SKSkypeWiFiStateReadyToConnect
				.ordinal();
	}

	/**
	 * Returns the Hotspot Logo
	 * 
	 * @return Image data
	 */
	public byte[] getHotspotLogoImageData() {

		byte[] imageData = null;

		if (getAccessSessionOrNull() == null) {
			log.debug("getHotspotLogoImageData(): getAccessSessionOrNull() == null");
		} else {
			// Returns null with no session or a partner id of 0 or below, and an empty array when
			// the content body is null. For partner 42 the item path is
			// "ui/skypeaccess/provider/42/2".
			int partnerID = getAccessSessionOrNull().getPartnerIdProp();

			if (partnerID > 0) {
				String uri = "ui/skypeaccess/provider/" + partnerID + "/2";
				int resultItemOID = skyLib.contentItemGet(uri, true).m_resultItem;
				imageData = skyLib.contentItemGetBody(resultItemOID).m_body;

				if (imageData == null) {
					imageData = new byte[0];
				}

				log.debug("getHotspotLogoImageData(): partner ID:" + partnerID
						+ ", Logo size: " + imageData.length);
			} else {
				log.debug("getHotspotLogoImageData(): partner ID:" + partnerID);
			}
		}

		return imageData;
	}

	/**
	 * Returns the Hotspot Terms Of Service URL
	 *
	 * @return string
	 */

	public String getHotspotTermsOfServiceURL() {

		String termsOfServiceURL = null;

		if (getAccessSessionOrNull() == null) {
			log.debug("getHotspotTermsOfServiceURL(): getAccessSessionOrNull() == null, returning");
		} else {

			int partnerID = getAccessSessionOrNull().getPartnerIdProp();

			if (partnerID > 0) {
				// Same path as the logo but ending in "/1". The result is null when there is no
				// session or the partner id is not positive.
				String uri = "ui/skypeaccess/provider/" + partnerID + "/1";
				int resultItemOID = skyLib.contentItemGet(uri, true).m_resultItem;

				log.debug("getHotspotTermsOfServiceURL(): partner ID:"
						+ partnerID + ", ID: " + resultItemOID + ", URI: "
						+ skyLib.contentItemGetUri(resultItemOID));
				SkyLib.ContentItemGetBody_Result result = skyLib
						.contentItemGetBody(resultItemOID);
				log.debug("contentItemGetBody: " + result.m_return
						+ ", "
						+ result.m_body
						+ " lenght: "
						+ (result.m_body == null ? 0 : result.m_body.length));

				String itemMeta = skyLib.contentItemGetMeta(resultItemOID);
				String itemType = skyLib.contentItemGetType(resultItemOID);
				String itemUri = skyLib.contentItemGetUri(resultItemOID);

				log.debug("Meda: " + itemMeta + ", type: " + itemType
						+ ", itemUri: " + itemUri);

				termsOfServiceURL = skyLib.contentItemGetUri(resultItemOID);
			} else {
				log.debug("getHotspotTermsOfServiceURL(): partner ID:"
						+ partnerID);
			}
		}

		return termsOfServiceURL;
	}

	/**
	 * Returns the Hotspot Name
	 * 
	 * @return string
	 */
	public String getHotspotName() {

		// Reads the SSID stored on the session, not currentSSID from notifyNetworkChanged.
		return getAccessSessionOrNull() != null ? getAccessSessionOrNull()
				.getApSsidProp() : null;
	}

	/**
	 * Starts a connection attempt to the Wifi
	 *
	 * @remarks
	 * @return true if the login was started
	 */
	public boolean connect() {

		// Only allowed from ReadyToConnect. True means login was requested, not that it succeeded.
		// The outcome arrives later as status changes, and the state is not changed here.
		boolean ret = false;

		if (getAccessSessionOrNull() == null) {
			log.debug("connect(): accessSession.login() getAccessSessionOrNull() == null");
		} else if (state == SkypeWiFiState.SKSkypeWiFiStateReadyToConnect) {

			log.debug("connect(): accessSession.login()");
			getAccessSessionOrNull().login();

			mSessionType = SessionType.SkypeWiFi;

			ret = true;

		} else {
			log.debug("connect(): Connect called but not possible due to state: "
					+ state);
		}

		return ret;
	}

	/**
	 * Unlike connect, this checks no state and returns true whenever a session exists.
	 */
	public boolean connectWispr(String login, String password) {
		boolean ret = true;
		AccessSession as = getAccessSessionOrNull();
		if (null == as) {
			log.debug("loginw failed: unable to get session obj");
			ret = false;
		} else {
			log.debug("loginw");
			as.loginWispr(login, password);
			ret = true;
			mSessionType = SessionType.Operator;
		}
		return ret;
	}

	/**
	 * Values are passed through unchanged. Without a session they are only logged and dropped.
	 */
	public void sendLocaton(int lat, int lon, int accuracy) {
		AccessSession as = getAccessSessionOrNull();
		if (null != as) {
			log.debug("sending loc data");
			as.sendLocation(lat, lon, accuracy);
		} else {
			log.debug("unable to send loc data");
		}
	}

	/**
	 * Disconnects from the Wifi if connected, connecting or the session has
	 * expired
	 *
	 * @remarks
	 * @return true if the logout was started
	 */
	public boolean disconnect() {

		// Allowed from Connected, Connecting or SessionExpired. The eventual LOGGED_OUT status
		// makes onPropertyChange create a fresh session.
		boolean ret = false;
		if (getAccessSessionOrNull() == null) {
			log.debug("disconnect(): accessSession.logout() getAccessSessionOrNull() == null");
		} else if (state == SkypeWiFiState.SKSkypeWiFiStateConnected
				|| state == SkypeWiFiState.SKSkypeWiFiStateConnecting
				|| state == SkypeWiFiState.SKSkypeWifiStateSessionExpired) {

			log.debug("disconnect(): accessSession.logout()");
			getAccessSessionOrNull().logout();
			ret = true;

		} else {
			log.debug("Disconnect called but not possible due to state: "
					+ state);
		}

		return ret;
	}

	public long getSessionStartTime() {
		// 0 means not logged in. Otherwise subtract it from SystemClock.elapsedRealtime() to get
		// the session length in milliseconds.
		return sessionStartErTime;
	}

	/**
	 * Returns estimated SkypeWiFi redeemable time of the current Account's
	 * balance while on the current SkypeWiFi. Returns -1 on error.
	 *
	 * @remarks Uses the minutes remaining of the session if known, otherwise
	 *          the Skype balance divided by the price per minute, capped at 30.
	 *
	 * @return time in minutes rounded down to the nearest minute or -1 on error
	 */
	public int getSessionTimeRemaining() {

		// A positive minutes-remaining property wins. Otherwise a free hotspot gives 15, and a
		// paid one gives balance divided by price, capped at 30. For example, balance 1234 at
		// precision 2 is 12.34, and price 150 at precision 2 is 1.50, so 12.34 / 1.50 = 8.2,
		// truncated to 8. A balance of 10000 would give 66, capped to 30.
		int minutesRemaining = -1;

		if (getAccessSessionOrNull() == null) {
			log.debug("getSessionTimeRemaining() getAccessSessionOrNull() == null");
		} else {
			int skypeoutBalance = AccountMonitor.getInstance().getAccount()
					.getSkypeoutBalanceProp();
			int skypeoutPrecision = AccountMonitor.getInstance().getAccount()
					.getSkypeoutPrecisionProp();
			String skypeoutCurrency = AccountMonitor.getInstance()
					.getAccount().getSkypeoutBalanceCurrencyProp();
			int accessPricePerMinute = getAccessSessionOrNull()
					.getPricePerMinuteProp();
			int accessPricePrecision = getAccessSessionOrNull()
					.getPricePrecisionProp();
			String accessPriceCurrency = getAccessSessionOrNull()
					.getPriceCurrencyProp();

			log.debug("getSessionTimeRemaining() -> SO balance: "
					+ skypeoutBalance + ", SO precision: " + skypeoutPrecision
					+ ", SO currency: " + skypeoutCurrency
					+ ", Access price per minute: " + accessPricePerMinute
					+ ", Access precision: " + accessPricePrecision
					+ ", Access currency: " + accessPriceCurrency);

			// A value of 0 or below falls through to the estimate below.
			minutesRemaining = getAccessSessionOrNull()
					.getMinutesRemainingProp();

			if (minutesRemaining > 0) {
				log.debug("Minutes remaining prop: " + minutesRemaining);
				return minutesRemaining;
			}

			// Checked before the balance, so any free hotspot yields 15 even with no balance.
			if (accessPricePerMinute == 0) {
				minutesRemaining = 15; // The hotspot is free therefore just a
										// stub
			} else if (skypeoutBalance > 0
					&& skypeoutCurrency != null
					&& skypeoutCurrency.equals(accessPriceCurrency)) {

				float pricePerMinuteNormalized = accessPricePerMinute;
				// A precision of 0 or below leaves the raw integer as the price.
				if (accessPricePrecision > 0) {
					pricePerMinuteNormalized = (float) (pricePerMinuteNormalized / Math
							.pow(10, accessPricePrecision));
				}

				// A FREECALL balance counts as zero and yields 0 minutes. The currency check above
				// means this only happens when the hotspot price currency is also FREECALL.
				if (AccountMonitor.getInstance().getAccount()
						.getSkypeoutBalanceCurrencyProp().equals("FREECALL")) {
					skypeoutBalance = 0;
				}

				float normalizedBalance = skypeoutBalance;

				if (skypeoutPrecision > 0) {
					normalizedBalance = (float) (normalizedBalance / Math.pow(
							10, skypeoutPrecision));
				}

				minutesRemaining = (int) (normalizedBalance / pricePerMinuteNormalized);
				minutesRemaining = Math.min(30, minutesRemaining);
				log.debug("Calculated minutes remaining: " + minutesRemaining);
			} else {
				// A balance of 0 or below, a null account currency, or a currency different from
				// the hotspot's all give -1.
				minutesRemaining = -1;
			}
		}

		return minutesRemaining;
	}

	/**
	 * Returns the access session price currency
	 * 
	 * @return the access session price currency
	 */
	public String getAccessSessionPriceCurrency() {
		return getAccessSessionOrNull() != null ? getAccessSessionOrNull()
				.getPriceCurrencyProp() : null;
	}

	/**
	 * Returns the access session price per minute
	 * 
	 * @return the access session price per minute
	 */
	public float getAccessSessionPricePerMinute() {

		// Scaled the same way as in getSessionTimeRemaining, so 150 at precision 2 gives 1.5.
		// Without a session it is 0.
		float normalized;

		if (getAccessSessionOrNull() == null) {
			normalized = 0;
		} else {
			int pricePerMinute = getAccessSessionOrNull()
					.getPricePerMinuteProp();
			int precision = getAccessSessionOrNull()
					.getPricePrecisionProp();

			normalized = pricePerMinute;
			if (precision > 0) {
				normalized = (float) (normalized / Math.pow(10, precision));
			}
		}

		return normalized;
	}

	/**
	 * Returns the access session price precision
	 * 
	 * @return the access session price precision
	 */
	public int getAccessSessionPricePrecision() {
		// 0 when there is no session.
		return getAccessSessionOrNull() == null ? 0 : getAccessSessionOrNull()
				.getPricePrecisionProp();
	}

	public static AccessSessionMonitor getInstance() {

		return instance;
	}

	private AccessSessionMonitor() {
	};

	/**
	 * Fired when ever a the hotspot (Skype Wifi) property of ObjectInterface
	 * changes
	 * 
	 * @param senderI
	 *            The ObjectInterface of the property (just call the get
	 *            methods)
	 * @param propKey
	 *            other what has changed
	 * @return N/A
	 */
	@Override
	public void onPropertyChange(ObjectInterface senderI, PROPKEY propKey) {

		/* check what information has changed in the Session */
		AccessSession accessSession = (AccessSession) senderI;

		// The cast expects an AccessSession sender, and any other sender type throws
		// ClassCastException. Only status, hotspot type and minutes-remaining changes affect
		// state, and the other keys are only logged.
		if (propKey == PROPKEY.ACCESS_STATUS) {
			AccessSession.STATUS accessStatus = accessSession.getStatusProp();
			log.debug("onPropertyChange AccessSession.ACCESS_STATUS = "
					+ accessStatus.toString());

			if (AccessSession.STATUS.LOGGED_IN == accessStatus) {
				// Any status other than LOGGED_IN, such as LOGGING_OUT, resets the start time to
				// 0.
				sessionStartErTime = SystemClock.elapsedRealtime();
			} else {
				sessionStartErTime = 0;
			}

			AccessSession.HOTSPOTTYPE hotspotType = AccessSession.HOTSPOTTYPE
					.fromInt(accessSession.getHotspotTypeProp());

			// While using WISPr or a supported hotspot the status changes
			// but the hotspot type doesn't, so update the state here once
			// the status is >= logging_in.
			if (accessStatus.toInt() >= AccessSession.STATUS.LOGGING_IN.toInt()
					&& (AccessSession.HOTSPOTTYPE.WISPR == hotspotType
							|| hotspotType == AccessSession.HOTSPOTTYPE.SUPPORTED)) {
				// Statuses below LOGGING_IN, and other hotspot types, do not recompute here. They
				// rely on hotspot-type changes or the onAccess* callbacks.
				updateState();
			}

			if (accessStatus == AccessSession.STATUS.LOGGED_OUT) {
				// Runs after updateState, so the state is computed from the old session. The call
				// then blocks until a replacement exists.
				createNewAccessSession();
			}

		} else if (propKey == PROPKEY.ACCESS_AP_MAC) {
			log.debug("onPropertyChange AccessSession.ACCESS_AP_MAC = "
					+ accessSession.getApMacProp());
		} else if (propKey == PROPKEY.ACCESS_AP_SSID) {
			log.debug("onPropertyChange AccessSession.ACCESS_AP_SSID = "
					+ accessSession.getApSsidProp());
		} else if (propKey == PROPKEY.ACCESS_CONNECTION_PROGRESS) {
			log.debug("onPropertyChange AccessSession.ACCESS_CONNECTION_PROGRESS = "
					+ AccessSession.CONNECTIONPROGRESS
							.fromInt(accessSession.getConnectionProgressProp()));
		} else if (propKey == PROPKEY.ACCESS_FAILUREREASON) {
			log.debug("onPropertyChange AccessSession.ACCESS_FAILUREREASON = "
					+ accessSession.getFailureReasonProp());
		} else if (propKey == PROPKEY.ACCESS_HOTSPOT_RATING) {
			log.debug("onPropertyChange AccessSession.ACCESS_HOTSPOT_RATING = "
					+ accessSession.getHotspotRatingProp());
		} else if (propKey == PROPKEY.ACCESS_HOTSPOT_TYPE) {
			log.debug("onPropertyChange AccessSession.ACCESS_HOTSPOT_TYPE = "
					+ AccessSession.HOTSPOTTYPE.fromInt(accessSession
							.getHotspotTypeProp()));
			// Every hotspot-type change recomputes the state.
			updateState();
		} else if (propKey == PROPKEY.ACCESS_MINUTES_REMAINING) {
			log.debug("onPropertyChange AccessSession.ACCESS_MINUTES_REMAINING = "
					+ accessSession.getMinutesRemainingProp()
					+ "state: "
					+ getState());
			// Forwarded on every change, before the expiry check, while holding only the listener
			// lock.
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.skypeWiFiMinutesRemainingChanged(accessSession
							.getMinutesRemainingProp());
				}
			}

			// Statemachine: Both class members "tick received" AND
			// getMinutesRemainingProp() can be used as an indication of the
			// expired token.
			if (accessSession.getMinutesRemainingProp() > 0) {
				tickReceived = true;
			}
			// Recomputes only when the state is Connected. updateState then reports SessionExpired
			// and clears tickReceived, so the later logout statuses do not report expiry again.
			if (tickReceived && accessSession.getMinutesRemainingProp() == 0
					&& getState() == SkypeWiFiState.SKSkypeWiFiStateConnected) {
				updateState();
			}
		} else if (propKey == PROPKEY.ACCESS_PARTNER_ID) {
			log.debug("onPropertyChange AccessSession.ACCESS_PARTNER_ID = "
					+ accessSession.getPartnerIdProp());
		} else if (propKey == PROPKEY.ACCESS_PRICE_CURRENCY) {
			log.debug("onPropertyChange AccessSession.ACCESS_PRICE_CURRENCY = "
					+ accessSession.getPriceCurrencyProp());
		} else if (propKey == PROPKEY.ACCESS_PRICE_PER_MINUTE) {
			log.debug("onPropertyChange AccessSession.ACCESS_PRICE_PER_MINUTE = "
					+ accessSession.getPricePerMinuteProp());
		} else if (propKey == PROPKEY.ACCESS_PRICE_PRECISION) {
			log.debug("onPropertyChange AccessSession.ACCESS_PRICE_PRECISION = "
					+ accessSession.getPricePrecisionProp());
		} else if (propKey == PROPKEY.ACCESS_PROMO_ID) {
			log.debug("onPropertyChange AccessSession.ACCESS_PROMO_ID = "
					+ accessSession.getPromoIdProp());
		} else if (propKey == PROPKEY.ACCESS_SESSION_DURATION) {
			log.debug("onPropertyChange AccessSession.ACCESS_SESSION_DURATION = "
					+ accessSession.getSessionDurationProp());
		} else if (propKey == PROPKEY.ACCESS_SESSION_FLAGS) {
			log.debug("onPropertyChange AccessSession.ACCESS_SESSION_FLAGS = "
					+ accessSession.getSessionFlagsProp());
		} else if (propKey == PROPKEY.ACCESS_SESSION_TIMESTAMP) {
			log.debug("onPropertyChange AccessSession.ACCESS_SESSION_TIMESTAMP = "
					+ accessSession.getSessionTimestampProp());
		} else if (propKey == PROPKEY.ACCESS_DNS_SERVER) {
			log.debug("onPropertyChange AccessSession.ACCESS_DNS_SERVER = "
					+ accessSession.getDnsServerProp());
		} else {
			log.debug("onPropertyChange Property " + propKey.toString()
					+ " changed");
		}

	};

	@Override
	public void onAccessDisconnected(final SkyLib skyLib) {

		log.debug("onAccessDisconnected()");
		// Clearing tickReceived keeps a stale tick from marking the next session as expired. The
		// state is computed before the session is replaced.
		transientState = TransientState.None;
		tickReceived = false;
		updateState();
		createNewAccessSession();
	}

	@Override
	public void onAccessConnected(final SkyLib skyLib) {

		log.debug("onAccessConnected()");
		transientState = TransientState.None;
		// Clearing transientState ends any Detecting override before the recompute. Then a fresh
		// session replaces the current one.
		updateState();
		createNewAccessSession();
	}

	@Override
	public void onAccessDetectFailure(final SkyLib skyLib) {

		if (getAccessSessionOrNull() == null) {
			log.debug("onAccessDetectFailure(): getAccessSessionOrNull() == null");
		} else {
			log.debug("onAccessDetectFailure():"
					+ getAccessSessionOrNull().getFailureReasonProp());
			transientState = TransientState.None;

            // These two reasons force LoginFailure whatever the session status is, while any other
            // reason is derived normally.
            if (getAccessSessionOrNull().getFailureReasonProp() == AccessSession.FAILUREREASON.NO_SUBSCRIPTION ||
                getAccessSessionOrNull().getFailureReasonProp() == AccessSession.FAILUREREASON.LOGIN_FAILURE)  {
                updateState(SkypeWiFiState.SKSkypeWifiLoginFailure);
            } else {
                updateState();
            }
		}
	}

	@Override
	public void onAccessDetecting(final SkyLib skyLib,
			final AccessSession.HOTSPOTTYPE hotspotType) {

		log.debug("onAccessDetecting: " + hotspotType);
		// Stays Detecting until onAccessConnected, onAccessDisconnected, onAccessConnectionFailure
		// or onAccessDetectFailure (with a session present) resets it.
		transientState = TransientState.Detecting;
		updateState();
	}

	@Override
	public void onAccessConnectionFailure(final SkyLib skyLib,
			final AccessSession.FAILUREREASON reason) {

		log.debug("onAccessConnectionFailure: " + reason);
		transientState = TransientState.None;

		// Most reasons force a state. TOKEN_QUERY_FAILURE forces none and only asks for detection
		// again, and unlisted reasons are derived normally. In every case the session is then
		// replaced.
		switch (reason) {
		case WISPR_LOGIN_REJECTED:
			updateState(SkypeWiFiState.SKSkypeWifiStateWisrpLoginRejected);
			break;

		case TOKEN_QUERY_FAILURE:
			// Recover by detecting the hotspot again
			if (getAccessSessionOrNull() != null) {
				getAccessSessionOrNull().detectHotspot();
			}

			break;

		case CONNECTION_ERROR:
		case TOO_MANY_REDIRECTS:
		case HTTP_FAILURE:
		case WISPR_CONTENT_ERROR:
		case WISPR_LOGIN_ERROR:
		case NO_HTML_URL:
		case ALREADY_ONLINE:
			updateState(SkypeWiFiState.SKSkypeWiFiStateBrokenInternet);
			break;

		case NO_BALANCE:
			updateState(SkypeWiFiState.SKSkypeWiFiStateNoCredit);
			break;

		case LOGIN_FAILURE:
			updateState(SkypeWiFiState.SKSkypeWifiLoginFailure);
			break;
		default:
			log.debug("onAccessConnectionFailure unhandled failure reason "
					+ reason);
			updateState();
			break;
		}

		// Reset session
		createNewAccessSession();
	}

	/**
	 * Set to SkypeWiFi by connect and Operator by connectWispr. Nothing here sets it back to
	 * Unknown, so after a logout it still names the last login kind.
	 */
	private SessionType mSessionType = SessionType.Unknown;

	/*
	 * Type of the most recently started login.
	 */
	public SessionType getSessionType() {
		return mSessionType;
	}

	public AccessSession.HOTSPOTTYPE getHotspotType() {
		// UNKNOWN when there is no session.
		AccessSession.HOTSPOTTYPE ret = AccessSession.HOTSPOTTYPE.UNKNOWN;
		AccessSession as = getAccessSessionOrNull();
		if (null != as) {
			ret = AccessSession.HOTSPOTTYPE.fromInt(as.getHotspotTypeProp());
		}
		return ret;
	}

	public byte[] getHotspotMac() {
		byte[] ret = null;
		AccessSession as = getAccessSessionOrNull();
		if (null != as) {
			// Null when there is no session.
			ret = as.getApMacProp();
		}
		return ret;
	}

	/*
	 * Account id of the current access session.
	 */

	public byte[] getAccountId() {
		byte[] ret = null;
		AccessSession as = getAccessSessionOrNull();
		if (null != as) {
			ret = as.getAccountIdProp();
		}
		return ret;
	}

	public enum SessionType {
		Unknown,
		SkypeWiFi,
		Operator
	};

	/**
	 * Both methods are called on the updating thread while locks are held. skypeWiFiStateChanged
	 * fires only when the state differs, and skypeWiFiMinutesRemainingChanged fires on every
	 * minutes-remaining property change.
	 */
	public interface Listener {
		public void skypeWiFiStateChanged(SkypeWiFiState newState);
		public void skypeWiFiMinutesRemainingChanged(int minutesRemaining);
	}
}
