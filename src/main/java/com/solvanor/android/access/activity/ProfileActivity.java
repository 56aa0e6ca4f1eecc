/*
 * Shows the signed-in Skype name and credit from the service, and signs out; the dashboard below
 * then sees the logged-out account and opens the login screen.
 */
package com.solvanor.android.access.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvanor.android.access.R;
import com.solvanor.android.access.SwServiceConnection;
import com.solvanor.android.access.service.SkypeWiFi;

/**
 * Shows only what the service listeners push. Nothing is read in onCreate, so both fields keep the
 * layout's text until the first callbacks arrive.
 */
public class ProfileActivity extends BaseAcivity
		implements SkypeWiFi.CurrentSkypenameChangedListener, SkypeWiFi.CreditChangedListener {

	private TextView mSkypeName;
	private TextView mSkypeCredit;
	private View mSignoutButton;
	private SkypeWiFi.SwService mSw = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		mSkypeName = (TextView) findViewById(R.id.skypeName);
		mSkypeCredit = (TextView) findViewById(R.id.skypeCredit);
		mSignoutButton = findViewById(R.id.buttonSignout);
		mSignoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is enabled only while mSw is set, so the logout call always has a
				// service. The screen closes right after logging out.
				mSw.logout();
				finish();
			}
		});
		// Re-enabled in onSwReady once the service is bound.
		mSignoutButton.setEnabled(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent(this, SkypeWiFi.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes the listeners while mSw is still set. unbindService alone would not call
		// onServiceDisconnected.
		mConnection.uninit();
		unbindService(mConnection);
	}

	private SwServiceConnection mConnection = new SwServiceConnection() {

		@Override
		public void onSwReady(SkypeWiFi.SwService service) {
			mSw = service;
			mSw.bindCurrentSkypename(ProfileActivity.this);
			mSw.bindCredit(ProfileActivity.this);
			mSignoutButton.setEnabled(true);
		}

		@Override
		public void uninit() {
			super.uninit();
			if (null != mSw) {
				mSw.unbindCurrentSkypename(ProfileActivity.this);
				mSw.unbindCredit(ProfileActivity.this);
				mSw = null;
			}
			mSignoutButton.setEnabled(false);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing mSw first makes uninit skip the unbind calls and only disable the button.
			mSw = null;
			uninit();
		}
	};

	@Override
	public void onCurrentSkypenameChanged(String name) {
		mSkypeName.setText(name);
	}

	@Override
	public void onCreditChanged(String credit) {
		mSkypeCredit.setText(credit);
	}
}
