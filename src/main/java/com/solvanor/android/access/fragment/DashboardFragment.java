/*
 * Runs the main connection dashboard: a retained support Fragment binds to the SkypeWiFi service
 * in onStart and, once the connection reports the service ready, registers itself for eleven kinds
 * of change callbacks, which it removes again in onStop. Each state or hotspot-type callback
 * stores the value and calls updateValues, which rebuilds the title, message, icon, buttons,
 * provider panel, session timer and options menu from mCurrentState, mHotspotType and
 * signinWithProviderCred. User actions such as connect, disconnect, rating, refresh and switching
 * to provider credentials call the bound service and send stats events built with
 * AttributeContainer. Logout callbacks route to the login screen, while promo, stale-session and
 * location prompts appear as dialog fragments.
 */
package com.solvanor.android.access.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanor.AccessSession;
import com.solvanor.Account.LOGOUTREASON;
import com.solvanor.Account.STATUS;
import com.solvanor.android.access.AttributeContainer;
import com.solvanor.android.access.R;
import com.solvanor.android.access.SwServiceConnection;
import com.solvanor.android.access.UserData;
import com.solvanor.android.access.activity.FaqActivity;
import com.solvanor.android.access.activity.LogInActivity;
import com.solvanor.android.access.activity.ProfileActivity;
import com.solvanor.android.access.activity.SettingsActivity;
import com.solvanor.android.access.fragment.LocationNotificationDialogFragment.LocationNotificationDialogListener;
import com.solvanor.android.access.logging.Log;
import com.solvanor.android.access.service.HotspotLocation;
import com.solvanor.android.access.service.SkypeWiFi;
import com.solvanor.android.access.service.SkypeWiFi.AccountStatusChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.CurrentSkypenameChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.HotspotRatingChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.HotspotRatingChangedListener.HOTSPOT_RATING;
import com.solvanor.android.access.service.SkypeWiFi.HotspotTypeChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.LastSessionSsidChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.PromoMessageChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.PromoUrlChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.ProviderLogoChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.ProviderPriceChangedListener;
import com.solvanor.android.access.service.SkypeWiFi.SwService;
import com.solvanor.android.access.service.SkypeWiFi.TosUrlChangedListener;
import com.solvanor.android.access.service.SwTypes.SessionType;
import com.solvanor.android.access.service.SwTypes.SkypeWiFiState;
import com.solvanor.android.access.service.SwTypes.StaleSessionStatus;
import com.solvanor.android.access.utils.NetworkInfoUtil;
import com.solvanor.android.access.utils.SkypeTextUtils;
import com.solvanor.android.access.utils.Util;

import java.io.Serializable;

/**
 * Every listener interface listed here is registered with the service in onSwReady and removed in
 * uninit, so a new interface needs a matching bind and unbind pair in mConnection.
 */
public class DashboardFragment extends Fragment implements
        AccountStatusChangedListener, CurrentSkypenameChangedListener,
        HotspotRatingChangedListener, SkypeWiFi.SwStateChangedListener,
        TosUrlChangedListener, ProviderLogoChangedListener,
        ProviderPriceChangedListener, HotspotTypeChangedListener,
        PromoUrlChangedListener, PromoMessageChangedListener,
        LocationNotificationDialogListener, LastSessionSsidChangedListener {

    private final Log log = Log.getInstance(getClass().getSimpleName());
    private TextView wifiStatusTitle;
    private TextView wifiStatusSummary;
    private Button connectButton;
    private Button disconnectButton;
    private Button infoButton;
    private Button availableNetworksButton;
    private ImageView dashboardIcon;
    /**
     * Set in onCreateOptionsMenu and stays null until the menu exists, so updateValues and the
     * refresh handler check it before changing menu items.
     */
    private Menu optionsMenu = null;
    /**
     * Inflated on the first refresh tap and reused afterwards as the refresh item's action view
     * while redetection runs.
     */
    private View refreshProgressView = null;
    /**
     * Kept as a field because updateValues can run before the menu is created, and
     * onCreateOptionsMenu then applies the last computed visibility.
     */
    private boolean refreshBtnVisible = false;
    private View providerContainer;
    private View providerCredentials;
    private View providerInfo;
    private ImageView providerLogo;
    private EditText providerUsername;
    private EditText providerPassword;
    private CheckBox providerSaveCredentials;
    private TextView providerName;
    private TextView providerPrice;
    private TextView providerToS;
    private TextView timeRemaining;
    /**
     * Filled by onLastSessionSsidChanged and used only to personalise the recoverable
     * stale-session dialog.
     */
    private String mLastSessionSsid = null;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; it carries the location prompt, the refresh spinner reset and the session timer.
     */
    private Handler mHandler = new Handler();
    /**
     * True between onResume and onPause; it gates the session timer and the stats and location
     * work at the end of updateValues.
     */
    private boolean mInForeground = false;
    /**
     * Together with oldForegroundSsid, this holds the state and SSID last processed while in the
     * foreground, so stats events and the location service start fire only when one of them
     * changes.
     */
    private SkypeWiFiState oldForegroundState = SkypeWiFiState.SKSkypeWiFiStateUnknown;
    private String oldForegroundSsid = "";
    private View hsRateInputContainer;
    private Button hsRateGood;
    private Button hsRateBad;
    private TextView hsRateMessage;
    /**
     * Stays Unknown until the service reports a state and is reset to Unknown in uninit;
     * updateValues queries the service only when the state is not Unknown.
     */
    private SkypeWiFiState mCurrentState = SkypeWiFiState.SKSkypeWiFiStateUnknown;
    private AccessSession.HOTSPOTTYPE mHotspotType = AccessSession.HOTSPOTTYPE.UNKNOWN;
    private String mSkypename = null;
    private static final String FRAGMENT_TAG_PROMO_DIALOG = "promo_dialog";
    /**
     * Remembers the last promo text shown so that repeated callbacks with the same text do not
     * open the dialog again.
     */
    private String mLastPromoMessage = null;
    /**
     * Non-null only between onSwReady and uninit or a service disconnect.
     */
    private SwService mSw = null;
    /**
     * Handles the service binding that onStart starts and onStop ends, and is where the callback
     * registrations live.
     */
    private SwServiceConnection mConnection = new SwServiceConnection() {

        // Stores the service and registers this fragment for every change callback it implements;
        // once registered, the service can call back with new values, which may drive
        // updateValues.
        @Override
        public void onSwReady(SwService sw) {
            log.debug("on skypewifi ready");
            mSw = sw;
            mSw.bindAccountStatus(DashboardFragment.this);
            mSw.bindCurrentSkypename(DashboardFragment.this);
            mSw.bindHotspotRating(DashboardFragment.this);
            mSw.bindSwState(DashboardFragment.this);
            mSw.bindTosUrl(DashboardFragment.this);
            mSw.bindProviderLogo(DashboardFragment.this);
            mSw.bindProviderPrice(DashboardFragment.this);
            mSw.bindHotspotType(DashboardFragment.this);
            mSw.bindPromoUrl(DashboardFragment.this);
            mSw.bindPromoMessage(DashboardFragment.this);
            mSw.bindLastSessionSsid(DashboardFragment.this);
        }

        // Called directly from onStop and from onServiceDisconnected; besides unregistering, it
        // resets the cached name, state and hotspot type so a later rebind starts from Unknown.
        @Override
        public void uninit() {
            super.uninit();
            log.debug("on skypewifi uninit");
            if (mSw != null) {
                mSw.unbindAccountStatus(DashboardFragment.this);
                mSw.unbindCurrentSkypename(DashboardFragment.this);
                mSw.unbindHotspotRating(DashboardFragment.this);
                mSw.unbindSwState(DashboardFragment.this);
                mSw.unbindTosUrl(DashboardFragment.this);
                mSw.unbindProviderLogo(DashboardFragment.this);
                mSw.unbindProviderPrice(DashboardFragment.this);
                mSw.unbindHotspotType(DashboardFragment.this);
                mSw.unbindPromoUrl(DashboardFragment.this);
                mSw.unbindPromoMessage(DashboardFragment.this);
                mSw.unbindLastSessionSsid(DashboardFragment.this);
            }
            mSw = null;
            mSkypename = null;
            mCurrentState = SkypeWiFiState.SKSkypeWiFiStateUnknown;
            mHotspotType = AccessSession.HOTSPOTTYPE.UNKNOWN;
        }

        // mSw is cleared before uninit runs, so on this path uninit skips the unbind calls and
        // only resets the cached fields.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.debug("on skypewifidisconnected");
            mSw = null;
            uninit();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps fields such as signinWithProviderCred, mLastPromoMessage
        // and the stats throttle across configuration changes, while onCreateView still runs again
        // and rebinds every view field.
        setRetainInstance(true);
    }

    /**
     * Looks up every widget once and attaches the click, editor and checkbox listeners;
     * updateValues later only changes their visibility, text and enabled state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard, container, false);

        wifiStatusTitle = (TextView) view.findViewById(R.id.wifiStatusTitle);
        wifiStatusSummary = (TextView) view
                .findViewById(R.id.wifiStatusSummary);
        providerContainer = view.findViewById(R.id.providerContainer);
        providerInfo = view.findViewById(R.id.provider_info);
        providerCredentials = view.findViewById(R.id.providerCredentials);
        providerLogo = (ImageView) view.findViewById(R.id.providerLogo);
        providerUsername = (EditText) view.findViewById(R.id.providerUsername);
        providerPassword = (EditText) view.findViewById(R.id.providerPassword);
        // Pressing Done on the password field hides the soft keyboard, when the fragment is still
        // attached, and then runs the same connect() as the Connect button, so keyboard submission
        // and button taps take one path.
        providerPassword
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            Activity ac = getActivity();
                            if (null != ac) {
                                InputMethodManager manager = (InputMethodManager) ac
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                manager.hideSoftInputFromWindow(
                                        v.getWindowToken(), 0);
                            }
                            connect();
                            handled = true;
                        }
                        return handled;
                    }
                });
        SkypeTextUtils.fixPasswordTypeface(providerPassword);
        providerSaveCredentials = (CheckBox) view
                .findViewById(R.id.providerSaveCredentials);
        // Unchecking removes the saved provider credentials for the SSID that
        // showProviderCredentials stored as the username field's tag. This needs a known account
        // name and a non-empty account id from the service, and it logs instead of clearing when
        // either is missing.
        providerSaveCredentials
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (!isChecked) {
                            if (!TextUtils.isEmpty(mSkypename)) {
                                byte[] id = mSw.getAccountId();
                                if ((null != id) && (0 < id.length)) {
                                    String ssid = (String) providerUsername
                                            .getTag();
                                    UserData ud = UserData.getUserData(
                                            getActivity(), mSkypename, id);
                                    ud.removeProviderCred(ssid);
                                    ud.commit();
                                } else {
                                    log.debug("Failed to clear, unable to get data");
                                }
                            } else {
                                log.debug("Failed to clear, unable to get the name");
                            }
                        } else {
                            log.debug("Failed to clear, unable to get the account");
                        }
                    }
                });
        providerName = (TextView) view.findViewById(R.id.providerName);
        providerPrice = (TextView) view.findViewById(R.id.providerPrice);
        providerToS = (TextView) view.findViewById(R.id.providerToS);
        timeRemaining = (TextView) view.findViewById(R.id.timeRemaining);
        hsRateInputContainer = view.findViewById(R.id.hsRateInputContainer);
        hsRateGood = (Button) view.findViewById(R.id.hsRateGood);
        hsRateBad = (Button) view.findViewById(R.id.hsRateBad);
        hsRateMessage = (TextView) view.findViewById(R.id.hsRateMessage);

        // Each rating button sends its rating to the service; the buttons' appearance changes only
        // when the service calls onHotspotRatingChanged back.
        hsRateGood.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSw.rateHotspot(HOTSPOT_RATING.GOOD);
            }
        });
        hsRateBad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSw.rateHotspot(HOTSPOT_RATING.BAD);
            }
        });

        dashboardIcon = (ImageView) view.findViewById(R.id.dashboard_icon);
        connectButton = (Button) view.findViewById(R.id.buttonConnect);
        // Hides the soft keyboard for whichever view has focus before connecting, so the
        // credential fields do not keep the keyboard open after the tap.
        connectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("uiEvent: connectButton.OnClick");
                Activity ac = getActivity();
                if (null != ac) {
                    View focused = ac.getCurrentFocus();
                    if (null != focused) {
                        InputMethodManager manager = (InputMethodManager) ac
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(
                                focused.getWindowToken(), 0);
                    }
                }
                connect();
            }
        });
        disconnectButton = (Button) view.findViewById(R.id.buttonDisconnect);
        disconnectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("uiEvent: disconnectButton.OnClick");
                disconnect();
            }
        });
        infoButton = (Button) view.findViewById(R.id.buttonInfo);
        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("uiEvent: infoButton.OnClick");
                startActivity(new Intent(getActivity(), FaqActivity.class));
            }
        });

        availableNetworksButton = (Button) view
                .findViewById(R.id.buttonWifiSettings);
        // Opens the system Wi-Fi settings screen and not an app screen, so the user can pick
        // another network.
        availableNetworksButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                log.debug("uiEvent: availableNetworksButton.OnClick");
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        return view;
    }

    /**
     * Asks the service to end the session and sends a stats event of type 35. The SSID, MAC and
     * session type are read before disconnect() is called, so the event carries the values of the
     * session being ended; a null SSID is sent as an empty string.
     */
    private void disconnect() {
        SessionType st = mSw.getSessionType();
        String ssid = mSw.getConnectedSsid();
        if (null == ssid) {
            ssid = "";
        }
        byte[] mac = mSw.getConnectedMac();
        int hs_type = NetworkInfoUtil.hotspotTypeToInt(mHotspotType);
        mSw.disconnect();
        AttributeContainer atr = new AttributeContainer();
        atr.put(1, 1);
        atr.put(3, ssid);
        if (null != mac) {
            atr.putByteArrayAsLong(4, mac);
        }
        atr.put(5, hs_type);
        // Attribute 2 tells apart ending an Operator session (1015) from any other session type
        // (1014).
        if (SessionType.Operator == st) {
            atr.put(2, 1015);
        } else {
            atr.put(2, 1014);
        }
        // A false return from reportStatsEvent is only logged; the disconnect has already been
        // requested whether or not the event was sent.
        if (!mSw.reportStatsEvent(35, atr.serialize(), "")) {
            log.debug("cstream error reporting disconn");
        }
    }

    /**
     * Starts a connection in one of two modes chosen by signinWithProviderCred and sends a type-35
     * stats event with the same attribute layout as disconnect(), with attribute 2 set to 1013 for
     * provider-credential connects and 1012 for plain connects.
     */
    private void connect() {
        String ssid = mSw.getConnectedSsid();
        if (null == ssid) {
            ssid = "";
        }
        byte[] mac = mSw.getConnectedMac();
        int hs_type = NetworkInfoUtil.hotspotTypeToInt(mHotspotType);
        AttributeContainer atr = new AttributeContainer();
        atr.put(1, 1);
        atr.put(3, ssid);
        if (null != mac) {
            atr.putByteArrayAsLong(4, mac);
        }
        atr.put(5, hs_type);
        // In provider-credential mode the typed username and password go to connectWispr as
        // entered, with no check for empty fields.
        if (signinWithProviderCred) {
            String user = providerUsername.getText().toString();
            String pass = providerPassword.getText().toString();
            mSw.connectWispr(user, pass);
            // Saving stores the credentials under the SSID tag set by showProviderCredentials. It
            // needs a non-empty account name and account id; with no name it saves nothing and
            // logs nothing, and with no id it only logs.
            if (providerSaveCredentials.isChecked()) {
                String cred_ssid = (String) providerUsername.getTag();
                if (!TextUtils.isEmpty(mSkypename)) {
                    byte[] id = mSw.getAccountId();
                    if ((null != id) && (0 < id.length)) {
                        UserData ud = UserData.getUserData(getActivity(),
                                mSkypename, id);
                        ud.addProviderCred(cred_ssid, user, pass);
                        ud.commit();
                    } else {
                        log.debug("Unable to save opcred, no user data");
                    }
                }
            }
            atr.put(2, 1013);
            if (!mSw.reportStatsEvent(35, atr.serialize(), "")) {
                log.debug("cstream error reporting opconn");
            }
        } else {
            mSw.connect();
            atr.put(2, 1012);
            if (!mSw.reportStatsEvent(35, atr.serialize(), "")) {
                log.debug("cstream error reporting opconn");
            }
        }
    }

    /**
     * Binding here and unbinding in onStop match the service connection to the visible lifetime;
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    public void onStart() {
        super.onStart();
        log.debug("on start");
        Intent intent = new Intent(getActivity(), SkypeWiFi.class);
        getActivity().bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * uninit runs before unbindService so every listener is removed while mSw is still set;
     * unbinding alone does not call onServiceDisconnected.
     */
    @Override
    public void onStop() {
        super.onStop();
        log.debug("on stop");
        mConnection.uninit();
        getActivity().unbindService(mConnection);
    }

    /**
     * Refreshes the screen on every return to the foreground and handles a stale-session status
     * passed in the activity's intent.
     */
    @Override
    public void onResume() {
        log.debug("onResume");
        // Set before updateValues runs below, so this first refresh already starts the session
        // timer and the foreground stats logic.
        mInForeground = true;
        super.onResume();
        IntentFilter filter = new IntentFilter(
                "com.solvanor.access.state_change");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                notificationHandlerReceiver, filter);
        removeBackgroundNotifications();
        updateValues();
        // The location prompt is delayed by one second; onPause removes the pending run so it
        // never fires on a paused fragment.
        mHandler.postDelayed(locationNotificationTrigger, 1000);
        // The status comes from the hosting activity's intent, so it can reach this fragment from
        // whatever started the activity.
        Intent intent = getActivity().getIntent();
        if (null != intent) {
            StaleSessionStatus status = (StaleSessionStatus) intent
                    .getSerializableExtra("com.solvanor.access.stale_session_status");
            if (null != status) {
                onStaleSessionStatus(status);
                // Clearing the extra and writing the intent back keeps the same stale-session
                // dialog from appearing on the next onResume.
                intent.putExtra("com.solvanor.access.stale_session_status",
                        (Serializable) null);
                getActivity().setIntent(intent);
            }
        }
    }

    /**
     * Undoes onResume: the receiver is unregistered and both pending runnables are removed so
     * neither touches the views in the background.
     */
    @Override
    public void onPause() {
        log.debug("On pause");
        mInForeground = false;
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                notificationHandlerReceiver);
        mHandler.removeCallbacks(locationNotificationTrigger);
        mHandler.removeCallbacks(sessionTimerUpdater);
    }

    /**
     * Shows the optional message as a toast, opens LogInActivity and finishes the hosting
     * activity. It returns false and does nothing more when the fragment is detached, although a
     * non-null message is still handed to toast, which itself checks for an activity.
     */
    private boolean startLoginScreen(String message) {
        boolean started = false;
        Activity activity = getActivity();
        if (null != message) {
            toast(message);
        }
        if (null != activity) {
            Intent intent = new Intent(activity, LogInActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP makes an existing LogInActivity in the task come to the top
            // with the activities above it cleared, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            activity.finish();
            started = true;
        }
        return started;
    }

    /**
     * Registered only while resumed, this receiver marks state-change broadcasts for
     * ReadyToConnect, NoCredit and SessionExpired as handled by putting a b_handled flag on the
     * received intent, and shows the session-expired toast itself.
     */
    BroadcastReceiver notificationHandlerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((null != intent)
                    && (null != intent.getAction())
                    && (intent.getAction().equals(
                            "com.solvanor.access.state_change"))) {
                SkypeWiFiState state = (SkypeWiFiState) intent.getSerializableExtra("com.solvanor.access.new_state");
                switch (state) {
                case SKSkypeWiFiStateReadyToConnect:
                case SKSkypeWiFiStateNoCredit: {
                    intent.putExtra("com.solvanor.access.b_handled", true);
                    break;
                }
                case SKSkypeWifiStateSessionExpired: {
                    intent.putExtra("com.solvanor.access.b_handled", true);
                    Toast.makeText(context, R.string.txt_session_expired,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
    };

    /**
     * The connect item is always hidden, and the refresh item takes the visibility last computed
     * by updateValues; the menu is kept in optionsMenu for later changes.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dashboard, menu);
        MenuItem connect = menu.findItem(R.id.menu_connect);
        if (null != connect) {
            connect.setVisible(false);
        }
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        if (null != refresh) {
            refresh.setVisible(refreshBtnVisible);
        }
        optionsMenu = menu;
    }

    /**
     * Runs each time the menu is about to be shown, so the two credential-mode items follow the
     * current state and mode.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateOpCredentialsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * When provider credentials are supported, exactly one of the two items is visible:
     * menu_provider_account while in plain mode, menu_skype_account while in provider mode; both
     * are hidden otherwise. Both items are assumed to exist in the inflated menu.
     */
    private void updateOpCredentialsMenu(Menu menu) {
        boolean connection_menu_visible = isProviderCredentialsSupported();
        MenuItem provider_cred = menu.findItem(R.id.menu_provider_account);
        provider_cred.setVisible(connection_menu_visible
                && !signinWithProviderCred);
        MenuItem skype_cred = menu.findItem(R.id.menu_skype_account);
        skype_cred.setVisible(connection_menu_visible && signinWithProviderCred);
    }

    /**
     * Returns true only for ReadyToConnect and NoCredit, or for NotSupported when the hotspot type
     * is WISPR; every other state, including Unknown, returns false.
     */
    private boolean isProviderCredentialsSupported() {
        boolean ret = false;
        switch (mCurrentState) {
        case SKSkypeWiFiStateReadyToConnect:
        case SKSkypeWiFiStateNoCredit: {
            ret = true;
            break;
        }
        case SKSkypeWiFiStateConnecting:
        case SKSkypeWiFiStateDisconnecting:
        case SKSkypeWiFiStateDetecting:
        case SKSkypeWiFiStateConnected: {
            ret = false;
            break;
        }
        // A NotSupported network still allows typed provider credentials when the hotspot type is
        // WISPR; for example NotSupported with type UNKNOWN returns false.
        case SKSkypeWiFiStateNotSupported: {
            if (AccessSession.HOTSPOTTYPE.WISPR == mHotspotType) {
                ret = true;
            } else {
                ret = false;
            }
            break;
        }
        default: {
            ret = false;
            break;
        }
        }
        return ret;
    }

    /**
     * Returns true for each menu id handled below and false for any other id, letting the host
     * handle it.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.menu_refresh: {
            handled = true;
            if (null != mSw) {
                mSw.redetect();
            }
            // setActionView exists from API level 11, so older devices only trigger redetection
            // without the spinner.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    && (null != optionsMenu)) {
                if (null == refreshProgressView) {
                    LayoutInflater inflator = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    refreshProgressView = inflator.inflate(
                            R.layout.refresh_progress_view, null);
                }
                MenuItem refresh = optionsMenu.findItem(R.id.menu_refresh);
                if (null != refresh) {
                    refresh.setActionView(refreshProgressView);
                    // After 2000 ms the plain refresh icon is restored whether or not detection
                    // has finished; the spinner is only a timed hint.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != optionsMenu) {
                                MenuItem refresh = optionsMenu
                                        .findItem(R.id.menu_refresh);
                                if (null != refresh) {
                                    refresh.setActionView(null);
                                }
                            }
                        }
                    }, 2000);
                }
            }
            break;
        }
        // Switching into provider-credential mode rebuilds the screen so the credential form and
        // provider titles appear.
        case R.id.menu_provider_account: {
            handled = true;
            signinWithProviderCred = true;
            updateValues();
            break;
        }
        // Leaving provider-credential mode hides the keyboard that the username field may have
        // opened, then rebuilds the screen.
        case R.id.menu_skype_account: {
            handled = true;
            signinWithProviderCred = false;
            Activity ac = getActivity();
            if (null != ac) {
                InputMethodManager manager = (InputMethodManager) ac
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != providerUsername) {
                    manager.hideSoftInputFromWindow(
                            providerUsername.getWindowToken(), 0);
                }
            }
            updateValues();
            break;
        }
        case R.id.menu_settings: {
            handled = true;
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            break;
        }
        case R.id.menu_profile: {
            handled = true;
            startActivity(new Intent(getActivity(), ProfileActivity.class));
            break;
        }
        case R.id.menu_faq: {
            handled = true;
            startActivity(new Intent(getActivity(), FaqActivity.class));
            break;
        }
        }
        return handled;
    }

    /**
     * Rebuilds the whole dashboard from mCurrentState, mHotspotType, signinWithProviderCred and
     * the service values, in this order: menu, title and message, icon, buttons, provider ToS and
     * price, provider panel, session timer, then the foreground-only stats and location work.
     * Later steps can override earlier ones, so the step order matters.
     */
    private void updateValues() {
        final SkypeWiFiState state = mCurrentState;
        String titleLabel = getString(R.string.MAIN_TITLE_OPEN);
        String messageLabel = getString(R.string.MAIN_MESSAGE_OPEN);

        // The device's own SSID is used only when the supplicant has COMPLETED and the network id
        // is valid, which excludes half-joined or unknown networks; otherwise it stays empty.
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String accessPointSSID = "";
        if ((null != info)
                && (info.getSupplicantState() == SupplicantState.COMPLETED)
                && (WifiConfiguration.INVALID_NETWORK_ID != info.getNetworkId())) {
            accessPointSSID = Util.stripQuotes(info.getSSID());
        }
        SessionType st = SessionType.Unknown;
        String currentSSID = null;
        byte[] mac = null;

        int hs_type = NetworkInfoUtil.hotspotTypeToInt(mHotspotType);

        // In the Unknown state the service may not be bound, so it is not queried and st,
        // currentSSID and mac keep their defaults.
        if (SkypeWiFiState.SKSkypeWiFiStateUnknown != state) {
            currentSSID = mSw.getConnectedSsid();
            mac = mSw.getConnectedMac();
            st = mSw.getSessionType();
        }

        // Falls back to the device's SSID when the service has none; for example a null service
        // SSID with the device joined to a network named "Cafe" gives currentSSID "Cafe".
        if (TextUtils.isEmpty(currentSSID)) {
            currentSSID = accessPointSSID;
        }

        log.debug("notifyNetworkChanged: currentSSID=" + currentSSID
                + ", accessPointSSID=" + accessPointSSID + ", "
                + ((null != info) ? ("state=" + info.getSupplicantState())
                        : ""));

        // Refresh (redetection) is offered in every state except Connected.
        switch (state) {
        case SKSkypeWiFiStateConnected: {
            refreshBtnVisible = false;
            break;
        }
        default: {
            refreshBtnVisible = true;
            break;
        }
        }
        if (null != optionsMenu) {
            MenuItem refresh = optionsMenu.findItem(R.id.menu_refresh);
            if (null != refresh) {
                refresh.setVisible(refreshBtnVisible);
            }
            updateOpCredentialsMenu(optionsMenu);
        }

        // Picks the title and message for the state. The three states that allow provider
        // credentials switch to provider wording in that mode, and states without a case keep the
        // OPEN defaults set at the top.
        switch (state) {
        case SKSkypeWiFiStateNoCredit: {
            if (signinWithProviderCred) {
                titleLabel = getString(R.string.MAIN_TITLE_AVAILABLE_PROVIDER_CRED);
                messageLabel = getString(R.string.MAIN_MESSAGE_AVAILABLE_PROVIDER_CRED);
            } else {
                titleLabel = getString(R.string.MAIN_TITLE_AVAILABLE);
                messageLabel = getString(R.string.MAIN_MESSAGE_NOCREDIT);
            }
            break;
        }
        case SKSkypeWiFiStateReadyToConnect: {
            if (signinWithProviderCred) {
                titleLabel = getString(R.string.MAIN_TITLE_AVAILABLE_PROVIDER_CRED);
                messageLabel = getString(R.string.MAIN_MESSAGE_AVAILABLE_PROVIDER_CRED);
            } else {
                titleLabel = getString(R.string.MAIN_TITLE_AVAILABLE);
                messageLabel = getString(R.string.MAIN_MESSAGE_AVAILABLE);
            }
            break;
        }
        case SKSkypeWiFiStateDetecting: {
            log.debug("uiSKSkypeWiFiStateDetecting currentSSID=" + currentSSID
                    + ", accessPointSSID=" + accessPointSSID + ", "
                    + ((null != info) ? (", state=" + info.getSupplicantState())
                            : ""));
            titleLabel = getString(R.string.MAIN_TITLE_UNKNOWN);
            // Detecting names the network only when an SSID is known, otherwise it uses the
            // no-network-name text.
            if ((null != currentSSID) && (0 < currentSSID.length())) {
                messageLabel = String.format(
                        getString(R.string.MAIN_MESSAGE_UNKNOWN), currentSSID);
            } else {
                messageLabel = getString(R.string.MAIN_MESSAGE_UNKNOWN_NO_NETWORK_NAME);
            }
            break;
        }
        case SKSkypeWiFiStateNoWiFi: {
            titleLabel = getString(R.string.MAIN_TITLE_NO_WIFI);
            messageLabel = getString(R.string.MAIN_MESSAGE_NO_WIFI);
            break;
        }
        case SKSkypeWiFiStateDisconnecting: {
            titleLabel = getString(R.string.MAIN_TITLE_DISCONNECTING);
            messageLabel = getString(R.string.MAIN_MESSAGE_DISCONNECTING);
            break;
        }
        case SKSkypeWiFiStateConnecting: {
            titleLabel = getString(R.string.MAIN_TITLE_CONNECTING);
            messageLabel = getString(R.string.MAIN_MESSAGE_CONNECTING);
            break;
        }
        case SKSkypeWiFiStateConnected: {
            titleLabel = getString(R.string.MAIN_TITLE_CONNECTED);
            if (SessionType.Operator == st) {
                messageLabel = getString(R.string.MAIN_MESSAGE_CONNECTED_NO_ETA_PROVIDER_CRED);
            } else {
                messageLabel = getString(R.string.MAIN_MESSAGE_CONNECTED_NO_ETA);
            }
            break;
        }
        case SKSkypeWiFiStateNotSupported: {
            if (signinWithProviderCred) {
                titleLabel = getString(R.string.MAIN_TITLE_AVAILABLE_PROVIDER_CRED);
                messageLabel = getString(R.string.MAIN_MESSAGE_AVAILABLE_PROVIDER_CRED);
            } else {
                titleLabel = getString(R.string.MAIN_TITLE_OFFLINE);
                messageLabel = String.format(
                        getString(R.string.MAIN_MESSAGE_NOTSUPPORTED),
                        currentSSID);
            }
            break;
        }
        case SKSkypeWiFiStateBrokenInternet: {
            titleLabel = getString(R.string.MAIN_TITLE_OFFLINE);
            messageLabel = String.format(
                    getString(R.string.MAIN_MESSAGE_BROKEN_INTERNET),
                    currentSSID);
            break;
        }
        case SKSkypeWifiStateWisrpLoginRejected: {
            titleLabel = getString(R.string.MAIN_TITLE_OFFLINE);
            messageLabel = getString(R.string.MAIN_MESSAGE_WISPR_REJECTED);
            break;
        }
        // A login failure reported as a Wi-Fi state logs the account out with INCORRECT_PASSWORD
        // as the reason; the labels keep their OPEN defaults, and the logout is expected to come
        // back through onStatusChanged.
        case SKSkypeWifiLoginFailure: {
            mSw.setExternaleLogoutReason(LOGOUTREASON.INCORRECT_PASSWORD);
            mSw.logout();
            break;
        }
        case SKSkypeWiFiStateOpen: {
            titleLabel = getString(R.string.MAIN_TITLE_OPEN);
            messageLabel = getString(R.string.MAIN_MESSAGE_OPEN);
            break;
        }
        // Unknown clears the message line, showing only the title.
        case SKSkypeWiFiStateUnknown: {
            titleLabel = getString(R.string.MAIN_TITLE_UNKNOWN);
            messageLabel = null;
            break;
        }
        default: {
            log.debug("unknown state= " + state);
            break;
        }
        }
        log.debug("uiTitle: " + titleLabel);
        log.debug("uiLabel: " + messageLabel);
        wifiStatusTitle.setText(titleLabel);
        wifiStatusSummary.setText(messageLabel);
        // The icon appears only for the three failure states (warning) and Open (already online);
        // every other state hides it.
        switch (state) {
        case SKSkypeWiFiStateNoWiFi:
        case SKSkypeWifiStateWisrpLoginRejected:
        case SKSkypeWiFiStateBrokenInternet: {
            dashboardIcon.setVisibility(View.VISIBLE);
            dashboardIcon.setImageResource(R.drawable.warning);
            break;
        }
        case SKSkypeWiFiStateOpen: {
            dashboardIcon.setVisibility(View.VISIBLE);
            dashboardIcon.setImageResource(R.drawable.already_online_icon);
            break;
        }
        default: {
            dashboardIcon.setVisibility(View.GONE);
            break;
        }
        }

        // Sets which of the four buttons are shown and enabled for each state; the Connecting and
        // Disconnecting cases show their button disabled with progress text so it cannot be
        // pressed twice.
        switch (state) {
        case SKSkypeWiFiStateConnected: {
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.VISIBLE);
            disconnectButton.setEnabled(true);
            disconnectButton.setText(R.string.MAIN_ACTION_DISCONNECT_BUTTON);
            infoButton.setVisibility(View.GONE);
            availableNetworksButton.setVisibility(View.GONE);
            break;
        }
        // Broken internet and rejected login hide both action buttons and also open an error
        // dialog. The dialog text for a rejected login depends on whether provider credentials
        // were used.
        case SKSkypeWifiStateWisrpLoginRejected:
        case SKSkypeWiFiStateBrokenInternet: {
            log.debug("SKSkypeWiFiStateBrokenInternet: connect failed");
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.VISIBLE);
            availableNetworksButton.setVisibility(View.VISIBLE);
            String msg;
            if (state == SkypeWiFiState.SKSkypeWiFiStateBrokenInternet) {
                msg = String.format(
                        getString(R.string.MAIN_MESSAGE_BROKEN_INTERNET),
                        currentSSID);
            } else {
                if (signinWithProviderCred) {
                    msg = getString(R.string.MAIN_MESSAGE_WISPR_REJECTED_PROVIDER_CRED);
                } else {
                    msg = getString(R.string.MAIN_MESSAGE_WISPR_REJECTED);
                }
            }
            // Any exception from showing the dialog, for example when the fragment state was
            // already saved, is logged so the rest of the refresh still runs.
            try {
                showDialog(getString(R.string.error_dialog_title), msg);
            } catch (Exception e) {
                log.debug("unable to display dialog: " + e.toString() + "\n"
                        + e.getMessage());
            }
            break;
        }
        case SKSkypeWiFiStateNoCredit: {
            if (signinWithProviderCred) {
                connectButton.setVisibility(View.VISIBLE);
                connectButton.setText(R.string.MAIN_ACTION_CONNECT_BUTTON);
                connectButton.setEnabled(true);
                disconnectButton.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
                availableNetworksButton.setVisibility(View.GONE);
                break;
            }
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.VISIBLE);
            availableNetworksButton.setVisibility(View.GONE);
            break;
        }
        // Open sets only the info and Wi-Fi settings buttons, leaving the connect and disconnect
        // buttons as the previous state left them.
        case SKSkypeWiFiStateOpen: {
            infoButton.setVisibility(View.VISIBLE);
            availableNetworksButton.setVisibility(View.GONE);
            break;
        }
        case SKSkypeWiFiStateReadyToConnect:
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setText(R.string.MAIN_ACTION_CONNECT_BUTTON);
            connectButton.setEnabled(true);
            disconnectButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
            availableNetworksButton.setVisibility(View.GONE);
            break;
        case SKSkypeWiFiStateConnecting: {
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setEnabled(false);
            connectButton.setText(R.string.MAIN_ACTION_CONNECTING_BUTTON);
            disconnectButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
            availableNetworksButton.setVisibility(View.GONE);
            break;
        }
        case SKSkypeWiFiStateDisconnecting: {
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.VISIBLE);
            disconnectButton.setEnabled(false);
            disconnectButton.setText(R.string.MAIN_ACTION_DISCONNECTING_BUTTON);
            infoButton.setVisibility(View.GONE);
            availableNetworksButton.setVisibility(View.GONE);
            break;
        }
        case SKSkypeWiFiStateNotSupported: {
            if (signinWithProviderCred) {
                connectButton.setVisibility(View.VISIBLE);
                connectButton.setText(R.string.MAIN_ACTION_CONNECT_BUTTON);
                connectButton.setEnabled(true);
                disconnectButton.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
                availableNetworksButton.setVisibility(View.GONE);
                break;
            }
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.VISIBLE);
            availableNetworksButton.setVisibility(View.VISIBLE);
            break;
        }
        case SKSkypeWiFiStateUnknown:
        case SKSkypeWiFiStateDetecting: {
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
            availableNetworksButton.setVisibility(View.GONE);
            break;
        }
        // SessionExpired changes no button; the expiry toast comes from
        // notificationHandlerReceiver.
        case SKSkypeWifiStateSessionExpired: {
            break;
        }
        default: {
            log.debug("updateState: update buttons default");
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.VISIBLE);
            availableNetworksButton.setVisibility(View.VISIBLE);
            break;
        }
        }

        // The terms text is shown only for ReadyToConnect and Connecting, and the price is hidden
        // for Operator sessions while connecting or connected. The timer block further down
        // overrides this price visibility.
        switch (state) {
        case SKSkypeWiFiStateNoCredit: {
            providerToS.setVisibility(View.GONE);
            providerPrice.setVisibility(View.VISIBLE);
            break;
        }
        case SKSkypeWiFiStateConnecting:
        case SKSkypeWiFiStateReadyToConnect: {
            providerToS.setVisibility(View.VISIBLE);
            if ((SkypeWiFiState.SKSkypeWiFiStateConnecting == state)
                    && (SessionType.Operator == st)) {
                providerPrice.setVisibility(View.GONE);
            } else {
                providerPrice.setVisibility(View.VISIBLE);
            }
            break;
        }
        case SKSkypeWiFiStateConnected:
        case SKSkypeWiFiStateDisconnecting: {
            providerToS.setVisibility(View.GONE);
            if (SessionType.Operator == st) {
                providerPrice.setVisibility(View.GONE);
            } else {
                providerPrice.setVisibility(View.VISIBLE);
            }
            break;
        }
        default: {
            log.debug("provider data default state:" + state);
            providerToS.setVisibility(View.GONE);
            providerPrice.setVisibility(View.GONE);
            break;
        }
        }

        // Because && binds tighter than ||, the panel shows whenever SkypeWiFi.hasHotspot is true
        // for the current state, or when provider mode is on, the state is NotSupported and the
        // hotspot type is WISPR together.
        if (SkypeWiFi.hasHotspot(mCurrentState)
                || (signinWithProviderCred
                        && (SkypeWiFiState.SKSkypeWiFiStateNotSupported == state))
                && (AccessSession.HOTSPOTTYPE.WISPR == mHotspotType)) {
            log.debug("updating hotspot info area");
            providerContainer.setVisibility(View.VISIBLE);
            providerToS.setMovementMethod(LinkMovementMethod.getInstance());
            providerName.setText(currentSSID);
            // The rating row is shown only when connected and the service says the hotspot should
            // be rated; otherwise it is INVISIBLE, keeping its layout space.
            if (SkypeWiFiState.SKSkypeWiFiStateConnected == state) {
                boolean rate = mSw.getShouldHotspotBeRated();
                if (rate) {
                    hsRateInputContainer.setVisibility(View.VISIBLE);
                } else {
                    hsRateInputContainer.setVisibility(View.INVISIBLE);
                }
            } else {
                hsRateInputContainer.setVisibility(View.INVISIBLE);
            }
            // In provider mode on NotSupported, ReadyToConnect or NoCredit, the credential form
            // replaces the provider info; in every other case the form is hidden and its fields
            // are cleared.
            if (signinWithProviderCred
                    && ((SkypeWiFiState.SKSkypeWiFiStateNotSupported == state)
                            || (SkypeWiFiState.SKSkypeWiFiStateReadyToConnect == state) || (SkypeWiFiState.SKSkypeWiFiStateNoCredit == state))) {
                providerInfo.setVisibility(View.GONE);
                showProviderCredentials(currentSSID);
            } else {
                providerInfo.setVisibility(View.VISIBLE);
                hideProviderCredentials();
            }
        } else {
            providerContainer.setVisibility(View.GONE);
            hideProviderCredentials();
        }

        // The timer runs only while connected and in the foreground; price visibility set here
        // wins over the earlier provider switch, so the price shows whenever the timer is hidden.
        if ((SkypeWiFiState.SKSkypeWiFiStateConnected == state) && mInForeground) {
            timeRemaining.setVisibility(View.VISIBLE);
            providerPrice.setVisibility(View.GONE);
            mHandler.post(sessionTimerUpdater);
        } else {
            timeRemaining.setVisibility(View.GONE);
            providerPrice.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(sessionTimerUpdater);
        }

        // Stats and location work run only in the foreground and only when the state or SSID
        // differ from the last foreground run, so repeated refreshes for the same situation report
        // once.
        if (mInForeground) {
            if ((oldForegroundState != state)
                    || (!TextUtils.equals(oldForegroundSsid, currentSSID))) {
                AttributeContainer atr = new AttributeContainer();
                atr.put(1, 1);
                if (null != currentSSID) {
                    atr.put(3, currentSSID);
                }
                if (null != mac) {
                    atr.putByteArrayAsLong(4, mac);
                }
                atr.put(5, hs_type);
                // Attribute 2 gets a different event code per state: 1002 ReadyToConnect, 1016
                // NoCredit, 1017 Open, 1018 broken internet in plain mode, and 1019 broken
                // internet in provider mode or a rejected login; other states send nothing.
                if (SkypeWiFiState.SKSkypeWiFiStateReadyToConnect == state) {
                    atr.put(2, 1002);
                    if (!mSw.reportStatsEvent(35, atr.serialize(), "")) {
                        log.debug("cstream error reporting cdialog");
                    }
                } else if (SkypeWiFiState.SKSkypeWiFiStateNoCredit == state) {
                    atr.put(2, 1016);
                    if (!mSw.reportStatsEvent(35, atr.serialize(), "")) {
                        log.debug("cstream error reporting ncdialog");
                    }
                } else if (SkypeWiFiState.SKSkypeWiFiStateOpen == state) {
                    atr.put(2, 1017);
                    if (!mSw.reportStatsEvent(35, atr.serialize(), "")) {
                        log.debug("cstream error reporting ncdialog");
                    }
                } else if ((SkypeWiFiState.SKSkypeWiFiStateBrokenInternet == state)
                        && !signinWithProviderCred) {
                    atr.put(2, 1018);
                    if (!mSw.reportStatsEvent(35, atr.serialize(), "")) {
                        log.debug("cstream error reporting ncdialog");
                    }
                } else if ((SkypeWiFiState.SKSkypeWiFiStateBrokenInternet == state)
                        && signinWithProviderCred
                        || (SkypeWiFiState.SKSkypeWifiStateWisrpLoginRejected == state)) {
                    atr.put(2, 1019);
                    if (!mSw.reportStatsEvent(35, atr.serialize(), "")) {
                        log.debug("cstream error reporting ncdialog");
                    }
                }
                // When the location preference is on, HotspotLocation is started with gpsKey true
                // for ReadyToConnect and NoCredit, and for Connected only when the session type is
                // SkypeWiFi.
                switch (state) {
                case SKSkypeWiFiStateReadyToConnect:
                case SKSkypeWiFiStateNoCredit: {
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    final boolean loc_enabled = sp
                            .getBoolean(
                                    getString(R.string.preference_key_use_location),
                                    false);
                    if (loc_enabled) {
                        Intent intent = new Intent(getActivity(),
                                HotspotLocation.class);
                        intent.putExtra("gpsKey", true);
                        getActivity().startService(intent);
                    }
                    break;
                }
                case SKSkypeWiFiStateConnected: {
                    if (SessionType.SkypeWiFi == st) {
                        SharedPreferences sp = PreferenceManager
                                .getDefaultSharedPreferences(getActivity());
                        final boolean loc_enabled = sp
                                .getBoolean(
                                        getString(R.string.preference_key_use_location),
                                        false);
                        if (loc_enabled) {
                            Intent intent = new Intent(getActivity(),
                                    HotspotLocation.class);
                            intent.putExtra("gpsKey", true);
                            getActivity().startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
                }
            }
            // These are updated on every foreground run, even when nothing was reported, so the
            // next comparison uses the latest values.
            oldForegroundState = state;
            oldForegroundSsid = currentSSID;
        }
    }

    /**
     * Offers the location prompt once: it shows the dialog only when the location preference is
     * off, the dialog records it was never shown, and no dialog with the same tag is already
     * attached.
     */
    private Runnable locationNotificationTrigger = new Runnable() {
        final String DIALOG_TAG_LOC_NOTIFICATION = "locNotDialog";

        @Override
        public void run() {
            Activity activity = getActivity();
            if (null != activity) {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(activity);
                final boolean loc_enabled = sp.getBoolean(
                        activity.getString(R.string.preference_key_use_location),
                        false);
                if (!loc_enabled) {
                    if (!LocationNotificationDialogFragment.wasShown(activity)) {
                        LocationNotificationDialogFragment locNotFragment = new LocationNotificationDialogFragment();
                        FragmentManager fm = getFragmentManager();
                        if (null != fm) {
                            // The tag check keeps a second copy from being added if this runs
                            // again while the first dialog is still open.
                            if (null == fm
                                    .findFragmentByTag(DIALOG_TAG_LOC_NOTIFICATION)) {
                                locNotFragment.setTargetFragment(
                                        DashboardFragment.this, 0);
                                locNotFragment.show(fm,
                                        DIALOG_TAG_LOC_NOTIFICATION);
                            } else {
                                log.debug("location notification dialog already shown");
                            }
                        } else {
                            log.debug("unable to show location notification dialog");
                        }
                    } else {
                        log.debug("location notification dialog was shown before");
                    }
                }
            } else {
                log.debug("unable to show location notification dialog, activity not attached");
            }
        }
    };

    /**
     * Updates the connected-time label while in the foreground and repeats itself every 10
     * seconds.
     */
    private Runnable sessionTimerUpdater = new Runnable() {

        @Override
        public void run() {
            // Removing any pending copy first keeps one update loop even when updateValues posts
            // this runnable again on every refresh.
            mHandler.removeCallbacks(this);
            if (mInForeground) {
                final long session_start = mSw.getSessionStartTime();
                long duration = 0;
                if (0 != session_start) {
                    final long now = SystemClock.elapsedRealtime();
                    duration = now - session_start;
                }
                int minutes = 0;
                if (0 != duration) {
                    // Whole minutes are derived from the elapsed time since the session start; for
                    // example a start 150000 ms ago gives 2 minutes, while a start of 0 or under
                    // 60000 ms ago shows the less-than-one-minute text.
                    minutes = (int) (duration / 60000);
                }
                CharSequence text;
                if (minutes <= 0) {
                    text = getResources().getString(
                            R.string.txt_connected_less_than_one_min);
                } else {
                    text = getResources().getQuantityString(
                            R.plurals.txt_minutes_passed, minutes, minutes);
                }
                timeRemaining.setText(text);
                // Reposted only inside the foreground check, so after onPause the loop stops until
                // updateValues posts it again.
                mHandler.postDelayed(this, 10000);
            }
        }
    };

    /**
     * Only LOGGED_OUT and LOGGED_OUT_AND_PWD_SAVED are handled. Credential, account and database
     * reasons open the login screen with a matching message and mark a login error, while
     * connection failures or a missing reason first try a saved-credential login.
     */
    @Override
    public void onStatusChanged(STATUS status, LOGOUTREASON logoutReason) {
        if ((STATUS.LOGGED_OUT == status)
                || (STATUS.LOGGED_OUT_AND_PWD_SAVED == status)) {
            boolean login_error = false;

            if (null != logoutReason) {
                switch (logoutReason) {
                case INVALID_SKYPENAME:
                case NO_SUCH_IDENTITY:
                case UNACCEPTABLE_PASSWORD:
                case INCORRECT_PASSWORD: {
                    startLoginScreen(getStringOpt(R.string.error_invalid_credentials));
                    login_error = true;
                    break;
                }
                case INVALID_EMAIL: {
                    startLoginScreen(getStringOpt(R.string.error_invalid_email));
                    login_error = true;
                    break;
                }
                case REJECTED_AS_UNDERAGE: {
                    startLoginScreen(getStringOpt(R.string.error_rejected_as_underage));
                    login_error = true;
                    break;
                }
                case TOO_MANY_LOGIN_ATTEMPTS:
                case ATO_BLOCKED: {
                    startLoginScreen(getStringOpt(R.string.error_contact_support));
                    login_error = true;
                    break;
                }
                case PASSWORD_HAS_CHANGED: {
                    startLoginScreen(getStringOpt(R.string.error_password_has_changed));
                    login_error = true;
                    break;
                }
                // REMOTE_LOGOUT and LOGOUT_CALLED open the login screen without setting
                // login_error, so they send no login-failure stats event.
                case REMOTE_LOGOUT: {
                    startLoginScreen(getStringOpt(R.string.error_remote_logout));
                    break;
                }
                case UNSUPPORTED_VERSION: {
                    startLoginScreen(getStringOpt(R.string.error_unsupported_version));
                    login_error = true;
                    break;
                }
                case LOGOUT_CALLED: {
                    startLoginScreen(null);
                    break;
                }
                case APP_ID_FAILURE:
                case INVALID_APP_ID:
                case DB_DISK_FULL:
                case DB_CANTOPEN:
                case SKYPENAME_TAKEN:
                case DB_IN_USE:
                case SERVER_OVERLOADED:
                case ACCESS_TOKEN_RENEWAL_FAILED: {
                    startLoginScreen(getStringOpt(R.string.error_generic_login));
                    login_error = true;
                    break;
                }
                case DB_FAILURE:
                case DB_IO_ERROR:
                case DB_CORRUPT: {
                    startLoginScreen(getStringOpt(R.string.error_fatal));
                    login_error = true;
                    break;
                }
                // For these connection-type failures the login screen opens only if
                // loginWithSavedCredentials returns false.
                case P2P_CONNECT_FAILED:
                case SOCKS_PROXY_AUTH_FAILED:
                case HTTPS_PROXY_AUTH_FAILED:
                case SERVER_CONNECT_FAILED:
                case PERIODIC_UIC_UPDATE_FAILED: {
                    if (!mSw.loginWithSavedCredentials()) {
                        startLoginScreen(null);
                    }
                    break;
                }
                default: {
                    break;
                }
                }
            } else {
                if (!mSw.loginWithSavedCredentials()) {
                    startLoginScreen(null);
                }
            }

            // Login errors report the SSID, MAC and hotspot type of the current connection through
            // the throttled reporter, which drops repeats within a second.
            if (login_error) {
                String ssid = mSw.getConnectedSsid();
                if (null == ssid) {
                    ssid = "";
                }
                byte[] mac = mSw.getConnectedMac();
                int hs_type = NetworkInfoUtil.hotspotTypeToInt(mHotspotType);
                mLoginFailedCsReporter.reportLoginFailed(ssid, mac, hs_type);
            }
        }
    }

    /**
     * Can be called from any thread: the toast is posted to the UI thread, and the activity is
     * fetched again there because the fragment may have detached in between.
     */
    public void toast(final String msg) {
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log.debug("ui toast: " + msg);
                    Activity activity = getActivity();
                    if (null != activity) {
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            log.debug("unable to get context to diplay toast");
        }
    }

    /**
     * Shows an AlertDialogFragment under the tag "dialog" and replaces any dialog already shown
     * under that tag. Nothing is shown while the fragment is detached, and the activity must be a
     * FragmentActivity for the casts.
     */
    void showDialog(String title, String msg) {
        log.debug("ui dialog: " + msg);
        Activity activity = getActivity();
        if (null != activity) {
            FragmentTransaction ft = ((FragmentActivity) activity)
                    .getSupportFragmentManager().beginTransaction();
            Fragment prev = ((FragmentActivity) activity)
                    .getSupportFragmentManager().findFragmentByTag("dialog");
            // The old dialog is removed in its own committed transaction, and a fresh transaction
            // is then opened for the new one.
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
                ft = ((FragmentActivity) activity)
                        .getSupportFragmentManager().beginTransaction();
            }
            // Adding to the back stack means Back dismisses the dialog by popping this
            // transaction.
            ft.addToBackStack(null);

            DialogFragment newFragment = AlertDialogFragment.newInstance(title,
                    msg);
            newFragment.show(ft, "dialog");
        } else {
            log.debug("unable to get the activity to show the dialog");
        }
    }

    /**
     * Cancels the notifications with ids 2 and 3 when the dashboard comes to the foreground.
     */
    private void removeBackgroundNotifications() {
        Context context = getActivity();
        if (null == context) {
            log.debug("Activity needs to be atached");
        } else {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(SkypeWiFi.NOTIFICATION_SESSION_EXPIRED_ID);
            notificationManager.cancel(SkypeWiFi.NOTIFICATION_SKYPE_WIFI_AVAILABLE_ID);
        }
    }

    /**
     * Shows the credential form for the given SSID and stores the SSID as the username field's
     * tag; connect() and the save checkbox read that tag later.
     */
    private void showProviderCredentials(String ssid) {
        providerCredentials.setVisibility(View.VISIBLE);
        providerUsername.setTag(ssid);
        String user = providerUsername.getText().toString();
        // Saved credentials are loaded only when the username field is empty, so text the user has
        // typed survives the repeated updateValues calls. Loading also needs a known account name
        // and a non-empty account id.
        if ((null != user) && (user.length() == 0)
                && !TextUtils.isEmpty(mSkypename)) {
            byte[] id = mSw.getAccountId();
            if ((null != id) && (0 < id.length)) {
                UserData ud = UserData.getUserData(getActivity(), mSkypename,
                        id);
                final String provider_username = ud
                        .getProviderUsername(ssid);
                final String provider_password = ud
                        .getProviderPassword(ssid);
                providerUsername.setText(provider_username);
                providerPassword.setText(provider_password);
                // The save box starts checked when a saved username exists for this SSID; for
                // example an empty stored name leaves it unchecked.
                if (provider_username.length() != 0) {
                    providerSaveCredentials.setChecked(true);
                } else {
                    providerSaveCredentials.setChecked(false);
                }
            }
        }
        // The checkbox label is rebuilt with the SSID on every call, even when nothing was loaded.
        providerSaveCredentials.setText(String.format(
                getString(R.string.provider_save_credentials), ssid));
    }

    /**
     * Clears the typed text and the SSID tag, so the next showProviderCredentials can load saved
     * values for whatever network it is given.
     */
    private void hideProviderCredentials() {
        providerCredentials.setVisibility(View.GONE);
        providerUsername.setText("");
        providerUsername.setTag(null);
        providerPassword.setText("");
    }

    /**
     * Selects provider-credential mode. It is set by the menu, cleared by the menu or Back, and
     * read by connect, updateValues and the menu logic.
     */
    private boolean signinWithProviderCred = false;

    /**
     * Called when the back button is pressed, lets the fragment
     * break the event chain if needed
     * @return true if the event was consumed
     */
    public boolean onBackButton() {
        boolean handled = false;
        // Back is consumed only while provider mode is active and the state still supports it; it
        // returns to plain mode and refreshes, and otherwise Back passes through.
        if (isProviderCredentialsSupported() && signinWithProviderCred) {
            signinWithProviderCred = false;
            updateValues();
            handled = true;
        }
        return handled;
    }

    /**
     * Returns null when the fragment is detached instead of calling getString, so callers such as
     * startLoginScreen can skip the toast.
     */
    private String getStringOpt(int resId) {
        String ret = null;
        Activity ac = getActivity();
        if (null != ac) {
            ret = ac.getString(resId);
        }
        return ret;
    }

    /**
     * Opens the URL in an ACTION_VIEW activity. It returns true only when an activity was started,
     * and false for an empty URL, a detached fragment or no app to handle it.
     */
    @Override
    public boolean onPromoUrlChanged(String url) {
        boolean ret = false;
        if (!TextUtils.isEmpty(url)) {
            Activity activity = getActivity();
            if (null != activity) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                    ret = true;
                } catch (ActivityNotFoundException e) {
                    log.debug("unable to view p message");
                }
            }
        }
        return ret;
    }

    /**
     * Shows a promo dialog for a new non-empty message, replacing any earlier promo dialog. It
     * returns true when the message was shown or is the same as the last one shown, and false when
     * detached, empty or the show failed.
     */
    @Override
    public boolean onPromoMessageChanged(String message) {
        boolean ret = false;
        Activity activity = getActivity();
        if ((null != activity) && (!TextUtils.isEmpty(message))) {
            // Repeats of the last shown message return true without opening another dialog.
            if (!message.equals(mLastPromoMessage)) {
                try {
                    FragmentTransaction ft = ((FragmentActivity) activity)
                            .getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((FragmentActivity) activity)
                            .getSupportFragmentManager()
                            .findFragmentByTag(FRAGMENT_TAG_PROMO_DIALOG);
                    if (prev != null) {
                        ft.remove(prev);
                        ft.commit();
                        ft = ((FragmentActivity) activity)
                                .getSupportFragmentManager().beginTransaction();
                    }
                    ft.addToBackStack(null);

                    DialogFragment newFragment = PromoDialogFragment
                            .newInstance(message);
                    newFragment.show(ft, FRAGMENT_TAG_PROMO_DIALOG);
                    mLastPromoMessage = message;
                    ret = true;
                } catch (IllegalStateException e) {
                    log.debug("unable to show p dialog");
                }
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Only cached here; the name is needed to look up saved provider credentials, and an empty
     * name blocks saving, loading and clearing them.
     */
    @Override
    public void onCurrentSkypenameChanged(String name) {
        mSkypename = name;
    }

    /**
     * A GOOD or BAD rating leaves only the chosen button shown, disabled, with a thank-you text;
     * any other value restores both enabled buttons and the request text.
     */
    @Override
    public void onHotspotRatingChanged(HOTSPOT_RATING rating) {
        if (HOTSPOT_RATING.GOOD == rating) {
            hsRateGood.setVisibility(View.VISIBLE);
            hsRateGood.setEnabled(false);
            hsRateBad.setVisibility(View.GONE);
            hsRateMessage.setText(R.string.ratings_thank_you);
        } else if (HOTSPOT_RATING.BAD == rating) {
            hsRateBad.setVisibility(View.VISIBLE);
            hsRateBad.setEnabled(false);
            hsRateGood.setVisibility(View.GONE);
            hsRateMessage.setText(R.string.ratings_thank_you);
        } else {
            hsRateGood.setVisibility(View.VISIBLE);
            hsRateGood.setEnabled(true);
            hsRateBad.setVisibility(View.VISIBLE);
            hsRateBad.setEnabled(true);
            hsRateMessage.setText(R.string.ratings_request);
        }
    }

    /**
     * Every state change from the service rebuilds the dashboard.
     */
    @Override
    public void onSwStateChanged(SkypeWiFiState state) {
        mCurrentState = state;
        updateValues();
    }

    /**
     * An empty or null URL is replaced by a built-in default before it is put into the HTML terms
     * text; the link becomes clickable through the LinkMovementMethod set in updateValues.
     */
    @Override
    public void onTosUrlChanged(String tosUrl) {
        String termsOfServiceUrl = tosUrl;
        if (TextUtils.isEmpty(termsOfServiceUrl)) {
            termsOfServiceUrl = "http://www.solvanor.com/intl/en/legal/terms/tou/";
        }
        providerToS.setText(SkypeTextUtils
                .stripUnderlines(Html.fromHtml(String.format(
                        getString(R.string.MAIN_TOSAGREEMENT_HTMLFORMAT),
                        termsOfServiceUrl))));
    }

    /**
     * A null or empty logo falls back to the bundled drawable; any other bytes are decoded as a
     * bitmap.
     */
    @Override
    public void onProviderLogoChanged(byte[] logo) {
        byte[] imageData;
        imageData = logo;
        if ((imageData == null) || (imageData.length == 0)) {
            providerLogo.setImageResource(R.drawable.skype_logo);
        } else {
            providerLogo.setImageBitmap(BitmapFactory.decodeByteArray(
                    imageData, 0, imageData.length));
        }
    }

    /**
     * Null clears the price text, an empty string shows the free text, and any other value is put
     * into the per-minute template, for example "0.10" becomes that template with 0.10 filled in.
     */
    @Override
    public void onProviderPriceChanged(String price) {
        if (price == null) {
            providerPrice.setText("");
        } else {
            if (price.length() == 0) {
                providerPrice.setText(R.string.txt_cost_per_minute_free);
            } else {
                providerPrice.setText(String.format(
                        getString(R.string.txt_cost_per_minute), price));
            }
        }
    }

    /**
     * The hotspot type changes menu items, the provider panel and stats attributes, so it triggers
     * a full refresh.
     */
    @Override
    public void onHotpsotTypeChanged(AccessSession.HOTSPOTTYPE hsType) {
        mHotspotType = hsType;
        updateValues();
    }

    /**
     * Both dialog button callbacks only report the user's choice; the location preference itself
     * is not changed here.
     */
    @Override
    public void onPositiveButtonClick() {
        clickstramReportLocationEnabled(true);
    }

    @Override
    public void onNegativeButtonClick() {
        clickstramReportLocationEnabled(false);
    }

    /**
     * Sends a type-35 event with 1010 for an accepted location prompt and 1011 for a declined one,
     * and does nothing while the service is not bound; the return value is ignored.
     */
    private void clickstramReportLocationEnabled(boolean enabled) {
        if (mSw != null) {
            AttributeContainer atr = new AttributeContainer();
            atr.put(1, 1);
            if (enabled) {
                atr.put(2, 1010);
            } else {
                atr.put(2, 1011);
            }
            mSw.reportStatsEvent(35, atr.serialize(), "");
        }
    }

    /**
     * LOST always shows the generic lost message; RECOVERABLE names the last session's SSID when
     * one is known and otherwise falls back to the same lost message. Other statuses show nothing.
     */
    private void onStaleSessionStatus(StaleSessionStatus status) {
        switch (status) {
        case LOST: {
            showDialog(getString(R.string.txt_warning_session_lost_title),
                    getString(R.string.txt_warning_session_lost_message));
            break;
        }
        case RECOVERABLE: {
            String message = getString(R.string.txt_warning_session_lost_message);
            if (!TextUtils.isEmpty(mLastSessionSsid)) {
                message = String.format(
                        getString(R.string.txt_warning_session_recoverable_message),
                        mLastSessionSsid);
            }
            showDialog(getString(R.string.txt_warning_session_lost_title),
                    message);
            break;
        }
        default: {
            break;
        }
        }
    }

    @Override
    public void onLastSessionSsidChanged(String ssid) {
        mLastSessionSsid = ssid;
    }

    /**
     * Throttles login-failure stats events so that a burst of failed logins sends at most one
     * event per second.
     */
    private class LoginFailedClickstreamReporter {
        private static final long REPORT_TIMEOUT = 1 * 1000;
        private long mLastReportTime = 0;

        public void reportLoginFailed(String ssid, byte[] mac, int hotspotType) {
            long current_time = SystemClock.elapsedRealtime();
            // Reports only when more than REPORT_TIMEOUT has passed since the last successful
            // report; for example a last report at 5000 ms and a failure at 5800 ms gives 800,
            // which is skipped.
            if (REPORT_TIMEOUT < (current_time - mLastReportTime)) {
                AttributeContainer atr = new AttributeContainer();
                atr.put(1, 1);
                atr.put(3, ssid);
                if (null != mac) {
                    atr.putByteArrayAsLong(4, mac);
                }
                atr.put(5, hotspotType);
                atr.put(2, 1020);
                if (!mSw.reportStatsEvent(35, atr.serialize(), "")) {
                    log.debug("cstream error reporting login failure");
                } else {
                    // The time is recorded only on a successful send, so after a failed send the
                    // next failure is tried again at once.
                    mLastReportTime = SystemClock.elapsedRealtime();
                }
            }
        }
    }

    /**
     * One reporter per fragment, and since the fragment is retained, the throttle survives
     * configuration changes.
     */
    LoginFailedClickstreamReporter mLoginFailedCsReporter = new LoginFailedClickstreamReporter();
}
