/*
 * Keeps one process-wide copy of the account, session and hotspot values the service code shares,
 * and pushes each change to registered DataChangedListener objects. Callers reach the single
 * instance through getInstance, register listeners with AddDataListener, then call the setters.
 * Every setter takes mDataListenersLock and compares the new value with the stored one. Only when
 * they differ does it store the value and call the matching callback on every listener in
 * registration order. Getters take no lock and read volatile fields, so each returns the latest
 * stored value, but several getter calls are not a consistent snapshot.
 */
package com.solvanor.android.access.service;

import android.text.TextUtils;

import com.solvanor.AccessSession.HOTSPOTTYPE;
import com.solvanor.Account;
import com.solvanor.Account.LOGOUTREASON;
import com.solvanor.Account.STATUS;
import com.solvanor.SkyLib.AUTH_RESULT;
import com.solvanor.android.access.service.SwTypes.PartnerAccount;
import com.solvanor.android.access.service.SwTypes.PartnerAccountStatus;
import com.solvanor.android.access.service.SwTypes.SessionType;
import com.solvanor.android.access.service.SwTypes.SkypeWiFiState;
import com.solvanor.android.access.service.SwTypes.StaleSessionStatus;

import java.util.LinkedList;
import java.util.List;

class Data {
	/**
	 * Holder idiom: DATA is built when DataLoader is first initialized, which the JVM does once
	 * and thread-safely on the first getInstance call, so creating the singleton needs no explicit
	 * locking.
	 */
	private static class DataLoader {
		private static final Data DATA;

		static {
			DATA = new Data();
		}
	}

	/**
	 * Pair of account status and logout reason with final fields; setAccountStatus replaces the
	 * whole object instead of changing it, so a listener that keeps an AccountStatus keeps a
	 * stable value. The private constructor means only Data code can build one.
	 */
	public class AccountStatus {
		private final Account.LOGOUTREASON mLogoutReason;
		private final Account.STATUS mStatus;

		private AccountStatus(final STATUS status, final LOGOUTREASON logoutReason) {
			mStatus = status;
			mLogoutReason = logoutReason;
		}

		public LOGOUTREASON getLogoutReason() {
			return mLogoutReason;
		}

		public STATUS getStatus() {
			return mStatus;
		}
	}

	/**
	 * Callbacks arrive on whatever thread called the setter, while that setter still holds
	 * mDataListenersLock, and each receives the value just stored.
	 */
	public interface DataChangedListener {
		void onAccountStatusChanged(AccountStatus accountStatus);

		void onAskToRateFlagChanged(boolean accToRate);

		void onCreditChanged(String credit);

		void onCurrentSkypenameChanged(String SWusername);

		void onFullNameChanged(String fullName);

		void onHotspotRatingChanged(int rating);
		
		void onHotspotTypeChanged(HOTSPOTTYPE hotspotType);

		void onLastSessionSsidChanged(String lastSessionSsid);

		void onLastUsedSkypenameChanged(String lastSkypeName);

		void onMinutesRemainingChanged(int minutesRemaining);

		void onPartnerAccountChanged(PartnerAccount partnerAccount);

		void onPromoMessageChanged(String promoText);

		void onPromoUrlChanged(String promoUrl);

		void onProviderLogoChanged(byte[] newLogo);

		void onProviderPriceChanged(String price);

		void onSessionStartTimeChanged(long erTime);

		void onSessionTypeChanged(SessionType sessionType);

		void onStaleSessionStatusChanged(StaleSessionStatus staleSessionStatus);

		void onStateChanged(SkypeWiFiState state);

		void onTosUrlChanged(String tosUrl);
	}

	public static Data getInstance() {
		return DataLoader.DATA;
	}

	private volatile boolean mAskToRateFlag;
	private volatile String mCredit;

	/**
	 * Guarded by mDataListenersLock both for changes and for iteration in the setters; the
	 * LinkedList itself is not synchronized.
	 */
	private volatile List<DataChangedListener> mDataListeners;

	/**
	 * The one lock used by every setter and by listener registration, so changes to unrelated
	 * fields are serialized too, and a slow callback delays all other writers.
	 */
	private volatile Object mDataListenersLock;

	private volatile String mFullName;
	private volatile HOTSPOTTYPE mHotspotType;
	private volatile int mHotspotRating;

	private volatile String mCurrentSkypename;
	private volatile String mLastSessionSsid;
	private volatile String mLastUsedSkypename;
	private volatile int mMinutesRemaining;
	private volatile PartnerAccount mPartnerAccount;
	private volatile String mPromoMessage;
	private volatile String mPromoUrl;

	/**
	 * Compared by reference in setProviderLogo, not by content.
	 */
	private volatile byte[] mProviderLogo;

	private volatile String mProviderPrice;

	/**
	 * Zero until set, so setSessionStartTime(0) on a fresh instance sends no callback.
	 */
	private volatile long mSessionStartErTime;

	private volatile SessionType mSessionType;

	private volatile SkypeWiFiState mState;

	private volatile AccountStatus mStatus;

	private volatile StaleSessionStatus mStaleSessionStatus;

	private volatile String mTosUrl;

	/**
	 * Starts with the account logged out and no reason, a partner account without tokens, enums at
	 * their unknown or none members, and strings and logo null. The constructor is private and
	 * called only from DataLoader, whose class initialization finishes before getInstance returns,
	 * so no setter can run on a half-built instance.
	 */
	private Data() {
		mStatus = new AccountStatus(Account.STATUS.LOGGED_OUT, null);
		mCurrentSkypename = null;
		mLastUsedSkypename = null;
		mCredit = null;
		mFullName = null;
		mPartnerAccount = new PartnerAccount(PartnerAccountStatus.NO_TOKENS_SIGNED_OUT, null, null, null);
		mHotspotRating = 0;
		mHotspotType = HOTSPOTTYPE.UNKNOWN;
		mState = SkypeWiFiState.SKSkypeWiFiStateUnknown;
		// Starts at -1 rather than 0, so a first setMinutesRemaining(0) differs from the stored
		// value and still notifies listeners.
		mMinutesRemaining = -1;
		mProviderPrice = null;
		mTosUrl = null;
		mProviderLogo = null;
		mPromoUrl = null;
		mPromoMessage = null;
		mSessionType = SessionType.Unknown;
		mLastSessionSsid = null;
		mAskToRateFlag = false;
		mSessionStartErTime = 0;
		mStaleSessionStatus=StaleSessionStatus.NONE;
		mDataListeners = new LinkedList<DataChangedListener>();
		mDataListenersLock = new Object();
	}

	/**
	 * Duplicates are allowed: adding the same listener twice makes it receive every callback
	 * twice, and one RemoveDataListener call removes only the first occurrence.
	 */
	public void AddDataListener(final DataChangedListener dataChangeListener) {
		synchronized (mDataListenersLock) {
			this.mDataListeners.add(dataChangeListener);
		}
	}

	public void RemoveDataListener(final DataChangedListener dataChangeListener) {
		synchronized (mDataListenersLock) {
			this.mDataListeners.remove(dataChangeListener);
		}
	}

	public boolean getAskToRateFlag() {
		return mAskToRateFlag;
	}

	public AccountStatus getAccountStatus() {
		return mStatus;
	}

	public StaleSessionStatus getStaleSessionStatus() {
		return mStaleSessionStatus;
	}

	public String getCredit() {
		return mCredit;
	}

	public String getCurrentSkypename() {
		return mCurrentSkypename;
	}

	public String getFullName() {
		return mFullName;
	}

	public HOTSPOTTYPE getHotspotType() {
		return mHotspotType;
	}

	public int getHotspotRating() {
		return mHotspotRating;
	}

	public String getLastSessionSsid() {
		return mLastSessionSsid;
	}

	public String getLastUsedSkypename() {
		return mLastUsedSkypename;
	}

	public int getMinutesRemaining() {
		return mMinutesRemaining;
	}

	public PartnerAccount getPartnerAccount() {
		return mPartnerAccount;
	}

	public String getPromoMessage() {
		return mPromoMessage;
	}

	public String getPromoUrl() {
		return mPromoUrl;
	}

	public byte[] getProviderLogo() {
		return mProviderLogo;
	}

	public String getProviderPrice() {
		return mProviderPrice;
	}

	public long getSessionStartTime() {
		return mSessionStartErTime;
	}

	public SessionType getSessionType() {
		return mSessionType;
	}

	public SkypeWiFiState getState() {
		return mState;
	}

	public String getTosUrl() {
		return mTosUrl;
	}

	public void setAccountStatus(final STATUS status, final LOGOUTREASON logoutReason) {
		synchronized (mDataListenersLock) {
			// A change to either part alone, for example the same status with a new logout reason,
			// still yields a new AccountStatus and a callback.
			if (status != mStatus.getStatus() || logoutReason != mStatus.getLogoutReason()) {
				mStatus = new AccountStatus(status, logoutReason);
				// Callbacks run inside the synchronized block, so another thread that calls a
				// setter or changes the listener list waits until every listener has returned.
				for (final DataChangedListener listener : mDataListeners) {
					listener.onAccountStatusChanged(mStatus);
				}
			}
		}
	}

	public void setAskToRateFlag(final boolean state) {
		synchronized (mDataListenersLock) {
			if (mAskToRateFlag != state) {
				this.mAskToRateFlag = state;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onAskToRateFlagChanged(this.mAskToRateFlag);
				}
			}
		}
	}

	public void setStaleSessionStatus(final StaleSessionStatus state) {
		synchronized (mDataListenersLock) {
			if (mStaleSessionStatus != state) {
				this.mStaleSessionStatus = state;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onStaleSessionStatusChanged(this.mStaleSessionStatus);
				}
			}
		}
	}

	public void setCredit(final String credit) {
		synchronized (mDataListenersLock) {
			// TextUtils.equals compares contents and treats two nulls as equal, so setting null
			// twice, or passing an equal string built elsewhere, sends no callback.
			if (!TextUtils.equals(mCredit, credit)) {
				mCredit = credit;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onCreditChanged(mCredit);
				}
			}
		}
	}

	public void setCurrentSkypename(final String currentSkypename) {
		synchronized (mDataListenersLock) {
			if (!TextUtils.equals(mCurrentSkypename, currentSkypename)) {
				mCurrentSkypename = currentSkypename;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onCurrentSkypenameChanged(mCurrentSkypename);
				}
			}
		}
	}

	public void setPartnerAccount(final PartnerAccountStatus status, final AUTH_RESULT mappingCode, final String skypename, final String partnerUsername) {

		synchronized (mDataListenersLock) {
			// The four values are compared with != on references, so a new PartnerAccount and a
			// callback follow whenever any argument is a different object from the stored one,
			// including a separately built string with the same text.
			if (mappingCode != mPartnerAccount.getMappingCode()
					|| skypename != mPartnerAccount.getSkypename()
					|| partnerUsername != mPartnerAccount.getPartnerUsername()
					|| status != mPartnerAccount.getStatus()) {
				// The stored object is replaced rather than updated in place, the same pattern as
				// AccountStatus.
				mPartnerAccount = new PartnerAccount(status, mappingCode, skypename, partnerUsername);
				for (final DataChangedListener listener : mDataListeners) {
					listener.onPartnerAccountChanged(mPartnerAccount);
				}
			}
		}
	}

	public void setFullName(final String fullname) {
		synchronized (mDataListenersLock) {
			if (!TextUtils.equals(mFullName, fullname)) {
				mFullName = fullname;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onFullNameChanged(mFullName);
				}
			}
		}
	}

	public void setHotspotType(final HOTSPOTTYPE hsType) {
		synchronized (mDataListenersLock) {
			if (hsType != mHotspotType) {
				mHotspotType = hsType;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onHotspotTypeChanged(mHotspotType);
				}
			}
		}
	}

	/**
	 * Plain int comparison: with the default 0, setHotspotRating(0) is silent, while
	 * setHotspotRating(4) stores 4 and calls onHotspotRatingChanged(4).
	 */
	public void setHotspotRating(final int rating) {
		synchronized (mDataListenersLock) {
			if (rating != mHotspotRating) {
				mHotspotRating = rating;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onHotspotRatingChanged(mHotspotRating);
				}
			}
		}
	}

	public void setLastSessionSsid(final String Ssid) {
		synchronized (mDataListenersLock) {
			if (!TextUtils.equals(mLastSessionSsid, Ssid)) {
				mLastSessionSsid = Ssid;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onLastSessionSsidChanged(mLastSessionSsid);
				}
			}
		}
	}

	public void setLastUsedSkypename(final String lastusedSkypename) {
		synchronized (mDataListenersLock) {
			if (!TextUtils.equals(mLastUsedSkypename, lastusedSkypename)) {
				mLastUsedSkypename = lastusedSkypename;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onLastUsedSkypenameChanged(mLastUsedSkypename);
				}
			}
		}
	}

	public void setMinutesRemaining(final int minutes) {
		synchronized (mDataListenersLock) {
			if (mMinutesRemaining != minutes) {

				mMinutesRemaining = minutes;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onMinutesRemainingChanged(mMinutesRemaining);
				}
			}
		}
	}

	public void setPromoMessage(final String message) {
		synchronized (mDataListenersLock) {
			if (!TextUtils.equals(mPromoMessage, message)) {
				mPromoMessage = message;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onPromoMessageChanged(mPromoMessage);
				}
			}
		}
	}

	public void setPromoUrl(final String url) {
		synchronized (mDataListenersLock) {
			if (!TextUtils.equals(mPromoUrl, url)) {
				mPromoUrl = url;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onPromoUrlChanged(mPromoUrl);
				}
			}
		}
	}

	public void setProviderLogo(final byte[] logo) {
		synchronized (mDataListenersLock) {
			// Passing the same array again after changing its bytes sends no callback, while a new
			// array with identical bytes does.
			if (mProviderLogo != logo) {
				mProviderLogo = logo;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onProviderLogoChanged(mProviderLogo);
				}
			}
		}
	}

	public void setProviderPrice(final String providerPrice) {
		synchronized (mDataListenersLock) {
			if (!TextUtils.equals(mProviderPrice, providerPrice)) {
				mProviderPrice = providerPrice;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onProviderPriceChanged(mProviderPrice);
				}
			}
		}
	}

	public void setSessionStartTime(final long erTime) {
		synchronized (mDataListenersLock) {
			if (erTime != mSessionStartErTime) {
				mSessionStartErTime = erTime;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onSessionStartTimeChanged(mSessionStartErTime);
				}
			}
		}
	}

	public void setSessionType(final SessionType sessionType) {
		synchronized (mDataListenersLock) {
			if (mSessionType != sessionType) {
				mSessionType = sessionType;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onSessionTypeChanged(mSessionType);
				}
			}
		}
	}

	public void setState(final SkypeWiFiState state) {
		synchronized (mDataListenersLock) {
			// Calling setState with the state already stored does nothing and notifies no one.
			if (mState != state) {
				mState = state;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onStateChanged(mState);
				}
			}
		}
	}

	public void setTosUrl(final String tosUrl) {
		synchronized (mDataListenersLock) {
			if (!TextUtils.equals(mTosUrl, tosUrl)) {
				mTosUrl = tosUrl;
				for (final DataChangedListener listener : mDataListeners) {
					listener.onTosUrlChanged(mTosUrl);
				}
			}
		}
	}

}
