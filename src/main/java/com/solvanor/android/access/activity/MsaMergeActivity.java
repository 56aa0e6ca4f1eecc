/*
 * Offers two ways to link an account with MSA: create a new one after accepting terms in
 * SkypeTouActivity, or sign in with an existing one through LogInActivity in merge mode. The terms
 * result stores the offers choice. If the SW service is not yet bound, it also records a pending
 * link, which the AUTHENTICATED_WITH_NO_SKYPE_ACCOUNT callback completes later. Both flags survive
 * recreation through the saved state. Error and signed-out statuses close the screen, and a
 * started link shows a progress dialog.
 */
package com.solvanor.android.access.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.solvanor.android.access.R;
import com.solvanor.android.access.SwServiceConnection;
import com.solvanor.android.access.fragment.ProgressDialogFragment;
import com.solvanor.android.access.service.SkypeWiFi;
import com.solvanor.android.access.service.SwTypes;

public class MsaMergeActivity extends BaseFragmentActivity 
		implements SkypeWiFi.PartnerAccountChangedListener {
	/**
	 * Request code matched in onActivityResult to recognise the terms screen's result.
	 */
	private final static int ACCEPT_TOU = 1;
	private static final String DIALOG_TAG = "dialog";
	private static final String EXTRA_ALLOW_OFFERS = "offers_allow";
	private static final String EXTRA_PENDING_LINK_REQUEST = "pending_link_request";
	private SkypeWiFi.SwService mSw = null;
	private boolean mAllowOffers = false;
	/**
	 * Set when the terms are accepted while mSw is null; cleared only when linkAccountWithMsa
	 * actually sends the request.
	 */
	private boolean mPendingLinkRequest = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msa_merge);
		
		// restore instance state
		if (null != savedInstanceState) {
			// getBoolean returns false for an absent key, so a bundle without these entries leaves
			// both flags off.
			mAllowOffers = savedInstanceState.getBoolean(EXTRA_ALLOW_OFFERS);
			mPendingLinkRequest = savedInstanceState.getBoolean(EXTRA_PENDING_LINK_REQUEST);
		}
		
		// Main screen CTAs
		View new_account = findViewById(R.id.buttonNewAccount);
		new_account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tou = new Intent(MsaMergeActivity.this, SkypeTouActivity.class);
				// Started for a result so the marketing checkbox choice comes back through
				// onActivityResult.
				startActivityForResult(tou, ACCEPT_TOU);
			}
		});
		View merge_account = findViewById(R.id.buttonExistingAccount);
		merge_account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent merge = new Intent(MsaMergeActivity.this, LogInActivity.class);
				// Add activity extras
				merge.putExtra(LogInActivity.EXTRA_MSA_MERGE, true);
				// Started without flags, so this screen stays on the back stack beneath the login
				// screen and keeps receiving partner-account callbacks until stopped.
				startActivity(merge);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled terms screen is ignored; data is read only on RESULT_OK, which
		// SkypeTouActivity sends only together with the marketing extra.
		super.onActivityResult(requestCode, resultCode, data);
		// if user accepted the terms of use, link the account
		if (ACCEPT_TOU == requestCode && RESULT_OK == resultCode) {
			// Get the marketing data
			mAllowOffers = data.getBooleanExtra(SkypeTouActivity.EXTRA_MARKETING_OPTIONS, false);
			// Link account w/ MSA
			if (!linkAccountWithMsa(mAllowOffers)) {
				// wait for Sw to init
				mPendingLinkRequest = true;
			}
		}
	}
	
	/**
	 * Sends the link with empty name and password and clears the pending flag; while mSw is null
	 * it returns false without side effects, which the caller treats as retry later.
	 */
	private boolean linkAccountWithMsa(boolean allowOffers) {
		boolean ret = false;
		if (null != mSw) {
			mSw.linkMsaAndSignin("", "", allowOffers);
			mPendingLinkRequest = false;
			ret = true;
		}
		return ret;
	}

	@Override
    public void onStart() {
        super.onStart();

        // Bind SW service
        Intent intent = new Intent(this, SkypeWiFi.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        mConnection.uninit();
        unbindService(mConnection);
    }
    
	private SwServiceConnection mConnection = new SwServiceConnection() {

		@Override
		public void onSwReady(SkypeWiFi.SwService service) {
			mSw = service;
			// Only partner-account callbacks are registered; nothing on this screen is enabled or
			// disabled by the service state.
			mSw.bindPartnerAccount(MsaMergeActivity.this);
		}
		
		@Override
		public void uninit() {
			super.uninit();
			if (null != mSw) {
				mSw.unbindPartnerAccount(MsaMergeActivity.this);
				mSw = null;
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mSw = null;
			uninit();
		}
	};
	
	@Override
	public void onPartnerAccountChanged(SwTypes.PartnerAccount account) {
		switch(account.getStatus()) {
		
			// Besides the errors, this includes NO_TOKENS_SIGNED_OUT and SKYPE_LOGIN_STARTED; none
			// of them shows a message here.
			case NO_TOKENS_SIGNED_OUT:
			case SKYPE_LOGIN_STARTED:
			case ERROR_ANOTHER_MAPPING_EXISTS:
			case ERROR_SKYPE_AUTH:
			case ERROR_CONNECTION:
			case ERROR_LOGIN:
			case ERROR_UNDERAGE:
				// go back to login screen
				finish();
				break;
			
			case AUTHENTICATED_WITH_NO_SKYPE_ACCOUNT:
				// Remove current dialog
				DialogFragment current_dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
				if (null != current_dialog) {
					current_dialog.dismiss();
				}
				// Retry point for a link requested before the service was ready; the stored offers
				// choice from the terms screen is reused.
				if (mPendingLinkRequest) {
					linkAccountWithMsa(mAllowOffers);
				}
				break;
			
			case SKYPE_ACCOUNT_LINK_STARTED:
				// Remove current dialog
				FragmentManager fm = getSupportFragmentManager();
				// Any earlier dialog is dismissed so only one progress dialog exists under
				// DIALOG_TAG.
				DialogFragment df = (DialogFragment) fm.findFragmentByTag(DIALOG_TAG);
				if (null != df) {
					// Remove current dialog
					df.dismiss();
				}
				// Show progress dialog
				ProgressDialogFragment.newInstance(R.string.signing_in_progress_dialog_message, false).show(fm, DIALOG_TAG);
				break;
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving both flags lets a pending link and its offers choice survive rotation between
        // accepting the terms and the service becoming ready.
        outState.putBoolean(EXTRA_ALLOW_OFFERS, mAllowOffers);
        outState.putBoolean(EXTRA_PENDING_LINK_REQUEST, mPendingLinkRequest);
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onBackPressed() {
		// Cancels any pending partner login before leaving; skipped while the service is unbound.
		if (null != mSw) {
			mSw.cancelPartnerLogin();
		}
		super.onBackPressed();
	}
}
