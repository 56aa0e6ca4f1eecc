/*
 * Collects a name and password and signs in through the bound SW service. A plain password login
 * is used normally; when the activity is started with the merge extra, the credentials are linked
 * to MSA instead. The service is bound in onStart and released in onStop. Both sign-in controls
 * stay disabled until onSwReady delivers the service and registers this activity for
 * account-status, last-used-name and partner-account callbacks. A status other than the two
 * logged-out ones moves on to the dashboard, while partner-account changes replace any dialog with
 * a toast or a progress dialog.
 */
package com.solvanor.android.access.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanor.Account;
import com.solvanor.android.access.R;
import com.solvanor.android.access.SwServiceConnection;
import com.solvanor.android.access.fragment.ProgressDialogFragment;
import com.solvanor.android.access.logging.Log;
import com.solvanor.android.access.service.SkypeWiFi;
import com.solvanor.android.access.service.SwTypes;
import com.solvanor.android.access.utils.SkypeTextUtils;

public class LogInActivity extends BaseFragmentActivity
		implements SkypeWiFi.AccountStatusChangedListener, SkypeWiFi.LastUsedSkypenameChangedListener,
		SkypeWiFi.PartnerAccountChangedListener {

	private final Log log = Log.getInstance(getClass().getSimpleName());
	private static final String DIALOG_TAG = "dialog";
	/**
	 * Boolean intent extra; when true the MSA button is hidden and submitting calls
	 * linkMsaAndSignin instead of loginWithPassword.
	 */
	public final static String EXTRA_MSA_MERGE = "merge_msa";
	private boolean mMergeMsa = false;
	private EditText mSkypeNameEditText;
	private EditText mPasswordEditText;
	private Button mSigninButton;
	private View mSigninMsaButton;
	/**
	 * Null until onSwReady and again after uninit; the login path and the MSA button dereference
	 * it, and both controls stay disabled while it is unset.
	 */
	private SkypeWiFi.SwService mSw = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mSkypeNameEditText = (EditText) findViewById(R.id.skypeName);
		mPasswordEditText = (EditText) findViewById(R.id.password);

		if (mPasswordEditText != null) {
			mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean ret = false;
					// The keyboard's Done action runs the same login as the button, but only while
					// the button is enabled (service ready); returning true consumes the action,
					// and false lets the default handling run.
					if (actionId == EditorInfo.IME_ACTION_DONE && mSigninButton.isEnabled()) {
						doLogin();
						ret = true;
					}
					return ret;
				}
			});
			SkypeTextUtils.fixPasswordTypeface(mPasswordEditText);
		}

		mSigninButton = (Button) findViewById(R.id.buttonSignin);
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});

		mSigninMsaButton = findViewById(R.id.buttonSigninMSA);
		mSigninMsaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel previous partner login, if pending
				mSw.cancelPartnerLogin();
				// Open MSA Activity
				Intent i = new Intent(LogInActivity.this, MsaCredentialsActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing MsaCredentialsActivity in this
				// task and closes any activities above it instead of stacking a second copy.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		// Check merge MSA from intent
		mMergeMsa = getIntent().getBooleanExtra(EXTRA_MSA_MERGE, false);
		// MsaMergeActivity starts this screen with the extra set, so in that mode the MSA button
		// is removed from the layout.
		if (mMergeMsa) {
			mSigninMsaButton.setVisibility(View.GONE);
		}

		// Controls start disabled and are enabled only by onSwReady on the service connection.
		disableLibDependedUi();
	}

	private void disableLibDependedUi() {
		mSigninButton.setEnabled(false);
		mSigninMsaButton.setEnabled(false);
	}

	private void enableLibDependedUi() {
		mSigninButton.setEnabled(true);
		mSigninMsaButton.setEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bind SW service
		Intent intent = new Intent(this, SkypeWiFi.class);
		// BIND_AUTO_CREATE creates the service if needed; the connection's onSwReady then hands
		// over the service object.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// close bindings
		mConnection.uninit();
		// uninit has already detached the three listeners while mSw was still set; each onStart
		// binds again from scratch.
		unbindService(mConnection);
	}

	private SwServiceConnection mConnection = new SwServiceConnection() {

		@Override
		public void onSwReady(SkypeWiFi.SwService service) {
			mSw = service;
			// All three listeners are attached before the controls are enabled, so a login can
			// only start once its results can be received.
			mSw.bindAccountStatus(LogInActivity.this);
			mSw.bindLastUsedSkypename(LogInActivity.this);
			mSw.bindPartnerAccount(LogInActivity.this);
			enableLibDependedUi();
		}

		@Override
		public void uninit() {
			super.uninit();
			// The null check covers uninit running before the service was ever ready, or a second
			// time after onServiceDisconnected.
			if (null != mSw) {
				mSw.unbindAccountStatus(LogInActivity.this);
				mSw.unbindLastUsedSkypename(LogInActivity.this);
				mSw.unbindPartnerAccount(LogInActivity.this);
				mSw = null;
			}
			disableLibDependedUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing mSw first makes uninit skip the unbind calls on the lost service and only
			// disable the controls.
			mSw = null;
			uninit();
		}
	};

	private void doLogin() {
		logIn(mSkypeNameEditText.getText().toString(), mPasswordEditText.getText().toString());
	}

	private void logIn(String skypeName, String password) {
		// validateCredentials marks the empty field and returns false, so nothing is sent for
		// empty input.
		if (validateCredentials(skypeName, password)) {
			log.debug("login");
			if (!mMergeMsa) {
				// A false return is only logged; the visible outcome arrives later through
				// onStatusChanged or onPartnerAccountChanged.
				if (!mSw.loginWithPassword(skypeName, password)) {
					log.debug("unable to login");
				}
			} else {
				// The third argument is passed as false here, unlike MsaMergeActivity, which
				// passes the offers choice from the terms screen.
				mSw.linkMsaAndSignin(skypeName, password, false);
			}
		}
	}

	private boolean validateCredentials(String skypeName, String password) {
		boolean ret = false;
		// make sure both values are entered
		if (TextUtils.isEmpty(skypeName)) {
			// The name is checked first, so with both fields empty only the name field shows an
			// error and takes focus.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSkypeNameEditText.setError(getString(R.string.error_skypename_invalid));
					mSkypeNameEditText.requestFocus();
				}
			});
		} else if (TextUtils.isEmpty(password)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPasswordEditText.setError(getString(R.string.error_password_invalid));
					mPasswordEditText.requestFocus();
				}
			});
		} else {
			ret = true;
		}
		return ret;
	}

	@Override
	public void onStatusChanged(Account.STATUS status, com.solvanor.Account.LOGOUTREASON logoutReason) {
		// Any status other than the two logged-out ones opens the dashboard and finishes this
		// screen, so it is not left on the back stack.
		if (Account.STATUS.LOGGED_OUT != status && Account.STATUS.LOGGED_OUT_AND_PWD_SAVED != status) {
			Intent i = new Intent(LogInActivity.this, DashboardActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onLastUsedSkypenameChanged(String name) {
		// Prefills only an empty field, so text the user has already typed is never overwritten.
		if (null != name) {
			String current_username = mSkypeNameEditText.getText().toString();
			if (TextUtils.isEmpty(current_username)) {
				mSkypeNameEditText.setText(name);
			}
		}
	}

	@Override
	public void onPartnerAccountChanged(SwTypes.PartnerAccount account) {
		FragmentManager fm = getSupportFragmentManager();
		// Every partner-account callback first dismisses the tagged dialog, so the progress dialog
		// shown for SKYPE_ACCOUNT_LINK_STARTED disappears on the next status; statuses not listed
		// below just leave no dialog.
		DialogFragment current_dialog = (DialogFragment) fm.findFragmentByTag(DIALOG_TAG);
		// Remove current dialog
		if (null != current_dialog) {
			current_dialog.dismiss();
		}
		// Handling signals related to the SignIn submit
		switch(account.getStatus()) {
		case ERROR_ANOTHER_MAPPING_EXISTS:
			Toast.makeText(this, R.string.error_account_already_merged, Toast.LENGTH_LONG).show();
			break;
		case ERROR_SKYPE_AUTH:
			Toast.makeText(this, R.string.error_invalid_credentials, Toast.LENGTH_LONG).show();
			break;
		case ERROR_LOGIN:
			Toast.makeText(this, R.string.error_login, Toast.LENGTH_LONG).show();
			break;
		case ERROR_CONNECTION:
			Toast.makeText(this, R.string.error_connection_message, Toast.LENGTH_LONG).show();
			break;
		case ERROR_UNDERAGE:
			Toast.makeText(this, R.string.error_msa_underage, Toast.LENGTH_LONG).show();
			break;
		case SKYPE_ACCOUNT_LINK_STARTED:
			// Show progress dialog
			ProgressDialogFragment.newInstance(R.string.signing_in_progress_dialog_message, false).show(fm, DIALOG_TAG);
			break;
		}
	}
}
