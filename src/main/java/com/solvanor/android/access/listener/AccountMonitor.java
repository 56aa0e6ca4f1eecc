/*
 * One shared instance subscribes to property changes of a single Account and relays them to
 * registered Listener callbacks. setAccount moves the subscription from the old account to the new
 * one. onPropertyChange maps the three balance keys, account status and the full-name key to
 * callbacks. A status change fires onLoggedIn or onLoggedOut before onAccountStatusChanged. A
 * logout reason from setExternalLogoutReason replaces the account's own reason when logout is
 * reported, and any status outside the logout states clears it.
 */
package com.solvanor.android.access.listener;

import com.solvanor.Account;
import com.solvanor.ObjectInterface;
import com.solvanor.PROPKEY;
import com.solvanor.android.access.logging.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountMonitor implements ObjectInterface.Listener {
	private static final AccountMonitor instance = new AccountMonitor();
	private final Log log = Log.getInstance(getClass().getSimpleName() + ":" + this);
	/**
	 * The copy-on-write list lets each loop walk a snapshot while listeners change; registration
	 * and dispatch also lock this object.
	 */
	private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private Account account;
	Account.LOGOUTREASON mExternalLogoutReason = null;

	private AccountMonitor() {
	}

	public static AccountMonitor getInstance() {
		return instance;
	}

	public Account getAccount() {
		return account;
	}

	@Override
	public void onPropertyChange(ObjectInterface sender, PROPKEY propKey) {
		if (propKey != null) {
			log.debug("Property " + propKey.toString() + " changed");

			// Any of the three balance keys triggers one argument-less onBalanceChanged, leaving
			// listeners to read the new values themselves.
			if (propKey == PROPKEY.ACCOUNT_SKYPEOUT_BALANCE
					|| propKey == PROPKEY.ACCOUNT_SKYPEOUT_BALANCE_CURRENCY
					|| propKey == PROPKEY.ACCOUNT_SKYPEOUT_PRECISION) {
				synchronized (this) {
					for (Listener listener : listeners) {
						listener.onBalanceChanged();
					}
				}
			}
			if (propKey == PROPKEY.ACCOUNT_STATUS) {
				// This local shadows the field, so status handling uses the sender rather than the
				// stored account.
				Account account = (Account) sender;
				Account.STATUS status = account.getStatusProp();
				// if the status is missing, bail out instead of crashing
				if (status == null) {
					log.debug("failed to get account status");
					return;
				}
				log.debug("Account.STATUS = " + status.toString());
				// keep mExternalLogoutReason only while logging out or logged out
				if (status == Account.STATUS.LOGGED_OUT
						|| status == Account.STATUS.LOGGED_OUT_AND_PWD_SAVED
						|| status == Account.STATUS.LOGGING_OUT) {
				} else {
					mExternalLogoutReason = null;
				}

				if (status == Account.STATUS.CONNECTING_TO_P2P) {
				}
				if (status == Account.STATUS.LOGGED_IN) {
					synchronized (this) {
						for (Listener listener : listeners) {
							listener.onLoggedIn(account);
						}
					}
				} else if (status == Account.STATUS.LOGGED_OUT
						|| status == Account.STATUS.LOGGED_OUT_AND_PWD_SAVED) {
					Account.LOGOUTREASON logoutReason = account.getLogoutReasonProp();
					log.debug("Account logged out. Reason: " + logoutReason);
					// For example, if reason X is set, the status then passes LOGGING_OUT and
					// reaches LOGGED_OUT, and listeners receive X instead of the account's own
					// logout reason.
					if (mExternalLogoutReason != null) {
						log.debug("Settings External Logout Reason: " + mExternalLogoutReason);
						logoutReason = mExternalLogoutReason;
					}

					synchronized (this) {
						for (Listener listener : listeners) {
							listener.onLoggedOut(account, logoutReason);
						}
					}
				}

				// Runs for every non-null status, after any login or logout callback above.
				synchronized (this) {
					for (Listener listener : listeners) {
						listener.onAccountStatusChanged(account, status);
					}
				}
			}

			if (propKey == PROPKEY.CONTACT_FULLNAME) {
				// Unlike the status branch, this reads from the stored account field, not from the
				// sender.
				String fullname = account.getFullnameProp();
				log.debug("Setting fullname to: " + fullname);

				synchronized (this) {
					for (Listener listener : listeners) {
						listener.onFullnameChanged(fullname);
					}
				}
			}

		} else {
			log.debug("AccountMonitor.onPropertyChange with empty key");
		}
	}

	public synchronized void addListener(Listener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public interface Listener {
		public void onLoggedIn(Account account);

		public void onLoggedOut(Account account, Account.LOGOUTREASON logoutReason);

		public void onAccountStatusChanged(Account account, Account.STATUS status);

		public void onBalanceChanged();

		public void onFullnameChanged(String fullname);
	}

	/**
	 * acc must be non-null because it is subscribed directly; the previous account is unsubscribed
	 * first so only one account feeds this monitor.
	 */
	public void setAccount(Account acc) {
		if (account != null) {
			account.removeListener(this);
		}
		account = acc;
		acc.addListener(this);
	}
	
	public void setExternalLogoutReason(Account.LOGOUTREASON reason) {
		mExternalLogoutReason = reason;
	}
}
