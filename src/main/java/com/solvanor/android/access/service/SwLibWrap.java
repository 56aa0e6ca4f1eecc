/*
 * Wraps the native SkyLib library as a process-wide singleton and turns its callbacks into state
 * held by the Data singleton. init builds the library on a background thread, then posts the first
 * AccessSession creation and the LibReadyListener callback to the supplied Handler. The
 * AccessSession listener, the GI listener and the SkyLibListener overrides each map library events
 * onto SwTypes states, provider info, credit, partner-account status and a minutes-remaining
 * countdown. The public methods forward UI requests to the current session or account, usually
 * after a state check. mSkyLib is dereferenced without a null check in several public methods, so
 * callers must wait for onLibReady before calling them.
 */
package com.solvanor.android.access.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.solvanor.AccessSession;
import com.solvanor.Account;
import com.solvanor.Contact;
import com.solvanor.GI;
import com.solvanor.ObjectInterface;
import com.solvanor.PROPKEY;
import com.solvanor.SkyLib;
import com.solvanor.Utility;
import com.solvanor.android.access.Config;
import com.solvanor.android.access.listener.SkyLibListener;
import com.solvanor.android.access.logging.Log;
import com.solvanor.android.access.utils.SkypeTextUtils;
import com.solvanor.android.access.utils.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

class SwLibWrap extends SkyLibListener {

    /**
     * Tags log output with the runtime simple class name.
     */
    private final Log log = Log.getInstance(getClass().getSimpleName());

    /**
     * rateHotspot accepts only RATING_GOOD or RATING_BAD. RATING_NONE is written to Data whenever
     * the session status is anything but LOGGED_IN.
     */
    public static final int RATING_GOOD = 5;
    public static final int RATING_BAD = 1;
    public static final int RATING_NONE = 0;

    /**
     * Copied from the app assets into the data path during init, then registered with the lib as
     * the install content bundle.
     */
    private static final String DYNAMIC_CONTENT_FILENAME = "DynamicContent.bin";

    /**
     * Template for a content URI; the placeholders get the session's promo and partner ids. For
     * example, promo 7 and partner 12 give "ui/skypeaccess/provider/12/promo/7/1". The /1 form is
     * read for a promo URL on login and the /2 form for a promo message when the access is
     * connected.
     */
    private static final String DC_PROMO_LINK_URL = "ui/skypeaccess/provider/<PROVIDER_ID>/promo/<PROMO_ID>/1";
    private static final String DC_PROMO_MESSAGE_URL = "ui/skypeaccess/provider/<PROVIDER_ID>/promo/<PROMO_ID>/2";
    private static final String KEY_PROMO = "<PROMO_ID>";
    private static final String KEY_PROVIDER = "<PROVIDER_ID>";

    /**
     * Delay in milliseconds before recreateAccessSession retries after createAccessSession fails.
     */
    private static final long SESSION_RECREATE_INTERVAL = 1000L;

    /**
     * Subfolders of the internal files dir that init creates and passes to Utility.initialize.
     */
    private static final String LIB_DATA_FOLDER = "appDataDir";
    private static final String LIB_TMP_FOLDER = "tmp";

    /**
     * Stays null until the init thread has created and started the lib. It is assigned once, under
     * mLibLock, and is volatile so the handler thread sees the started instance.
     */
    private volatile SkyLib mSkyLib = null;
    /**
     * Serialises lib creation, so repeated init calls create at most one SkyLib.
     */
    private volatile Object mLibLock = new Object();
    /**
     * The single live session. recreateAccessSession replaces it and sets it to null when creation
     * fails, so readers first copy it to a local and null-check that copy.
     */
    private AccessSession mSwSession;
    /**
     * Set by login and read by the account and credit callbacks; it is never cleared here.
     */
    private Account mAccount;
    /**
     * When non-null, this reason replaces the lib's own logout reason on the next logged-out
     * status. Every login path resets it to null.
     */
    private Account.LOGOUTREASON mExternalLogoutReason = null;
    /**
     * Written by notifyNetworkChanged and read by determinateUnsupportedState to choose the NoWiFi
     * state.
     */
    private volatile boolean mWiFiConnected = false;
    private Handler mHandler;
    /**
     * Stored by loginWithMsa after the link-info request is accepted. Its refresh token is used by
     * the partner-link callbacks. It is cleared on account logout and by cancelPartnerLogin.
     */
    private volatile SwTypes.TokenPair mLoginTokenPair;
    /**
     * -1 means the lib has reported no count. mLibMinutesRemainingErTime holds the elapsedRealtime
     * of the last reported value. Both are written together under mLibMinutesRemainingLock, so the
     * updater always reads a matching pair.
     */
    private long mLibMinutesRemaining = -1;
    private long mLibMinutesRemainingErTime = SystemClock.elapsedRealtime();
    private Object mLibMinutesRemainingLock = new Object();

    /**
     * Setup key that setSessionLen writes through the lib's setup object.
     */
    private static final String SETUPKEY_ACCESS_SESSION_LEN = "*Lib/Access/SessionLen";

    /**
     * Called on the Handler once init has finished, whether or not that call created the lib.
     */
    public interface LibReadyListener {
        void onLibReady(SwLibWrap lib);
    }

    /**
     * Posted after the lib is created, after a matching SA_OBJECT_INVALIDATED event, and again
     * after each failed creation attempt.
     */
    private Runnable mSessionRecreate = new Runnable() {
        @Override
        public void run() {
            recreateAccessSession();
        }
    };

    /**
     * Attached to each newly created session and removed from the old one. It copies the status,
     * hotspot type and minutes-remaining properties into Data.
     */
    private ObjectInterface.Listener mSessionListener = new ObjectInterface.Listener() {
        @Override
        public void onPropertyChange(ObjectInterface sender, PROPKEY propKey) {
            AccessSession access_session = (AccessSession) sender;
            if (PROPKEY.ACCESS_STATUS == propKey) {
                AccessSession.STATUS status = access_session.getStatusProp();
                switch (status) {
                    case AVAILABLE:
                        log.debug("state going to ready to connect");
                        Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateReadyToConnect);
                        break;
                    case LOGGING_IN:
                        log.debug("state going to connecting");
                        Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnecting);
                        break;
                    // Records the session start time and copies the SA_ASK_TO_RATE bit before
                    // moving to Connected. It also stores the SSID, which isSessionInterrupted
                    // compares against, and clears any stale-session status.
                    case LOGGED_IN: {
                        Data.getInstance().setSessionStartTime(SystemClock.elapsedRealtime());
                        long flag = access_session.getSessionFlagsProp();
                        if (0 != (AccessSession.SESSIONFLAGS.SA_ASK_TO_RATE.toInt()&flag)) {
                            Data.getInstance().setAskToRateFlag(true);
                        } else {
                            Data.getInstance().setAskToRateFlag(false);
                        }

                        log.debug("state going to connected");
                        Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnected);
                        Data.getInstance().setLastSessionSsid(access_session.getApSsidProp());
                        Data.getInstance().setStaleSessionStatus(SwTypes.StaleSessionStatus.NONE);

                        // A promo URL is looked up only when SA_OPEN_URL is set and the promo id
                        // is positive. An empty or missing result leaves the earlier promo URL in
                        // Data as it was.
                        if (0 != (AccessSession.SESSIONFLAGS.SA_OPEN_URL.toInt()&flag)) {
                            int promo_id = access_session.getPromoIdProp();
                            int partner_id = access_session.getPartnerIdProp();
                            if (promo_id > 0) {
                                String content_uri = DC_PROMO_LINK_URL.replace(KEY_PROMO, Integer.toString(promo_id)).replace(KEY_PROVIDER, Integer.toString(partner_id));
                                String url = getDcString(content_uri);
                                if (!TextUtils.isEmpty(url)) {
                                    Data.getInstance().setPromoUrl(url);
                                }
                            }
                        }
                    }
                    break;
                    case LOGGING_OUT:
                    // Both LOGGING_OUT and LOGGED_OUT map to Disconnecting. Other statuses not
                    // listed above leave the state unchanged.
                    case LOGGED_OUT:
                        log.debug("state going to disconnecting due to logged out");
                        Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateDisconnecting);
                        break;
                    default:
                        break;
                }

                // Every status except LOGGED_IN clears the start time and the rating, including
                // AVAILABLE and LOGGING_IN. As a result, a rating never carries over from one
                // session to the next.
                if (AccessSession.STATUS.LOGGED_IN != status) {
                    Data.getInstance().setSessionStartTime(0);
                    Data.getInstance().setHotspotRating(RATING_NONE);
                }
            }

            else if (PROPKEY.ACCESS_HOTSPOT_TYPE == propKey) {
                // The raw int property is converted to the enum before it is stored.
                AccessSession.HOTSPOTTYPE hs_type = AccessSession.HOTSPOTTYPE.fromInt(access_session.getHotspotTypeProp());
                Data.getInstance().setHotspotType(hs_type);
            }

            else if (PROPKEY.ACCESS_MINUTES_REMAINING == propKey) {
                int minuteas_remaining = access_session.getMinutesRemainingProp();
                log.debug("min remaining prop change: " + minuteas_remaining);

                // An unchanged value does not reset the time base. Repeated reports of the same
                // count therefore don't push the expiry later.
                if (mLibMinutesRemaining != minuteas_remaining) {
                    synchronized (mLibMinutesRemainingLock) {
                        mLibMinutesRemainingErTime = SystemClock.elapsedRealtime();
                        mLibMinutesRemaining = minuteas_remaining;
                    }
                    log.debug("posting min remaining update");
                    // Posting the updater applies the new value at once and restarts its minute
                    // schedule.
                    mHandler.post(mMinutesRemainingUpdater);
                }
            }

            else if (PROPKEY.ACCESS_AP_SSID == propKey) {
            }
        }
    };

    /**
     * When the status becomes ONLINE and the account is logged in, the credit is refreshed. Any
     * other status clears the credit in Data.
     */
    GI.Listener mGiConnectionListener = new GI.Listener() {

        @Override
        public void onProxyAuthenticationFailure(GI sender, GI.PROXYTYPE type) {
        }

        @Override
        public void onNodeinfoChange(GI sender, byte[] nodeInfo) {
        }

        @Override
        public void onLibStatusChange(GI sender, GI.LIBSTATUS type) {
        }

        @Override
        public void onFileError(GI sender, GI.FILEERROR type) {
        }

        @Override
        public void onConnStatusChange(GI sender, GI.CONNSTATUS status) {
            if (GI.CONNSTATUS.ONLINE == status) {
                Account account = mAccount;
                if (null != account) {
                    Account.STATUS acc_status = account.getStatusProp();
                    // perhaps it is not initalized yet
                    if (Account.STATUS.LOGGED_IN == acc_status) {
                        notifyCreditChanged();
                    }
                }
            } else {
                Data.getInstance().setCredit(null);
            }
        }
    };

    /**
     * Counts down locally between lib reports by subtracting whole elapsed minutes from the last
     * reported value. It reschedules itself until the count reaches -1.
     */
    private Runnable mMinutesRemainingUpdater = new Runnable() {

        @Override
        public void run() {
            // Removing any pending copy first keeps at most one scheduled run, even when the
            // property listener posts the updater again.
            mHandler.removeCallbacks(this);
            log.debug("updating minutes remaining");
            long lib_min_rem;
            long lib_min_rem_time;
            synchronized (mLibMinutesRemainingLock) {
                lib_min_rem = mLibMinutesRemaining;
                lib_min_rem_time = mLibMinutesRemainingErTime;
            }
            // With no count reported (-1), Data receives -1 and nothing is rescheduled.
            if (-1 != lib_min_rem) {
                long now = SystemClock.elapsedRealtime();
                long tslmru = now - lib_min_rem_time;
                long tslmru_min = tslmru/60000;
                // Example: a report of 10 minutes made 150000 ms ago gives tslmru_min 2, so
                // minutes_remaining is 8.
                int minutes_remaining = (int) (lib_min_rem - tslmru_min);
                // Clamps values that have run past the end, such as -3 after a long suspend, to
                // -1.
                if (-1 > minutes_remaining) {
                    log.debug("minutes remaining value less than -1: " + minutes_remaining);
                    minutes_remaining = -1;
                }
                if (-1 < minutes_remaining) {
                    log.debug("scheduling new update");
                    // Schedules the next run 1 s past the next whole-minute boundary of the report
                    // time. For example, 150000 ms elapsed leaves 30000 ms into the minute, so the
                    // delay is 61000 - 30000 = 31000 ms.
                    long tslmru_rem = 61000-(tslmru%60000); // + 1s
                    mHandler.postAtTime(this, SystemClock.uptimeMillis() + tslmru_rem);
                } else {
                    log.debug("finished");
                    if (SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnected == Data.getInstance().getState()) {
                        log.debug("state going to ses_expiered");
                        Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWifiStateSessionExpired);
                    }
                }
                // Data gets the value on every run, including the final -1.
                Data.getInstance().setMinutesRemaining(minutes_remaining);
            } else {
                Data.getInstance().setMinutesRemaining((int)lib_min_rem);
            }
        }
    };

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class SwLibWrapHolder {
        private static final SwLibWrap LIB_WRAP = new SwLibWrap();
    }

    private SwLibWrap() {
    }

    public static SwLibWrap getInstance() {
        return SwLibWrapHolder.LIB_WRAP;
    }

    /**
     * Gathers the version name and directory paths on the calling thread, then does the lib setup
     * on a new thread. handler must be non-null, because both the session runnable and the ready
     * callback are posted to it. listener is notified after every init call.
     */
    public void init(Handler handler, final Context context, final String logFilename, final LibReadyListener listener) {
        mHandler = handler;
        String ver_name = "unknown";

        PackageInfo pck_info = null;
        try {
            pck_info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log.debug("unable to get version number");
        }
        // Falls back to "unknown" when the package lookup fails.
        ver_name = (null != pck_info ? pck_info.versionName : ver_name);

        final File internal_data_dir = context.getFilesDir();
        // getExternalFilesDir can return null when shared storage is unavailable, so the internal
        // files dir is used instead. data_path then serves as the lib data path, log location and
        // bundle location.
        File data_dir = context.getExternalFilesDir(null);
        if (data_dir == null) {
            data_dir = context.getFilesDir();
        }
        final String internal_data_path = internal_data_dir.getAbsolutePath();
        final String data_path = data_dir.getAbsolutePath();
        final String version_number = ver_name;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLibLock) {
                    // A second init finds the lib already built and skips straight to the ready
                    // callback.
                    if (null == mSkyLib) {
                        log.debug("starting to create the lib");
                        File lib_data_dir = new File(internal_data_path + "/" + LIB_DATA_FOLDER);
                        lib_data_dir.mkdirs();
                        // Directory creation failures are only logged; initialization goes on with
                        // the paths anyway.
                        if (!lib_data_dir.isDirectory()) {
                            log.debug("unable to create data dir for lib");
                        }
                        File lib_tmp_dir = new File(internal_data_path + "/" + LIB_TMP_FOLDER);
                        lib_tmp_dir.mkdirs();
                        if (!lib_tmp_dir.isDirectory()) {
                            log.debug("unable to create tmp dir for lib");
                        }
                        Utility.initialize(context, lib_tmp_dir.getAbsolutePath(), lib_data_dir.getAbsolutePath());

                        String log_path = data_path + "/" + logFilename;

                        // Only dev builds get a log file path; all other builds pass an empty
                        // path.
                        if (!Config.isDevBuild()) {
                            log_path = "";
                        }
                        boolean encrypt_logs = true;

                        // Logs are encrypted unless BUILD_TYPE is DEBUG.
                        if (Config.Build.DEBUG == Config.BUILD_TYPE) {
                            encrypt_logs = false;
                        }

                        GI.initPlatform(log_path, encrypt_logs, true);
                        Log.SkypeLibLoaded();
                        // The identification string joins a fixed prefix with the app version name
                        // and the device manufacturer, brand, model and OS release.
                        SkyLib lib = new SkyLib("10055/" + version_number + "/" + Build.MANUFACTURER + ";" + Build.BRAND + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE, data_path, false, false);
                        lib.start(true);

                        // The asset must be copied before its path is registered as the content
                        // bundle.
                        Util.copyAssets(context, DYNAMIC_CONTENT_FILENAME, data_path);
                        lib.setInstallContentBundleName(data_path + "/" + DYNAMIC_CONTENT_FILENAME);
                        // Published only after start and bundle registration, so any thread that
                        // sees a non-null mSkyLib sees a started lib.
                        mSkyLib = lib;
                        // Registers this wrapper for the SkyLibListener callbacks and
                        // mGiConnectionListener for connection status.
                        mSkyLib.addListener(SwLibWrap.this);
                        mSkyLib.addListener(mGiConnectionListener);
                        log.debug("lib created");

                        // Non-dev builds delete logs in data_path and in a log folder under the
                        // platform data directory.
                        if (!Config.isDevBuild()) {
                            String ui_log_dir = null;
                            File android_data = Environment.getDataDirectory();
                            if (null != android_data) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(android_data.getAbsolutePath()).append("/data/com.solvanor.android.access/files/log/");
                                ui_log_dir = sb.toString();
                            }

                            Util.deleteLogs(context, data_path, ui_log_dir);
                        }

                        // The first session is created on the Handler thread, after mSkyLib has
                        // been assigned.
                        mHandler.post(mSessionRecreate);
                    }

                    // Still inside the lock, so a concurrent init cannot report ready before the
                    // lib exists.
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onLibReady(SwLibWrap.this);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Detaches the listener from the old session, then asks the lib to fill a new AccessSession.
     * On failure the field is nulled and a retry is posted after SESSION_RECREATE_INTERVAL. On
     * success the properties are read and the listener attached. Returns whether a session exists.
     * Requires mSkyLib to be set.
     */
    private boolean recreateAccessSession() {
        log.debug("Creating new AccessSession..");
        boolean ret = false;
        if (mSwSession != null) {
            mSwSession.removeListener(mSessionListener);
        }
        mSwSession = new AccessSession();
        // Drops any queued retry, so at most one attempt is ever pending.
        mHandler.removeCallbacks(mSessionRecreate);
        if (!mSkyLib.createAccessSession(mSwSession)) {
            // Nulling the field makes the other public methods report no session until a retry
            // succeeds.
            mSwSession = null;
            mHandler.postDelayed(mSessionRecreate, SESSION_RECREATE_INTERVAL);
        } else {
            log.debug("AccessSession created");
            mHandler.removeCallbacks(mSessionRecreate);
            // Properties are read before the listener is attached, so the initial values come from
            // this call rather than from change events.
            ReadSessionProperties(mSwSession);
            mSwSession.addListener(mSessionListener);
            ret = true;
       }

       return ret;
    }

    /*
     * Update codeparts that depends of sessionclient instance,
     * availbale instance must not be null
     */
    private void ReadSessionProperties(AccessSession accessSession) {
        // Pushes the hotspot type and, when the state is still NotSupported, re-evaluates it. That
        // lets a fresh session lift the state to NoWiFi or Open.
        AccessSession.HOTSPOTTYPE hs_type = AccessSession.HOTSPOTTYPE.fromInt(accessSession.getHotspotTypeProp());
        Data.getInstance().setHotspotType(hs_type);

        SwTypes.SkypeWiFiState current_state = Data.getInstance().getState();
        if (SwTypes.SkypeWiFiState.SKSkypeWiFiStateNotSupported == current_state) {
            determinateUnsupportedState();
        }
    }

    /**
     * Handles only ACCOUNT-type objects, and reads every value from mAccount rather than from
     * objectID. It does nothing until a login has set mAccount.
     */
    @Override
    public void onObjectPropertyChange(SkyLib sender, int objectID, PROPKEY propKey) {
        SkyLib.OBJECTTYPE type = mSkyLib.getObjectType(objectID);
        if (null != type) {
            switch (type) {
                case ACCOUNT:
                    Account account = mAccount;
                    if (null != account) {
                        if (PROPKEY.ACCOUNT_STATUS == propKey) {
                            Account.STATUS status = account.getStatusProp();
                            Account.LOGOUTREASON logoutReason = null;
                            // A logout reason is sent only for the two logged-out statuses. An
                            // externally set reason takes precedence over the account's own.
                            if (Account.STATUS.LOGGED_OUT == status || Account.STATUS.LOGGED_OUT_AND_PWD_SAVED == status) {
                                Account.LOGOUTREASON external_logout_reason = mExternalLogoutReason;
                                if (null != external_logout_reason) {
                                    logoutReason = external_logout_reason;
                                } else {
                                    logoutReason = account.getLogoutReasonProp();
                                }
                            }
                            Data.getInstance().setAccountStatus(status, logoutReason);
                            // Login pushes the full name and credit. Logout clears the skypename
                            // and the token pair, and resets the partner account to
                            // NO_TOKENS_SIGNED_OUT.
                            if (Account.STATUS.LOGGED_IN == status) {
                                notifyFullNameChanged();
                                notifyCreditChanged();
                            } else if (Account.STATUS.LOGGED_OUT == status || Account.STATUS.LOGGED_OUT_AND_PWD_SAVED == status) {
                                Data.getInstance().setCurrentSkypename(null);
                                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.NO_TOKENS_SIGNED_OUT, null, null, null);
                                mLoginTokenPair = null;
                            }
                        } else if (PROPKEY.CONTACT_SKYPENAME == propKey) {
                            String name = account.getSkypenameProp();
                            Data.getInstance().setCurrentSkypename(name);
                        } else if (PROPKEY.ACCOUNT_SKYPEOUT_BALANCE == propKey || PROPKEY.ACCOUNT_SKYPEOUT_BALANCE_CURRENCY == propKey || PROPKEY.ACCOUNT_SKYPEOUT_PRECISION == propKey) {
                            notifyCreditChanged();
                        } else if (PROPKEY.CONTACT_FULLNAME == propKey) {
                            notifyFullNameChanged();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Formats the SkypeOut balance for the default locale. It sends null when there is no account,
     * no currency, a balance of zero or less, the FREECALL currency, or a code Currency rejects.
     * Example: 1234 at precision 2 in EUR becomes 12.34 formatted as EUR.
     */
    private void notifyCreditChanged() {
        Account account = mAccount;
        String accountBalanceValue = null;
        if (null != account) {
            int credit = account.getSkypeoutBalanceProp();
            int precision = account.getSkypeoutPrecisionProp();
            String currency = account.getSkypeoutBalanceCurrencyProp();
            if (!TextUtils.isEmpty(currency) && credit > 0 && !"FREECALL".equalsIgnoreCase(currency)) {
                NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
                try {
                    currencyFormatter.setCurrency(Currency.getInstance(currency));
                    float balance = credit;
                    if (precision > 0) {
                        balance /= Math.pow(10, precision);
                    }
                    accountBalanceValue = currencyFormatter.format(balance);
                    // Replaces any generic currency sign (¤) left by the formatter with the ISO
                    // code.
                    accountBalanceValue = accountBalanceValue.replace("\u00a4", currency);
                } catch (IllegalArgumentException e) {
                }
            }
        }
        Data.getInstance().setCredit(accountBalanceValue);
    }

    /**
     * Does nothing until login has set mAccount.
     */
    private void notifyFullNameChanged() {
        Account account = mAccount;
        if (null != account) {
            String name = account.getFullnameProp();
            Data.getInstance().setFullName(name);
        }
    }

    /**
     * For a SUPPORTED hotspot, fills in the price, terms URL, logo and optional promo message.
     * When no session exists, the state goes to BrokenInternet. Any other hotspot type changes
     * nothing.
     */
    @Override
    public void onAccessConnected(SkyLib sender) {
        AccessSession access_session = mSwSession;
        if (null != access_session) {
            AccessSession.HOTSPOTTYPE hs_type = AccessSession.HOTSPOTTYPE.fromInt(access_session.getHotspotTypeProp());
            if (AccessSession.HOTSPOTTYPE.SUPPORTED == hs_type) {
                String currency_code = access_session.getPriceCurrencyProp();
                int access_price_per_minute = access_session.getPricePerMinuteProp();
                int access_price_precision = access_session.getPricePrecisionProp();

                // Scales the integer price down by its precision. For example, 5 at precision 2
                // becomes 0.05.
                float access_price_per_minute_normalized = access_price_per_minute;
                if (access_price_precision > 0) {
                    access_price_per_minute_normalized /= Math.pow(10, access_price_precision);
                }

                // Data gets null when the currency is unknown and an empty string when the price
                // is zero. The two cases stay distinct.
                if (TextUtils.isEmpty(currency_code)) {
                    Data.getInstance().setProviderPrice(null);
                } else if (access_price_per_minute_normalized == 0) {
                    Data.getInstance().setProviderPrice("");
                } else {
                    NumberFormat currency_formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
                    currency_formatter.setCurrency(Currency.getInstance(currency_code));
                    String price = currency_formatter.format(access_price_per_minute_normalized);
                    price = SkypeTextUtils.fixPriceString(price, access_price_per_minute_normalized, access_price_precision,
                            currency_formatter);
                    // Replaces the generic currency sign with the ISO code, as the credit
                    // formatting does.
                    price = price.replace("\u00A4", currency_code);

                    Data.getInstance().setProviderPrice(price);
                }

                String url = getHotspotTermsOfServiceURL(access_session);
                Data.getInstance().setTosUrl(url);

                // getHotspotLogoImageData returns an empty array when there is no logo, so Data
                // never receives null here.
                byte[] logo = getHotspotLogoImageData(access_session);
                Data.getInstance().setProviderLogo(logo);

                long flag = access_session.getSessionFlagsProp();

                // A promo message is set only with SA_SHOW_PROMO_DIALOG and a positive promo id.
                // An empty lookup leaves the earlier message in place.
                if (0 != (AccessSession.SESSIONFLAGS.SA_SHOW_PROMO_DIALOG.toInt()&flag)) {
                    int promo_id = access_session.getPromoIdProp();
                    int partner_id = access_session.getPartnerIdProp();
                    if (promo_id > 0) {
                        String content_uri = DC_PROMO_MESSAGE_URL.replace(KEY_PROMO, Integer.toString(promo_id)).replace(KEY_PROVIDER, Integer.toString(partner_id));
                        String message = getDcString(content_uri);
                        if (!TextUtils.isEmpty(message)) {
                            Data.getInstance().setPromoMessage(message);
                        }
                    }
                }
            }
        } else {
            log.debug("unable to get network information.");
            log.debug("state going to broken internet due to failure to get network info");
            Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateBrokenInternet);
        }
    }

    @Override
    public void onAccessDisconnected(SkyLib sender) {
        // Recomputes the state as NotSupported, NoWiFi or Open.
        determinateUnsupportedState();
    }

    @Override
    public void onAccessDetecting(SkyLib sender, AccessSession.HOTSPOTTYPE hotspotType) {
        // Connecting and ReadyToConnect are kept as they are. A detect event during a login
        // therefore neither wipes the provider info nor pulls the state back.
        SwTypes.SkypeWiFiState state = Data.getInstance().getState();
        if (SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnecting != state &&
                SwTypes.SkypeWiFiState.SKSkypeWiFiStateReadyToConnect != state) {
            resetProviderInfo();
            log.debug("state going to detecting");
            Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateDetecting);
        }
    }

    @Override
    public void onAccessDetectFailure(SkyLib sender) {
        // With no session, NO_FAILURE is used, which handleFailure treats like a disconnect.
        AccessSession access_session = mSwSession;
        AccessSession.FAILUREREASON f_reason = AccessSession.FAILUREREASON.NO_FAILURE;
        if (null != access_session) {
            f_reason = access_session.getFailureReasonProp();
        }
        handleFailure(f_reason);
    }

    @Override
    public void onAccessConnectionFailure(SkyLib sender, AccessSession.FAILUREREASON reason) {
        handleFailure(reason);
    }

    @Override
    public void onAccessEvent(SkyLib sender, SkyLib.ACCESSEVENTTYPE event, final int data) {
        switch (event) {
            case SA_OBJECT_INVALIDATED:
                // For this event, data carries the invalidated object id.
                final int obj_id = data;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AccessSession session = mSwSession;
                        // Recreates only when the invalidated id is the current session, or when
                        // no session exists. Going through the Handler keeps recreation on the
                        // same thread as the other recreate runs.
                        if (null == session || session.getObjectID() == obj_id) {
                            mHandler.post(mSessionRecreate);
                        }
                    }
                });
                break;
            case SA_SESSION_AUTO_END:
                log.debug("stale session: autoend");
                // ENDED and LOST are stored for the UI. RECOVERABLE is only logged here;
                // notifyNetworkChanged is what sets it.
                Data.getInstance().setStaleSessionStatus(SwTypes.StaleSessionStatus.ENDED);
                break;
            case SA_SESSION_LOST:
                log.debug("stale session: lost");
                Data.getInstance().setStaleSessionStatus(SwTypes.StaleSessionStatus.LOST);
                break;
            case SA_SESSION_RECOVERABLE:
                log.debug("stale session: recoverable");
                break;
            default:
                break;
        }
    }

    /**
     * Maps a failure reason to a state. NO_SUPPORT and NO_FAILURE re-run
     * determinateUnsupportedState, and reasons not listed leave the state unchanged.
     */
    private void handleFailure(AccessSession.FAILUREREASON failure) {
        switch (failure) {
            case NO_SUPPORT:
                determinateUnsupportedState();
                break;
            case NO_BALANCE:
                // The provider price is cleared so that no price is shown next to the no-credit
                // state.
                Data.getInstance().setProviderPrice(null);
                log.debug("state going to no credit");
                Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateNoCredit);
                break;
            case NO_SUBSCRIPTION:
            case LOGIN_FAILURE:
                log.debug("state going to login failure");
                Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWifiLoginFailure);
                break;
            case ALREADY_ONLINE:
                log.debug("state going to open due to already online");
                Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateOpen);
                break;
            case TOKEN_QUERY_FAILURE:
            case CONNECTION_ERROR:
            case TOO_MANY_REDIRECTS:
            case HTTP_FAILURE:
            case WISPR_CONTENT_ERROR:
            case WISPR_LOGIN_ERROR:
            case NO_HTML_URL:
            case SSID_QUERY_FAILURE:
                log.debug("state going to broken internet due to net failure");
                Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateBrokenInternet);
                break;
            case WISPR_LOGIN_REJECTED:
                log.debug("state going to wispr login rejected");
                Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWifiStateWisrpLoginRejected);
                break;
            case LOGIN_ABORTED:
            // Login-aborted and logout failures share the BrokenInternet state with the network
            // failures.
            case LOGOUT_FAILURE:
                log.debug("state going to broken interned due to logout failure");
                Data.getInstance().setState(SwTypes.SkypeWiFiState.SKSkypeWiFiStateBrokenInternet);
                break;
            case NO_FAILURE:
                determinateUnsupportedState();
                break;
            default:
                break;
        }
    }

    /**
     * Called from onAccessDetecting before the state becomes Detecting. The promo URL and promo
     * message are not touched.
     */
    private void resetProviderInfo() {

        /* Only resets those which are updated on  onAccess..Client.. events */
        Data.getInstance().setProviderPrice(null);
        Data.getInstance().setHotspotType(AccessSession.HOTSPOTTYPE.UNKNOWN);
        Data.getInstance().setTosUrl(null);
        Data.getInstance().setProviderLogo(null);
    }

    private void determinateUnsupportedState() {
        AccessSession session = mSwSession;
        // NotSupported stays the result unless a session exists. With a session, no WiFi gives
        // NoWiFi, and WiFi plus an OPEN hotspot gives Open.
        SwTypes.SkypeWiFiState state = SwTypes.SkypeWiFiState.SKSkypeWiFiStateNotSupported;

        if (null != session) {
            if (!mWiFiConnected) {
                log.debug("state going to no wifi");
                state = SwTypes.SkypeWiFiState.SKSkypeWiFiStateNoWiFi;
            }
            else {
                AccessSession.HOTSPOTTYPE hotspot_type = AccessSession.HOTSPOTTYPE.fromInt(session.getHotspotTypeProp());
                if (AccessSession.HOTSPOTTYPE.OPEN == hotspot_type) {
                    log.debug("state going to open");
                    state = SwTypes.SkypeWiFiState.SKSkypeWiFiStateOpen;
                }
            }
        }
        else {
            log.debug("no session obj at the moment");
        }

        // The same message is logged whichever of the three states was chosen.
        log.debug("state going to unsupported, no wifi or open");
        Data.getInstance().setState(state);
    }

    /**
     * Treats WiFi as connected when either the SSID or the AP MAC is non-null, and maps null SSID
     * and DNS to empty strings. It creates a session if none exists, and returns early if that
     * fails, while a retry stays scheduled.
     */
    public void notifyNetworkChanged(String SSID, String accessPointMAC, String deviceMAC, String DNS) {
        log.debug("notifyNetworkChanged(" + SSID +", "+ accessPointMAC+", "+ deviceMAC +", "+ DNS+")");

        // mWiFiConnected is updated before the session check, so the flag is current even when the
        // method returns early.
        if(null == SSID && null == accessPointMAC) {
            mWiFiConnected = false;
        } else {
            mWiFiConnected = true;
        }

        if(null == SSID) {
            SSID = "";
        }
        if(null == DNS) {
            DNS = "";
        }

        AccessSession session = mSwSession;
        if (null == session) {
            if (!recreateAccessSession()) {
                log.debug("AccessSession not available");
                return;
            }

            session = mSwSession;
        }

        log.debug("session.notifyNetworkChanged(" + SSID +", "+ accessPointMAC+", "+ deviceMAC +", "+ DNS+")");
        // The check must run before the session learns the new SSID, while the state still reads
        // Connected.
        if (isSessionInterrupted(SSID)) {
            // Connected session now sees a different SSID.
            Data.getInstance().setStaleSessionStatus(SwTypes.StaleSessionStatus.RECOVERABLE);
        }

        session.notifyWifiChanged(Util.macBytes(accessPointMAC), SSID, Util.macBytes(deviceMAC), DNS);
    }

    /**
     * True only in the Connected state when the stored SSID is non-empty and differs from the new
     * one. For example, a stored "CafeNet" against a new "" (WiFi lost) gives true.
     */
    private boolean isSessionInterrupted(String ssid) {
        boolean ret = false;

        if (SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnected == Data.getInstance().getState()) {
            String lastSssid = Data.getInstance().getLastSessionSsid();
            if (!TextUtils.isEmpty(lastSssid)
                    && !TextUtils.equals(lastSssid, ssid)) {
                ret = true;
            }
        }

        return ret;
    }

    public void redetect() {
        log.debug("redetect()");
        AccessSession session = mSwSession;
        if (null != session) {
            // Detection results arrive later through onAccessDetecting and the connect or failure
            // callbacks.
            session.detectHotspot();
        } else {
            log.debug("redetect failed, access session not ready");
        }
    }

    /**
     * Returns false when the lib has no account for the name, or when login does not start it.
     * Requires mSkyLib to be set.
     */
    public boolean loginWithCredentials(String skypeName, String password) {

        boolean ret = false;

        log.debug("login with credentials");
        Account account = new Account();

        if (mSkyLib.getAccount(skypeName, account)) {
            ret = login(account,password,null);
        } else {
            log.debug("unable to get the account");
        }

        return ret;
    }

    /**
     * Uses the lib's default account name. Returns false when that name is empty or the account
     * cannot be fetched.
     */
    public boolean loginWithSavedCredentials() {
        boolean ret = false;

        mExternalLogoutReason = null;

        // get the last logged in account
        String username = mSkyLib.getDefaultAccountName();
        if (!TextUtils.isEmpty(username)) {

            Account account  = new Account();
            boolean success = mSkyLib.getAccount(username, account);

            if (success) {
                ret = login(account,null, null);
            }
        }

        return ret;
    }

    /**
     * Stores the account in mAccount before the status check, so a later logout targets it even
     * when no login starts. A refresh token wins over a password, and with neither, a
     * saved-credentials login is used. Returns true only when a login call was made.
     */
    private boolean login(Account account, String password, String refreshToken) {
        boolean ret = false;
        mExternalLogoutReason = null;

        if (null != account) {

            mAccount = account;

            Account.STATUS status = account.getStatusProp();
            if (Account.STATUS.LOGGED_OUT == status || Account.STATUS.LOGGED_OUT_AND_PWD_SAVED == status) {
                if (null != refreshToken) {
                    account.loginWithOAuth(SkyLib.PARTNER_ID.PARTNER_MICROSOFT.toInt(), "", refreshToken, true ,true);
                } else if (null != password) {
                    account.loginWithPassword(password, true, true);
                } else {
                    account.login(Contact.AVAILABILITY.UNKNOWN);
                }

                // Records the name as both the current and the last used skypename as soon as the
                // login starts, before the status callback.
                String account_name = account.getSkypenameProp();
                Data.getInstance().setCurrentSkypename(account_name);
                Data.getInstance().setLastUsedSkypename(account_name);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Used by the partner-link callbacks with the refresh token stored by loginWithMsa.
     */
    private boolean loginWithOAuth(String refreshToken) {

        // Account fetched with an empty name, logged in with the refresh token.
        mExternalLogoutReason = null;
        Account account  = new Account();
        mSkyLib.getAccount("", account);
        return login(account, null, refreshToken);
    }

    /**
     * Returns true whenever an account has been set, whatever its status; the status change
     * arrives through onObjectPropertyChange.
     */
    public boolean logout() {

        boolean ret = false;

        Account account = mAccount;
        if (null != account) {
            account.logout(true);
            ret = true;
        }

        return ret;
    }

    /**
     * Takes effect on the next logged-out status change, unless a login call clears it first.
     */
    public void setExternalLogoutReason(Account.LOGOUTREASON reason) {
        mExternalLogoutReason = reason;
    }

    /**
     * Only the values 1 and 5 are accepted. The stored rating is cleared whenever the session
     * status leaves LOGGED_IN.
     */
    public boolean rateHotspot(int rating) {
        boolean ret = false;

        AccessSession session = mSwSession;
        if (null != session &&
                (RATING_BAD == rating || RATING_GOOD == rating)) {
            session.sendRating(rating);
            Data.getInstance().setHotspotRating(rating);
            ret = true;
        }

        return ret;
    }

    /**
     * Returns null when the partner ID is not positive. The content lookups in between are used
     * for logging.
     */
    private String getHotspotTermsOfServiceURL(AccessSession session) {

        String ret = null;
        int partnerID = session.getPartnerIdProp();

        if (partnerID > 0) {

            String uri = "ui/skypeaccess/provider/" + partnerID + "/1";
            int id = mSkyLib.contentItemGet(uri, true).m_resultItem;
            log.debug("getHotspotTermsOfServiceURL(): partner ID:" + partnerID + ", ID: " + id + ", URI: " + mSkyLib.contentItemGetUri(id));

            SkyLib.ContentItemGetBody_Result body = mSkyLib.contentItemGetBody(id);
            log.debug("contentItemGetBody: " + body.m_return + ", " + body.m_body + " lenght: " + (null == body.m_body ? 0 : body.m_body.length));
            String meta = mSkyLib.contentItemGetMeta(id);
            String type = mSkyLib.contentItemGetType(id);
            String itemUri = mSkyLib.contentItemGetUri(id);
            log.debug("Meda: " + meta + ", type: " + type + ", itemUri: " + itemUri);
            ret = mSkyLib.contentItemGetUri(id);
        }

        log.debug("getHotspotTermsOfServiceURL(): partner ID:" + partnerID);

        return ret;
    }

    /**
     * Reads content item /2 for the partner and never returns null: a missing body or a
     * non-positive partner ID gives an empty array.
     */
    public byte[] getHotspotLogoImageData(AccessSession session) {

        byte[] ret = null;
        int partnerID = session.getPartnerIdProp();

        if (partnerID > 0) {
            String uri = "ui/skypeaccess/provider/" + partnerID + "/2";
            ret = mSkyLib.contentItemGetBody(mSkyLib.contentItemGet(uri, true).m_resultItem).m_body;
        }

        if (null == ret) {
            ret = new byte[0];
        }

        log.debug("getHotspotLogoImageData(): partner ID:" + partnerID + ", Logo size: " + ret.length);

        return ret;
    }

    /**
     * Decodes the body as UTF-8. Returns null when the item lookup or the body fetch reports
     * failure.
     */
    private String getDcString(String contentUri) {

        String data = null;

        try {
            SkyLib.ContentItemGet_Result get_res = mSkyLib.contentItemGet(contentUri, true);
            if (get_res.m_return) {
                int id = get_res.m_resultItem;
                SkyLib.ContentItemGetBody_Result body_res = mSkyLib.contentItemGetBody(id);
                if (body_res.m_return) {
                    byte[] body = body_res.m_body;
                    data = new String(body, "UTF8");
                }
            }
        } catch (UnsupportedEncodingException e) {
        }

        return data;
    }

    /**
     * Starts a login only from ReadyToConnect and marks the session type as SkypeWiFi; the result
     * arrives through the session status listener.
     */
    public boolean connect() {
        boolean ret = false;

        AccessSession access_session = mSwSession;
        if (null == access_session) {
            log.debug("connect(): accessSession.login() getAccessSessionOrNull() == null");
        } else {
            SwTypes.SkypeWiFiState state = Data.getInstance().getState();
            if (SwTypes.SkypeWiFiState.SKSkypeWiFiStateReadyToConnect == state) {
                log.debug("connect(): accessSession.login()");
                access_session.login();
                Data.getInstance().setSessionType(SwTypes.SessionType.SkypeWiFi);
                ret = true;
            } else {
                log.debug("connect(): Connect called but not possible due to state: " + state);
            }
        }
        return ret;
    }

    /**
     * Unlike connect, this does not check the current state, and it marks the session type as
     * Operator.
     */
    public boolean connectWispr(String username, String password) {
        boolean ret = false;

        AccessSession session = mSwSession;
        if (null == session) {
            log.debug("loginw failed: unable to get session obj");
        } else {
            log.debug("loginw");
            session.loginWispr(username,password);
            Data.getInstance().setSessionType(SwTypes.SessionType.Operator);
            ret = true;
        }

        return ret;
    }

    /**
     * Logs out only from Connected, Connecting or SessionExpired, and returns false in every other
     * state.
     */
    public boolean disconnect() {
        boolean ret = false;

        AccessSession session = mSwSession;
        if (null == session) {
            log.debug("disconnect(): accessSession.logout() getAccessSessionOrNull() == null");
        } else {

            final SwTypes.SkypeWiFiState state = Data.getInstance().getState();
            if (state == SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnected || state == SwTypes.SkypeWiFiState.SKSkypeWiFiStateConnecting || state == SwTypes.SkypeWiFiState.SKSkypeWifiStateSessionExpired) {
                log.debug("disconnect(): accessSession.logout()");
                session.logout();
                ret = true;
            } else {
                log.debug("Disconnect called but not possible due to state: " + state);
            }
        }
        return ret;
    }

    /**
     * Returns false without a session; coordinates and accuracy are forwarded unchanged.
     */
    public boolean sendLocaton(int latitude, int longitude, int accuracy) {
        boolean ret = false;

        AccessSession session = mSwSession;
        if (null != session) {
            log.debug("sending loc data");
            session.sendLocation(latitude, longitude, accuracy);
            ret = true;
        } else {
            log.debug("unable to send loc data");
        }

        return ret;
    }

    /**
     * Returns null while no session exists.
     */
    public byte[] getHotspotMac() {

        byte[] ret = null;

        AccessSession as = mSwSession;
        if (null != as) {
            ret = as.getApMacProp();
        }

        return ret;
    }

    /**
     * Returns null while no session exists.
     */
    public String getConnectedSsid() {

        String ret = null;

        AccessSession as = mSwSession;
        if (null != as) {
            ret = as.getApSsidProp();
        }

        return ret;
    }

    /**
     * Returns null while no session exists.
     */
    public byte[] getAccountId() {
        byte[] ret = null;

        AccessSession as = mSwSession;
        if (null != as) {
            ret = as.getAccountIdProp();
        }

        return ret;
    }

    /**
     * Call reportStatsEvent to report anonymous data.
     * @param statsType The type of the event.
     * @param attributes Data that is linked to the event.
     * @param samplingValue A value that can be linked to the data.
     * @return the result of the lib call.
     */
    public boolean reportStatsEvent(int statsType, byte[] attributes, String samplingValue) {
        return mSkyLib.reportStatsEvent(statsType, attributes, samplingValue);
    }

    /**
     * Sets the access session length setup value.
     * @param val the session length value.
     */
    public void setSessionLen(int val) {
        // Requires mSkyLib to be set.
        mSkyLib.getSetup().setInt(SETUPKEY_ACCESS_SESSION_LEN, val);
    }

    /**
     * Leaves standby; does nothing until login has set an account.
     */
    public void resumeLib() {
        Account account = mAccount;
        if (null != account) {
            account.setStandby(false);
            log.debug("account resumed");
        }
    }

    /**
     * Puts the account into standby; does nothing until login has set an account.
     */
    public void suspendLib() {
        Account account = mAccount;
        if (null != account) {
            account.setStandby(true);
            log.debug("account standby");
        }
    }

    /**
     * Result of the request made by loginWithMsa. Without a token pair, as after a logout while the
     * request was pending, no OAuth login starts. On AUTH_OK, a non-empty skypename starts an OAuth
     * login, and a login that does not start becomes ERROR_LOGIN. An empty skypename becomes
     * AUTHENTICATED_WITH_NO_SKYPE_ACCOUNT.
     */
    @Override
    public void onPartnerLinkInfoResult(SkyLib sender, SkyLib.AUTH_RESULT code, String skypename, String uid, String accessToken, String partnerUsername) {

        log.debug("link res: " + code);
        switch (code) {
            case AUTH_OK:
                boolean handled = false;
                if (!TextUtils.isEmpty(skypename)) {
                    if (null != mLoginTokenPair && loginWithOAuth(mLoginTokenPair.getRefreshToken())) {
                        handled = true;
                        Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.SKYPE_LOGIN_STARTED, code, skypename, partnerUsername);
                    }
                } else {
                    Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.AUTHENTICATED_WITH_NO_SKYPE_ACCOUNT, code, skypename, partnerUsername);
                    handled = true;
                }

                if (!handled) {
                    Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_LOGIN, code, skypename, partnerUsername);
                }

                break;
            // Here an existing mapping still leads to an OAuth login attempt;
            // onAccountPartnerLinkResult reports it as an error instead.
            case AUTH_ANOTHER_MAPPING_EXISTS:
                if (null != mLoginTokenPair && loginWithOAuth(mLoginTokenPair.getRefreshToken())) {
                    Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.SKYPE_LOGIN_STARTED, code, skypename, partnerUsername);
                } else {
                    Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_LOGIN, code, skypename, partnerUsername);
                }
                break;
            case AUTH_PARTNER_INTERNAL_ERROR:
            case AUTH_PARTNER_TIMEOUT:
            case AUTH_INTERNAL_ERROR:
                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_CONNECTION, code, skypename, partnerUsername);
                break;
            case AUTH_INVALID_SKYPE_AUTHENTICATION:
                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_SKYPE_AUTH, code, skypename, partnerUsername);
                break;
            case AUTH_MISSING_PARAMETER:
            case AUTH_INVALID_PARAMETER:
            case AUTH_INVALID_OAUTH_AUTHENTICATION:
                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_LOGIN, code, skypename, partnerUsername);
                break;
            case AUTH_USER_IS_UNDERAGE:
                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_UNDERAGE, code, skypename, partnerUsername);
                break;
            default:
                break;
        }

    }

    /**
     * Result of linkMsaAndSignin. SKYPE_LOGIN_STARTED is set only when the OAuth login starts; the
     * other codes map to the same error statuses as link info, with null names.
     */
    @Override
    public void onAccountPartnerLinkResult(SkyLib sender, SkyLib.AUTH_RESULT code, String body) {
        switch (code) {
            case AUTH_OK:
                if (null != mLoginTokenPair && loginWithOAuth(mLoginTokenPair.getRefreshToken())) {
                    Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.SKYPE_LOGIN_STARTED, code, null, null);
                }
                break;
            case AUTH_ANOTHER_MAPPING_EXISTS:
                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_ANOTHER_MAPPING_EXISTS, code, null, null);
                break;
            case AUTH_PARTNER_INTERNAL_ERROR:
            case AUTH_PARTNER_TIMEOUT:
            case AUTH_INTERNAL_ERROR:
                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_CONNECTION, code, null, null);
                break;
            case AUTH_INVALID_SKYPE_AUTHENTICATION:
                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_SKYPE_AUTH, code, null, null);
                break;
            case AUTH_MISSING_PARAMETER:
            case AUTH_INVALID_PARAMETER:
            case AUTH_INVALID_OAUTH_AUTHENTICATION:
                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_LOGIN, code, null, null);
                break;
            case AUTH_USER_IS_UNDERAGE:
                Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.ERROR_UNDERAGE, code, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the lib for link info using the access token. The token pair is kept only when the
     * request is accepted, and the outcome arrives in onPartnerLinkInfoResult.
     */
    public boolean loginWithMsa(SwTypes.TokenPair tokenPair) {
        boolean ret = false;

        int partnerId = SkyLib.PARTNER_ID.PARTNER_MICROSOFT.toInt();
        if (mSkyLib.getSkypeLinkInfo(partnerId, tokenPair.getAccessToken())) {
            mLoginTokenPair = tokenPair;
            ret = true;
        }

        return ret;
    }

    /**
     * Returns false without a stored token pair. On success the status becomes
     * SKYPE_ACCOUNT_LINK_STARTED, and the result arrives in onAccountPartnerLinkResult.
     */
    public boolean linkMsaAndSignin(String skypeName, String password, boolean allowOffers) {
        boolean ret = false;
        int partnerId = SkyLib.PARTNER_ID.PARTNER_MICROSOFT.toInt();
        if (null != mLoginTokenPair) {
            ret = mSkyLib.linkAccountWithPartner(partnerId, mLoginTokenPair.getAccessToken(), skypeName, password, "", allowOffers, false);
        }

        if (ret) {
            Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.SKYPE_ACCOUNT_LINK_STARTED, null, null, null);
        }

        return ret;
    }

    /**
     * Drops the stored tokens and resets the partner status, so later partner callbacks have no
     * token pair to use.
     */
    public void cancelPartnerLogin() {

        mLoginTokenPair = null;
        Data.getInstance().setPartnerAccount(SwTypes.PartnerAccountStatus.NO_TOKENS_SIGNED_OUT, null, null, null);
    }
}
