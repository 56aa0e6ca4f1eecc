/*
 * Microsoft account sign-in: the name and password go to the Microsoft account sign-in service for
 * a token pair, which the service hands to the library. A Microsoft account with no linked Skype
 * account goes on to MsaMergeActivity; a linked one signs in and opens the dashboard.
 */
package com.solvanor.android.access.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solvanor.Account;
import com.solvanor.android.access.R;
import com.solvanor.android.access.SwServiceConnection;
import com.solvanor.android.access.service.SkypeWiFi;
import com.solvanor.android.access.service.SwTypes;
import com.solvanor.android.access.utils.SkypeTextUtils;
import com.solvanor.msa.MsaSignIn;

/**
 * Implements both service listener interfaces. They are registered in onSwReady and removed in
 * uninit, so callbacks reach this screen only while it is started and bound.
 */
public class MsaCredentialsActivity extends BaseFragmentActivity
		implements SkypeWiFi.AccountStatusChangedListener, SkypeWiFi.PartnerAccountChangedListener {

	private EditText mNameEditText;
	private EditText mPasswordEditText;
	private Button mSigninButton;
	/**
	 * Non-null only from onSwReady until uninit or a disconnect. The sign-in button is enabled
	 * over exactly that span, so the click path into logIn always finds a service.
	 */
	private SkypeWiFi.SwService mSw = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mNameEditText = (EditText) findViewById(R.id.skypeName);
		mPasswordEditText = (EditText) findViewById(R.id.password);
		SkypeTextUtils.fixPasswordTypeface(mPasswordEditText);
		// The shared login layout also carries a Microsoft account button, which is hidden here
		// because this screen is already that sign-in path.
		findViewById(R.id.buttonSigninMSA).setVisibility(View.GONE);
		mSigninButton = (Button) findViewById(R.id.buttonSignin);
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn(mNameEditText.getText().toString(), mPasswordEditText.getText().toString());
			}
		});
		// Stays disabled until onSwReady, so a tap before the service is bound cannot reach logIn
		// with a null mSw.
		mSigninButton.setEnabled(false);
	}

	/**
	 * Checks the name first, then the password, and marks only the first empty field with an
	 * error. Tokens are requested only when both fields are filled. A null token pair and a false
	 * return from loginWithMsa show the same connection toast. Success shows nothing here; the
	 * screen moves on only when onStatusChanged or onPartnerAccountChanged reports a new state.
	 */
	private void logIn(String name, String password) {
		if (TextUtils.isEmpty(name)) {
			mNameEditText.setError(getString(R.string.error_invalid_email));
			mNameEditText.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			mPasswordEditText.setError(getString(R.string.error_password_invalid));
			mPasswordEditText.requestFocus();
		} else {
			SwTypes.TokenPair tokens = MsaSignIn.requestTokens(name, password);
			if (null == tokens || !mSw.loginWithMsa(tokens)) {
				Toast.makeText(this, R.string.error_msa_connection, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding in onStart and unbinding in onStop ties the listener registrations to the time
		// the screen is visible.
		bindService(new Intent(this, SkypeWiFi.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// uninit must run before unbindService: unbinding does not call onServiceDisconnected, and
		// uninit needs mSw still set to remove the listeners.
		mConnection.uninit();
		unbindService(mConnection);
	}

	private SwServiceConnection mConnection = new SwServiceConnection() {

		@Override
		public void onSwReady(SkypeWiFi.SwService service) {
			mSw = service;
			mSw.bindAccountStatus(MsaCredentialsActivity.this);
			mSw.bindPartnerAccount(MsaCredentialsActivity.this);
			mSigninButton.setEnabled(true);
		}

		@Override
		public void uninit() {
			super.uninit();
			if (null != mSw) {
				mSw.unbindAccountStatus(MsaCredentialsActivity.this);
				mSw.unbindPartnerAccount(MsaCredentialsActivity.this);
				mSw = null;
			}
			mSigninButton.setEnabled(false);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// mSw is cleared first so that uninit skips the unbind calls on a service that is gone
			// and only disables the button.
			mSw = null;
			uninit();
		}
	};

	@Override
	public void onStatusChanged(Account.STATUS status, Account.LOGOUTREASON logoutReason) {
		// Every status except the two logged-out ones counts as signed in. CLEAR_TOP removes any
		// activities above an existing dashboard in the task, and this screen then finishes.
		if (Account.STATUS.LOGGED_OUT != status && Account.STATUS.LOGGED_OUT_AND_PWD_SAVED != status) {
			Intent i = new Intent(this, DashboardActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onPartnerAccountChanged(SwTypes.PartnerAccount account) {
		// Only the no-linked-account status moves on, and this screen stays open beneath the merge
		// screen. Each listed error shows its toast, and every other status is ignored.
		switch (account.getStatus()) {
		case AUTHENTICATED_WITH_NO_SKYPE_ACCOUNT:
			startActivity(new Intent(this, MsaMergeActivity.class));
			break;
		case ERROR_CONNECTION:
			Toast.makeText(this, R.string.error_msa_connection, Toast.LENGTH_LONG).show();
			break;
		case ERROR_UNDERAGE:
			Toast.makeText(this, R.string.error_msa_underage, Toast.LENGTH_LONG).show();
			break;
		case ERROR_LOGIN:
		case ERROR_SKYPE_AUTH:
			Toast.makeText(this, R.string.error_login, Toast.LENGTH_LONG).show();
			break;
		case ERROR_ANOTHER_MAPPING_EXISTS:
			Toast.makeText(this, R.string.error_account_already_merged, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
}
