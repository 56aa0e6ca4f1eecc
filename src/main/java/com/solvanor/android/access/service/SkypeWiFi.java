/*
 * Runs as a bound Android service that owns the Skype WiFi library wrapper and republishes the
 * library's state to UI code. onCreate starts SwLibWrap initialisation. When the library reports
 * ready, onLibReady runs on the main thread: it stores the wrapper, subscribes to Data changes,
 * reports the current WiFi network, resumes the library, registers a connectivity receiver and
 * hands the SwService facade to clients that asked through SwBinder.init. Each Data change
 * callback is reposted to the main thread and fanned out to a per-topic listener list, which
 * clients fill through SwService bind/unbind pairs. State changes also start SessionService or
 * HotspotLocation, report a stats event, and post stale-session notifications.
 */
package com.solvanor.android.access.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solvanor.AccessSession;
import com.solvanor.Account;
import com.solvanor.android.access.AttributeContainer;
import com.solvanor.android.access.R;
import com.solvanor.android.access.activity.DashboardActivity;
import com.solvanor.android.access.logging.Log;
import com.solvanor.android.access.utils.NetworkInfoUtil;
import com.solvanor.android.access.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the ready listener passed to SwLibWrap.init and, once the library is ready, as the Data
 * change listener; both roles feed the listener lists below.
 */
public class SkypeWiFi extends Service implements SwLibWrap.LibReadyListener, Data.DataChangedListener {
    private final Log log = Log.getInstance(getClass().getSimpleName());
    private BroadcastReceiver connectivityReceiver;

    /**
     * Returned from onBind; clients call init on it to receive mServiceInterface once the library
     * is ready.
     */
    private SwBinder mBinder = new SwBinder();
    /**
     * Single facade instance shared by all clients. Its library calls dereference mLibWrap, so it
     * is handed out only through onSwReady, which runs after mLibWrap is set.
     */
    private SwService mServiceInterface = new SwService();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Created in onCreate, so it is bound to the thread running onCreate, which for a service is
     * the main thread. Every Data callback and the ready callback are posted here, so the listener
     * lists are iterated on that thread.
     */
    private Handler mMainThreadHanler = null;
    /**
     * Null until the posted ready callback runs and reset to null in onDestroy. Non-null means the
     * library can be used, and SwBinder.init, onNewState and notifyAccessNetworkChange all test
     * it.
     */
    private SwLibWrap mLibWrap = null;
    /**
     * Clients waiting for readiness; drained once in onLibReady and cleared again in onDestroy.
     */
    private List<SkypeWiFiReadyListener> mLibReadyListeners = new LinkedList<SkypeWiFiReadyListener>();
    /**
     * One list per Data topic. Each list is filled by the matching SwService bind method and
     * iterated on the main thread when Data reports a change.
     */
    private List<AccountStatusChangedListener> mAccountStatusListeners = new LinkedList<AccountStatusChangedListener>();
    private List<CurrentSkypenameChangedListener> mCurrentSkypenameListeners = new LinkedList<CurrentSkypenameChangedListener>();
    private List<LastUsedSkypenameChangedListener> mLastUsedSkypenameListeners = new LinkedList<LastUsedSkypenameChangedListener>();
    private List<CreditChangedListener> mCreditListeners = new LinkedList<CreditChangedListener>();
    private List<HotspotRatingChangedListener> mHotspotRatingListeners = new LinkedList<HotspotRatingChangedListener>();
    private List<HotspotTypeChangedListener> mHotspotTypeListeners = new LinkedList<HotspotTypeChangedListener>();
    private List<SwStateChangedListener> mSwStateListeners = new LinkedList<SwStateChangedListener>();
    private List<TosUrlChangedListener> mTosUrlListeners = new LinkedList<TosUrlChangedListener>();
    private List<ProviderLogoChangedListener> mPrioviderLogoListeners = new LinkedList<ProviderLogoChangedListener>();
    private List<SessionTypeChangedListener> mSessionTypeListeners = new LinkedList<SessionTypeChangedListener>();
    private List<ProviderPriceChangedListener> mProviderPriceListeners = new LinkedList<ProviderPriceChangedListener>();
    private List<LastSessionSsidChangedListener> mLastSessionSsidListeners = new LinkedList<LastSessionSsidChangedListener>();
    private List<RateHotspotChangedListener> mRateHotspotListeners = new LinkedList<RateHotspotChangedListener>();
    private List<PromoMessageChangedListener> mPromoMessageListeners = new LinkedList<PromoMessageChangedListener>();
    private List<PromoUrlChangedListener> mPromoUrlListeners = new LinkedList<PromoUrlChangedListener>();
    private List<RemainingMinutesChangedListener> mRemainingMinutesListeners = new LinkedList<RemainingMinutesChangedListener>();
    private List<PartnerAccountChangedListener> mPartnerAccountChangedListeners = new LinkedList<PartnerAccountChangedListener>();

    /**
     * Local broadcast sent synchronously by handleStaleSessionStatus. It carries the status extra
     * and a handled extra that starts as false; if it is still false after the send, a
     * notification is shown.
     */
    public static final String ACTION_STALE_SESSION_STATUS_CHANGED = "com.solvanor.access.stale_session_status_changed";
    public static final String EXTRA_STALE_SESSION_STATUS = "com.solvanor.access.stale_session_status";
    public static final String EXTRA_BROADCAST_HANDLED = "com.solvanor.access.b_handled";

    /**
     * True between onCreate and onDestroy, so the posted ready callback can skip setup when the
     * service is already gone.
     */
    private boolean mCreated = false;

    /**
     * Sets Data's state to unknown before the library starts, then asks the wrapper from
     * SwLibWrap.getInstance to initialise. It passes a handler on this thread and a log file named
     * skylib_ followed by a yyyyMMdd-HHmm timestamp and .log. mLibWrap is not assigned here;
     * readiness arrives later through onLibReady.
     */
    public void onCreate() {
        super.onCreate();
        mCreated = true;
        mMainThreadHanler = new Handler();

        SwLibWrap lib_wrap = SwLibWrap.getInstance();
        Handler lib_wrap_handler = new Handler();
        // Locale.US keeps the timestamp's digits and format independent of the device locale.
        String start_time = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Calendar.getInstance().getTime());

        String logFilename = "skylib_" + start_time + ".log";
        Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateUnknown);
        // Passes this service as the ready listener; onLibReady is the only place mLibWrap is set
        // to a non-null value.
        lib_wrap.init(lib_wrap_handler, getApplicationContext(), logFilename, this);
        log.debug("Skype WiFi Service Created");
    }

    /**
     * Removes the Data listener first, so no further change callbacks reach this service from
     * Data. It then suspends the library and drops the wrapper, which makes SwBinder.init queue
     * listeners again. It unregisters the connectivity receiver and drops pending ready listeners.
     * The topic listener lists are not cleared; if any are still populated, only a debug line is
     * logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Data.getInstance().RemoveDataListener(this);
        // mLibWrap is null if the library never became ready, so suspendLib runs only after a
        // completed onLibReady.
        if (mLibWrap != null) {
            mLibWrap.suspendLib();
            mLibWrap = null;
        }

        // The receiver exists only if onLibReady ran; Android throws IllegalArgumentException when
        // unregistering a receiver that was never registered.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        mCreated = false;
        mLibReadyListeners.clear();

        if (mAccountStatusListeners.size() != 0
         || mCurrentSkypenameListeners.size() != 0
         || mCreditListeners.size() != 0
         || mLastUsedSkypenameListeners.size() != 0
         || mHotspotRatingListeners.size() != 0
         || mHotspotTypeListeners.size() != 0
         || mSwStateListeners.size() != 0
         || mTosUrlListeners.size() != 0
         || mSessionTypeListeners.size() != 0
         || mProviderPriceListeners.size() != 0
         || mLastSessionSsidListeners.size() != 0
         || mRateHotspotListeners.size() != 0
         || mPromoMessageListeners.size() != 0
         || mPromoUrlListeners.size() != 0
         || mRemainingMinutesListeners.size() != 0
         || mPartnerAccountChangedListeners.size() != 0
         || mPrioviderLogoListeners.size() != 0)
        {
            log.debug("listener not unregistered");
        }

        log.debug("Skype WiFi Service Destoryed");
    }

    /**
     * Runs on the main thread for each state change, and once from onLibReady with the current
     * state. Connecting and Connected start SessionService even before the library is ready; the
     * other actions need mLibWrap.
     */
    private void onNewState(SwTypes.SkypeWiFiState state) {
        if (SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnecting == state ||
                SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnected == state) {
            // Calling startService on an already running service delivers another start command
            // instead of creating a second instance, so repeated Connected states just restart the
            // command path.
            startService(new Intent(this, SessionService.class));
        }

        // Stats reporting and the location start below need the wrapper, so they are skipped until
        // onLibReady has run.
        if (mLibWrap != null) {
            String ssid;
            byte[] mac;
            AttributeContainer atr;
            SharedPreferences sp;
            switch(state) {
                // Ready-to-connect and no-credit report the same stats event, built from numbered
                // attributes. Key 1 is fixed at 1, key 3 is the connected SSID if non-empty, key 4
                // is the hotspot MAC as a long if present, and key 5 is the hotspot type as an
                // int. Key 2 takes one of two values chosen by the location preference.
                case SKSkypeWiFiStateReadyToConnect:
                case SKSkypeWiFiStateNoCredit:
                {
                    sp = PreferenceManager.getDefaultSharedPreferences(this);
                    // The preference defaults to off when it has never been set.
                    boolean loc_enabled = sp.getBoolean(getString(R.string.preference_key_use_location), false);
                    atr = new AttributeContainer();
                    atr.put(1, 1);
                    ssid = mLibWrap.getConnectedSsid();
                    mac = mLibWrap.getHotspotMac();
                    int hs_type = NetworkInfoUtil.hotspotTypeToInt(Data.getInstance().getHotspotType());

                    if (!TextUtils.isEmpty(ssid))
                        atr.put(3, ssid);

                    if (mac != null)
                        atr.putByteArrayAsLong(4, mac);

                    atr.put(5, hs_type);

                    // With location on, the HotspotLocation service is started as well as tagging
                    // the event.
                    if (loc_enabled) {
                        Intent intent = new Intent(this, HotspotLocation.class);
                        startService(intent);
                        atr.put(2, 1008);
                    } else {
                        atr.put(2, 1009);
                    }
                    // A false return is only logged; state handling carries on.
                    if (!mLibWrap.reportStatsEvent(35, atr.serialize(), "")) {
                        log.debug("cstream error lr");
                    }
                    break;
                }
                // On connect, HotspotLocation starts only for SkypeWiFi sessions with the location
                // preference on. Other session types start nothing here, and no stats event is
                // sent.
                case SKSkypeWiFiStateConnected:
                {
                    SwTypes.SessionType st = Data.getInstance().getSessionType();
                    if (SwTypes.SessionType.SkypeWiFi == st) {
                        sp = PreferenceManager.getDefaultSharedPreferences(this);
                        boolean loc_enabled = sp.getBoolean(getString(R.string.preference_key_use_location), false);
                        if (loc_enabled) {
                            Intent intent = new Intent(this, HotspotLocation.class);
                            startService(intent);
                        }
                    }       break;
                }
                default:
            }
        }
    }

    /**
     * Delivers the promo URL. If the listener returns true to say it consumed the URL, the value
     * stored in Data is set to null.
     */
    private static void notifyPromoUrl(PromoUrlChangedListener listener, String url) {
        if (listener.onPromoUrlChanged(url)) {
            Data.getInstance().setPromoUrl(null);
        }
    }

    /**
     * Same consume-and-clear rule as notifyPromoUrl, applied to the promo message.
     */
    private static void notifyPromoMessage(PromoMessageChangedListener listener, String message) {
        if (listener.onPromoMessageChanged(message)) {
            Data.getInstance().setPromoMessage(null);
        }
    }

    /**
     * All setup is posted to the main-thread handler, whatever thread delivers this callback.
     * Order matters: mLibWrap is set before onNewState and notifyAccessNetworkChange, which both
     * skip library work while it is null. The Data listener is added before waiting clients are
     * told the service is ready.
     */
    @Override
    public void onLibReady(final SwLibWrap libWrap) {
        log.debug("Skype WiFi Service Ready");
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                // If onDestroy already ran, the wrapper is not stored and nothing is registered,
                // so no receiver or Data listener outlives the service.
                if (mCreated) {
                    mLibWrap = libWrap;
                    Data.getInstance().AddDataListener(SkypeWiFi.this);
                    // Replays the current state, so side effects for a state reached before
                    // readiness still happen.
                    onNewState(Data.getInstance().getState());
                    // Gives the library the current network right away, instead of waiting for the
                    // first connectivity broadcast.
                    notifyAccessNetworkChange();
                    mLibWrap.resumeLib();

                    connectivityReceiver = new ConnectivityReceiver();
                    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(connectivityReceiver, filter);

                    // Clients that called SwBinder.init before readiness get the facade here. The
                    // list is then cleared, so each is told only once.
                    for (SkypeWiFiReadyListener listener : mLibReadyListeners) {
                        listener.onSwReady(mServiceInterface);
                    }

                    mLibReadyListeners.clear();
                }
            }
        });
    }

    /**
     * Reports the current WiFi network to the library. Values are filled in only when the WiFi
     * NetworkInfo says connected and the supplicant state is COMPLETED; otherwise SSID, access
     * point MAC, device MAC and DNS are all passed as null. Called on readiness, on each
     * connectivity broadcast, and from SwService.
     */
    private void notifyAccessNetworkChange() {
        String SSID = null;
        String accessPointMAC = null;
        String DNS = null;
        String deviceMAC = null;

        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        final WifiInfo info = wifiManager.getConnectionInfo();

        if (networkInfo != null)
            log.debug("notifyAccessNetwork: WiFi state: " + networkInfo.getState());

        if (info != null)
            log.debug("notifyAccessNetwork: WiFi supplicant state: " + info.getSupplicantState());

        if (networkInfo == null && info == null)
            log.debug("notifyAccessNetwork: No network available");

        // A null from either source, or either check failing, leaves all four values null.
        if (networkInfo != null && networkInfo.isConnected() && info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {

            accessPointMAC = info.getBSSID();
            SSID = info.getSSID();
            deviceMAC = info.getMacAddress();

            log.debug("notifyNetworkChanged: AP MAC: " + accessPointMAC + " SSID: " + SSID + " Device MAC: " + deviceMAC + " state: " + info.getSupplicantState());

            // DhcpInfo holds each IPv4 address as an int with the first octet in the lowest byte,
            // so each byte is shifted down in turn. For example, 0x0101A8C0 yields 192.168.1.1.
            // Masking with 0xff discards the sign bits that the arithmetic shift copies in when
            // the top octet is above 127.
            final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            int dns1 = dhcpInfo.dns1;
            int dns2 = dhcpInfo.dns2;
            DNS = (dns1 & 0xff) + "." + ((dns1 >> 8) & 0xff) + "." + ((dns1 >> 16) & 0xff) + "." + ((dns1 >> 24) & 0xff);
            // Only the first DNS server goes to the library; the second is formatted for the log
            // only.
            String dns2String = (dns2 & 0xff) + "." + ((dns2 >> 8) & 0xff) + "." + ((dns2 >> 16) & 0xff) + "." + ((dns2 >> 24) & 0xff);

            log.debug("DNS1: " + DNS + " (" + dns1 + ") DNS2: " + dns2String + " (" + dns2 + ")");
        }

        // Before readiness the update is dropped; onLibReady sends one itself once the wrapper is
        // stored.
        if (null != mLibWrap)
            mLibWrap.notifyNetworkChanged(Util.stripQuotes(SSID), accessPointMAC, deviceMAC, DNS);
    }

    /**
     * Posts to the main-thread handler, so the listener list is iterated only there. The value is
     * captured in the Runnable. Each topic callback below follows the same pattern.
     */
    @Override
    public void onAccountStatusChanged(final Data.AccountStatus status) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for (AccountStatusChangedListener listener : mAccountStatusListeners) {
                    listener.onStatusChanged(status.getStatus(), status.getLogoutReason());
                }
            }
        });
    }

    @Override
    public void onCurrentSkypenameChanged(final String name) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for (CurrentSkypenameChangedListener listener : mCurrentSkypenameListeners) {
                    listener.onCurrentSkypenameChanged(name);
                }
            }
        });
    }

    @Override
    public void onLastUsedSkypenameChanged(final String name) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for (LastUsedSkypenameChangedListener listener : mLastUsedSkypenameListeners) {
                    listener.onLastUsedSkypenameChanged(name);
                }
            }
        });
    }

    /**
     * No listener list exists for the full name, so these changes are not forwarded.
     */
    @Override
    public void onFullNameChanged(final String fullName) {
    }

    @Override
    public void onCreditChanged(final String credit) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for (CreditChangedListener listener : mCreditListeners) {
                    listener.onCreditChanged(credit);
                }
            }
        });
    }

    /**
     * Each listener receives the library's integer rating mapped through libHsRatingToSwHs; for
     * example, 5 becomes GOOD and 3 becomes NONE.
     */
    @Override
    public void onHotspotRatingChanged(final int rating) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(HotspotRatingChangedListener listener : mHotspotRatingListeners) {
                    listener.onHotspotRatingChanged(libHsRatingToSwHs(rating));
                }
            }
        });
    }

    @Override
    public void onHotspotTypeChanged(final AccessSession.HOTSPOTTYPE hsType) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(HotspotTypeChangedListener listener : mHotspotTypeListeners) {
                    listener.onHotpsotTypeChanged(hsType);
                }
            }
        });
    }

    /**
     * onNewState runs before the listeners, so any service it starts has already been requested
     * when listeners see the new state.
     */
    @Override
    public void onStateChanged(final SwTypes.SkypeWiFiState state) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                SkypeWiFi.this.onNewState(state);
                for(SwStateChangedListener listener : mSwStateListeners) {
                    listener.onSwStateChanged(state);
                }
            }
        });
    }

    @Override
    public void onTosUrlChanged(final String url) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(TosUrlChangedListener listener : mTosUrlListeners) {
                    listener.onTosUrlChanged(url);
                }
            }
        });
    }

    @Override
    public void onProviderLogoChanged(final byte[] provider_logo) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(ProviderLogoChangedListener listener : mPrioviderLogoListeners) {
                    listener.onProviderLogoChanged(provider_logo);
                }
            }
        });
    }

    @Override
    public void onSessionTypeChanged(final SwTypes.SessionType type) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(SessionTypeChangedListener listener : mSessionTypeListeners) {
                    listener.onSessionTypeChanged(type);
                }
            }
        });
    }

    @Override
    public void onProviderPriceChanged(final String price) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(ProviderPriceChangedListener listener : mProviderPriceListeners) {
                    listener.onProviderPriceChanged(price);
                }
            }
        });
    }

    @Override
    public void onLastSessionSsidChanged(final String ssid) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(LastSessionSsidChangedListener listener : mLastSessionSsidListeners) {
                    listener.onLastSessionSsidChanged(ssid);
                }
            }
        });
    }

    /**
     * Every listener gets the url captured at post time, even if an earlier listener's true return
     * has already cleared it in Data.
     */
    @Override
    public void onPromoUrlChanged(final String url) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(PromoUrlChangedListener listener : mPromoUrlListeners) {
                    notifyPromoUrl(listener, url);
                }
            }
        });
    }

    /**
     * Same rule as the promo URL: listeners see the captured message, and any true return clears
     * Data's copy.
     */
    @Override
    public void onPromoMessageChanged(final String message) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(PromoMessageChangedListener listener : mPromoMessageListeners) {
                    notifyPromoMessage(listener, message);
                }
            }
        });
    }

    @Override
    public void onAskToRateFlagChanged(final boolean rate) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(RateHotspotChangedListener listener : mRateHotspotListeners) {
                    listener.onRateHotspotChanged(rate);
                }
            }
        });
    }

    @Override
    public void onMinutesRemainingChanged(final int minutes) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(RemainingMinutesChangedListener listener : mRemainingMinutesListeners) {
                    listener.onRemainingMinutesChanged(minutes);
                }
            }
        });
    }

    @Override
    public void onPartnerAccountChanged(final SwTypes.PartnerAccount account) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                for(PartnerAccountChangedListener listener : mPartnerAccountChangedListeners) {
                    listener.onPartnerAccountChanged(account);
                }
            }
        });
    }

    /**
     * Stale-session status has no listener list; it goes through a local broadcast with a
     * notification fallback.
     */
    @Override
    public void onStaleSessionStatusChanged(final SwTypes.StaleSessionStatus status) {
        mMainThreadHanler.post(new Runnable() {
            @Override
            public void run() {
                handleStaleSessionStatus(status);
            }
        });
    }

    /**
     * The start time is not pushed to clients; SwService.getSessionStartTime reads it from Data on
     * demand.
     */
    @Override
    public void onSessionStartTimeChanged(long startErTime) {

    }

    /**
     * Maps the library's 1 to BAD and 5 to GOOD; every other value, including 0, becomes NONE.
     */
    private HotspotRatingChangedListener.HOTSPOT_RATING libHsRatingToSwHs(int libRating) {
        HotspotRatingChangedListener.HOTSPOT_RATING rating;
        switch(libRating) {
            case SwLibWrap.RATING_BAD:
                rating = HotspotRatingChangedListener.HOTSPOT_RATING.BAD;
                break;
            case SwLibWrap.RATING_GOOD:
                rating = HotspotRatingChangedListener.HOTSPOT_RATING.GOOD;
                break;
            default:
                rating = HotspotRatingChangedListener.HOTSPOT_RATING.NONE;

        }
        return rating;
    }

    /**
     * Inverse of libHsRatingToSwHs: BAD gives 1, GOOD gives 5 and NONE gives 0, which rateHotspot
     * treats as nothing to send.
     */
    private int SwHsRatingToLibHs(HotspotRatingChangedListener.HOTSPOT_RATING rating) {
        int ret;
        switch (rating) {
            case BAD:
                ret = SwLibWrap.RATING_BAD;
                break;
            case GOOD:
                ret = SwLibWrap.RATING_GOOD;
                break;
            default:
                ret = SwLibWrap.RATING_NONE;
        }
        return ret;
    }

    /**
     * Facade given to clients once the library is ready. Each bind method first calls the listener
     * synchronously with Data's current value and then adds it, so the client starts from the
     * current state. Binding the same listener twice adds it twice, and it is then notified twice;
     * unbind removes one occurrence.
     */
    public class SwService {
        /**
         * Pushes the current network to the library before asking it to redetect, so detection
         * starts from fresh network values.
         */
        public void redetect() {
            notifyAccessNetworkChange();
            mLibWrap.redetect();
        }

        public void notifyNetworkChange() {
            SkypeWiFi.this.notifyAccessNetworkChange();
        }

        public void bindLastSessionSsid(LastSessionSsidChangedListener listener) {
            String ssid = Data.getInstance().getLastSessionSsid();
            listener.onLastSessionSsidChanged(ssid);
            mLastSessionSsidListeners.add(listener);
        }

        public void unbindLastSessionSsid(LastSessionSsidChangedListener listener) {
            mLastSessionSsidListeners.remove(listener);
        }

        public void bindHotspotType(HotspotTypeChangedListener listener) {
            AccessSession.HOTSPOTTYPE type = Data.getInstance().getHotspotType();
            listener.onHotpsotTypeChanged(type);
            mHotspotTypeListeners.add(listener);
        }

        public void unbindHotspotType(HotspotTypeChangedListener listener) {
            mHotspotTypeListeners.remove(listener);
        }

        /**
         * Uses notifyPromoMessage, so a listener that consumes the initial message clears it in
         * Data before being added to the list.
         */
        public void bindPromoMessage(PromoMessageChangedListener listener) {
            String message = Data.getInstance().getPromoMessage();
            notifyPromoMessage(listener, message);
            mPromoMessageListeners.add(listener);
        }

        public void unbindPromoMessage(PromoMessageChangedListener listener) {
            mPromoMessageListeners.remove(listener);
        }

        /**
         * Same consume-and-clear rule for the promo URL at bind time.
         */
        public void bindPromoUrl(PromoUrlChangedListener listener) {
            String url = Data.getInstance().getPromoUrl();
            notifyPromoUrl(listener, url);
            mPromoUrlListeners.add(listener);
        }

        public void unbindPromoUrl(PromoUrlChangedListener listener) {
            mPromoUrlListeners.remove(listener);
        }

        public void bindProviderPrice(ProviderPriceChangedListener listener) {
            String price = Data.getInstance().getProviderPrice();
            listener.onProviderPriceChanged(price);
            mProviderPriceListeners.add(listener);
        }

        public void unbindProviderPrice(ProviderPriceChangedListener listener) {
            mProviderPriceListeners.remove(listener);
        }

        public void bindSessionType(SessionTypeChangedListener listener) {
            SwTypes.SessionType type = Data.getInstance().getSessionType();
            listener.onSessionTypeChanged(type);
            mSessionTypeListeners.add(listener);
        }

        public void unbindSessionType(SessionTypeChangedListener listener) {
            mSessionTypeListeners.remove(listener);
        }

        public void bindSwState(SwStateChangedListener listener) {
            SwTypes.SkypeWiFiState state = Data.getInstance().getState();
            listener.onSwStateChanged(state);
            mSwStateListeners.add(listener);
        }

        public void unbindSwState(SwStateChangedListener listener) {
            mSwStateListeners.remove(listener);
        }

        public void bindAccountStatus(AccountStatusChangedListener listener) {
            Data.AccountStatus status = Data.getInstance().getAccountStatus();
            listener.onStatusChanged(status.getStatus(), status.getLogoutReason());
            mAccountStatusListeners.add(listener);
        }

        public void unbindAccountStatus(AccountStatusChangedListener listener) {
            mAccountStatusListeners.remove(listener);
        }

        public void bindCurrentSkypename(CurrentSkypenameChangedListener listener) {
            String name = Data.getInstance().getCurrentSkypename();
            listener.onCurrentSkypenameChanged(name);
            mCurrentSkypenameListeners.add(listener);
        }

        public void unbindCurrentSkypename(CurrentSkypenameChangedListener listener) {
            mCurrentSkypenameListeners.remove(listener);
        }

        public void bindLastUsedSkypename(LastUsedSkypenameChangedListener listener) {
            String name = Data.getInstance().getLastUsedSkypename();
            listener.onLastUsedSkypenameChanged(name);
            mLastUsedSkypenameListeners.add(listener);
        }

        public void unbindLastUsedSkypename(LastUsedSkypenameChangedListener listener) {
            mLastUsedSkypenameListeners.remove(listener);
        }

        public void bindCredit(CreditChangedListener listener) {
            String credit = Data.getInstance().getCredit();
            listener.onCreditChanged(credit);
            mCreditListeners.add(listener);
        }

        public void unbindCredit(CreditChangedListener listener) {
            mCreditListeners.remove(listener);
        }

        public void bindRemainingMinutes(RemainingMinutesChangedListener listener) {
            int remianing_minutes = Data.getInstance().getMinutesRemaining();
            listener.onRemainingMinutesChanged(remianing_minutes);
            mRemainingMinutesListeners.add(listener);
        }

        public void unbindRemainingMinutes(RemainingMinutesChangedListener listener) {
            mRemainingMinutesListeners.remove(listener);
        }

        public void bindPartnerAccount(PartnerAccountChangedListener listener) {
            SwTypes.PartnerAccount account = Data.getInstance().getPartnerAccount();
            listener.onPartnerAccountChanged(account);
            mPartnerAccountChangedListeners.add(listener);
        }

        public void unbindPartnerAccount(PartnerAccountChangedListener listener) {
            mPartnerAccountChangedListeners.remove(listener);
        }

        /**
         * Data keeps the rating as the library's integer, so it is converted the same way as in
         * onHotspotRatingChanged.
         */
        public void bindHotspotRating(HotspotRatingChangedListener listener) {
            int lib_rating = Data.getInstance().getHotspotRating();
            listener.onHotspotRatingChanged(libHsRatingToSwHs(lib_rating));
            mHotspotRatingListeners.add(listener);
        }

        public void unbindHotspotRating(HotspotRatingChangedListener listener) {
            mHotspotRatingListeners.remove(listener);
        }

        public void bindTosUrl(TosUrlChangedListener listener) {
            String url = Data.getInstance().getTosUrl();
            listener.onTosUrlChanged(url);
            mTosUrlListeners.add(listener);
        }

        public void unbindTosUrl(TosUrlChangedListener listener) {
            mTosUrlListeners.remove(listener);
        }

        public void bindProviderLogo(ProviderLogoChangedListener listener) {
            byte[] logo = Data.getInstance().getProviderLogo();
            listener.onProviderLogoChanged(logo);
            mPrioviderLogoListeners.add(listener);
        }

        public void unbindProviderLogo(ProviderLogoChangedListener listener) {
            mPrioviderLogoListeners.remove(listener);
        }

        public void bindRateHotspot(RateHotspotChangedListener listener) {
            boolean rate = Data.getInstance().getAskToRateFlag();
            listener.onRateHotspotChanged(rate);
            mRateHotspotListeners.add(listener);
        }

        public void unbindRateHotspot(RateHotspotChangedListener listener) {
            mRateHotspotListeners.remove(listener);
        }

        /**
         * These pass-throughs call mLibWrap directly and return the library's result; they depend
         * on the facade being obtained only after readiness.
         */
        public boolean loginWithPassword(String  skypeName,String password) {
            return mLibWrap.loginWithCredentials(skypeName, password);
        }

        public boolean logout() {
            return mLibWrap.logout();
        }

        public void setExternaleLogoutReason(Account.LOGOUTREASON reason) {
            mLibWrap.setExternalLogoutReason(reason);
        }

        public boolean loginWithSavedCredentials() {
            log.debug("Login with SC");
            return mLibWrap.loginWithSavedCredentials();
        }

        /**
         * NONE maps to 0 and returns false without calling the library; BAD sends 1 and GOOD sends
         * 5.
         */
        public boolean rateHotspot(final HotspotRatingChangedListener.HOTSPOT_RATING rating) {
            int lib_rating = SwHsRatingToLibHs(rating);
            if (lib_rating != SwLibWrap.RATING_NONE)
                return mLibWrap.rateHotspot(lib_rating);
            return false;
        }

        public byte[] getAccountId() {
            return mLibWrap.getAccountId();
        }

        public boolean disconnect() {
            return mLibWrap.disconnect();
        }

        public boolean connect() {
            return mLibWrap.connect();
        }

        public boolean connectWispr(String user, String pass) {
            return mLibWrap.connectWispr(user, pass);
        }

        /**
         * Reads Data only, so this getter does not touch the wrapper; the same holds for
         * getShouldHotspotBeRated and getSessionStartTime.
         */
        public SwTypes.SessionType getSessionType() {
            return Data.getInstance().getSessionType();
        }

        public boolean getShouldHotspotBeRated() {
            return Data.getInstance().getAskToRateFlag();
        }

        public String getConnectedSsid() {
            return mLibWrap.getConnectedSsid();
        }

        public byte[] getConnectedMac() {
            return mLibWrap.getHotspotMac();
        }

        public long getSessionStartTime() {
            return Data.getInstance().getSessionStartTime();
        }

        public boolean sendLocaton(int latitude, int longitude, int accuracy) {
            return mLibWrap.sendLocaton(latitude, longitude, accuracy);
        }

        public boolean reportStatsEvent(int statsType, byte[] attributes, String samplingValue) {
            return mLibWrap.reportStatsEvent(statsType, attributes, samplingValue);
        }

        public void setSessionLen(int val) {
            mLibWrap.setSessionLen(val);
        }

        public boolean loginWithMsa(SwTypes.TokenPair tokenPair) {
            return mLibWrap.loginWithMsa(tokenPair);
        }

        public void linkMsaAndSignin(String skypeName, String password, boolean allowOffers)
        {
            mLibWrap.linkMsaAndSignin(skypeName, password, allowOffers);
        }

        public void cancelPartnerLogin() {
            mLibWrap.cancelPartnerLogin();
        }
    }

    /**
     * init answers at once, on the caller's thread, when the library is ready; otherwise it queues
     * the listener for onLibReady. removeInitListener drops a listener that is still queued and
     * has no effect once the queue has been drained.
     */
    public class SwBinder extends Binder {
        public void init(SkypeWiFiReadyListener listener) {
            if (mLibWrap != null) {
                listener.onSwReady(mServiceInterface);
            }
            else {
                mLibReadyListeners.add(listener);
            }
        }

        public void removeInitListener(SkypeWiFiReadyListener listener) {
            mLibReadyListeners.remove(listener);
        }
    }

    public static interface SkypeWiFiReadyListener {
        public void onSwReady(SwService service);
    }

    public static interface AccountStatusChangedListener {
        public void onStatusChanged(Account.STATUS status, Account.LOGOUTREASON logoutReason);
    }

    public static interface CurrentSkypenameChangedListener {
        public void onCurrentSkypenameChanged(String name);
    }

    public static interface LastUsedSkypenameChangedListener {
        public void onLastUsedSkypenameChanged(String name);
    }

    public static interface CreditChangedListener {
        public void onCreditChanged(String credit);
    }

    /**
     * UI-side rating; only BAD and GOOD have library values, and NONE stands for any other library
     * integer.
     */
    public static interface HotspotRatingChangedListener {
        public static enum HOTSPOT_RATING
        {
            NONE,
            BAD,
            GOOD,
        };
        public void onHotspotRatingChanged(HOTSPOT_RATING rating);
    }

    public static interface HotspotTypeChangedListener {
        public void onHotpsotTypeChanged(AccessSession.HOTSPOTTYPE hsType);
    }

    public static interface SwStateChangedListener {
        public void onSwStateChanged(SwTypes.SkypeWiFiState state);
    }

    public static interface TosUrlChangedListener {
        public void onTosUrlChanged(String url);
    }

    public static interface ProviderLogoChangedListener {
        public void onProviderLogoChanged(byte[] providerLogo);
    }

    public static interface SessionTypeChangedListener {
        public void onSessionTypeChanged(SwTypes.SessionType type);
    }

    public static interface ProviderPriceChangedListener {
        public void onProviderPriceChanged(String price);
    }

    public static interface LastSessionSsidChangedListener {
        public void onLastSessionSsidChanged(String ssid);
    }

    public static interface RateHotspotChangedListener {
        public void onRateHotspotChanged(boolean rate);
    }

    /**
     * Unlike the other listeners, these two return a boolean; true means the value was consumed,
     * and Data's copy is then set to null.
     */
    public static interface PromoMessageChangedListener {
        boolean onPromoMessageChanged(String message);
    }

    public static interface PromoUrlChangedListener {
        boolean onPromoUrlChanged(String url);
    }

    public static interface RemainingMinutesChangedListener {
        public void onRemainingMinutesChanged(int minutes);
    }

    public static interface PartnerAccountChangedListener {
        public void onPartnerAccountChanged(SwTypes.PartnerAccount account);
    }

    public static final String EXTRA_NEW_STATE = "com.solvanor.access.new_state";
    public static final String ACTION_STATE_CHANGED = "com.solvanor.access.state_change";

    // Notification Ids
    public static final int NOTIFICATION_SESSION_IN_PROGRESS_ID = 1;
    public static final int NOTIFICATION_SESSION_EXPIRED_ID = 2;
    public static final int NOTIFICATION_SKYPE_WIFI_AVAILABLE_ID = 3;
    public static final int NOTIFICATION_STALE_SESSION_STATUS = 4;

    // Broadcast receiver for ConnectivityManager notifications
    private class ConnectivityReceiver extends BroadcastReceiver {

        private final Log log = Log.getInstance(getClass().getSimpleName());

        /**
         * Registered in onLibReady with a CONNECTIVITY_ACTION filter and unregistered in
         * onDestroy. The action check ignores any other intent, and each match reports the WiFi
         * network to the library again.
         */
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                log.debug("Received CONNECTIVITY_ACTION");

                notifyAccessNetworkChange();
            }
        }
    }

    /**
     * Runs on the main thread. Sends the status as a synchronous local broadcast with the handled
     * flag set to false, then reads the flag back from the same Intent. If no receiver set it to
     * true, posts a notification that opens DashboardActivity with the status attached.
     */
    private void handleStaleSessionStatus(SwTypes.StaleSessionStatus status) {
        log.debug("stale session: " + status);

        // Send internal broadcast
        Intent intent = new Intent(ACTION_STALE_SESSION_STATUS_CHANGED);
        intent.putExtra(EXTRA_STALE_SESSION_STATUS, status);
        intent.putExtra(EXTRA_BROADCAST_HANDLED, false);

        // sendBroadcastSync delivers to all matching local receivers before returning, which is
        // why the handled flag can be read on the next line.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);

        boolean handled = intent.getBooleanExtra(EXTRA_BROADCAST_HANDLED, false);
        if (!handled) {
            // create Pending Intent for Notification manager launch intent.
            Intent notification_intent = new Intent(this, DashboardActivity.class);
            notification_intent.putExtra(EXTRA_STALE_SESSION_STATUS, status);
            // The fixed request code and FLAG_UPDATE_CURRENT make repeated statuses reuse one
            // PendingIntent, with its extras replaced by the latest status.
            PendingIntent target_intent = PendingIntent.getActivity(this, NOTIFICATION_STALE_SESSION_STATUS,
                    notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // stale session notification for the given status
            switch (status) {
                // ENDED, LOST and RECOVERABLE each pick their own text under the same notification
                // id; any other status posts nothing.
                case ENDED:
                    Util.showNotification(this,
                            getString(R.string.app_name),
                            getString(R.string.txt_notification_session_autoend),
                            NOTIFICATION_STALE_SESSION_STATUS,
                            R.drawable.notification_skype_wifi,
                            target_intent);
                    break;
                case LOST:
                    Util.showNotification(this, getString(R.string.app_name), getString(R.string.txt_notification_warning_session_lost),
                            NOTIFICATION_STALE_SESSION_STATUS, R.drawable.notification_skype_wifi, target_intent);
                    break;
                case RECOVERABLE:
                    Util.showNotification(this, getString(R.string.app_name), getString(R.string.txt_notification_warning_session_recoverable),
                            NOTIFICATION_STALE_SESSION_STATUS, R.drawable.notification_skype_wifi, target_intent);
                    break;
            }
        }
    }

    /**
     * Returns true for the eight states in the first group, for example
     * SKSkypeWifiStateSessionExpired, and false for the second group, for example
     * SKSkypeWiFiStateBrokenInternet. Any state in neither group keeps the initial false. A null
     * state throws NullPointerException from the enum switch.
     */
    public static boolean hasHotspot(SwTypes.SkypeWiFiState state) {
        boolean ret = false;
        switch (state) {
            case SKSkypeWiFiStateReadyToConnect:
            case SKSkypeWiFiStateNoCredit:
            case SKSkypeWiFiStateConnected:
            case SKSkypeWiFiStateConnecting:
            case SKSkypeWiFiStateDisconnecting:
            case SKSkypeWifiStateSessionExpired:
            case SKSkypeWifiLoginFailure:
            case SKSkypeWifiStateWisrpLoginRejected:
                ret = true;
                break;

            case SKSkypeWiFiStateNotSupported:
            case SKSkypeWiFiStateUnknown:
            case SKSkypeWiFiStateOpen:
            case SKSkypeWiFiStateNoWiFi:
            case SKSkypeWiFiStateDetecting:
            case SKSkypeWiFiStateBrokenInternet:
                ret = false;
                break;
        }
        return ret;
    }

}
