/*
 * Stand-in for the native library's account (not the real sign-in service): a name listed in
 * accounts.txt signs in with its password there, an unknown name or a wrong password is refused
 * with its logout reason, and the account's credit is the one listed. Accounts made by a partner
 * link sign in only with OAuth. Status changes are told to the library's listeners as
 * ACCOUNT_STATUS property changes, and signing in or out takes the library online or offline.
 */
package com.solvanor;

public class Account extends ObjectInterface {
	public enum STATUS { LOGGED_OUT, LOGGED_OUT_AND_PWD_SAVED, LOGGING_IN, LOGGED_IN, LOGGING_OUT }

	public enum LOGOUTREASON {
		LOGOUT_CALLED, INVALID_SKYPENAME, NO_SUCH_IDENTITY, UNACCEPTABLE_PASSWORD, INCORRECT_PASSWORD,
		INVALID_EMAIL, REJECTED_AS_UNDERAGE, TOO_MANY_LOGIN_ATTEMPTS, ATO_BLOCKED, PASSWORD_HAS_CHANGED,
		REMOTE_LOGOUT, UNSUPPORTED_VERSION, APP_ID_FAILURE, INVALID_APP_ID, DB_DISK_FULL, DB_CANTOPEN,
		SKYPENAME_TAKEN, DB_IN_USE, SERVER_OVERLOADED, ACCESS_TOKEN_RENEWAL_FAILED, DB_FAILURE,
		DB_IO_ERROR, DB_CORRUPT, P2P_CONNECT_FAILED, SOCKS_PROXY_AUTH_FAILED, HTTPS_PROXY_AUTH_FAILED, SERVER_CONNECT_FAILED,
		PERIODIC_UIC_UPDATE_FAILED
	}

	String skypename = "";
	private STATUS status = STATUS.LOGGED_OUT;
	private LOGOUTREASON logoutReason;

	public STATUS getStatusProp() {
		return status;
	}

	public LOGOUTREASON getLogoutReasonProp() {
		return logoutReason;
	}

	public String getSkypenameProp() {
		return skypename;
	}

	public String getFullnameProp() {
		return skypename;
	}

	/** The listed credit; an account made by a partner link has none. */
	public int getSkypeoutBalanceProp() {
		return Integer.parseInt(listed(2, "0"));
	}

	public int getSkypeoutPrecisionProp() {
		return Integer.parseInt(listed(3, "2"));
	}

	public String getSkypeoutBalanceCurrencyProp() {
		return listed(4, "");
	}

	private String listed(int field, String fallback) {
		String[] account = DataFile.find("accounts.txt", skypename);
		return account == null ? fallback : account[field];
	}

	public void loginWithPassword(String password, boolean savePassword, boolean saveDataLocally) {
		setStatus(STATUS.LOGGING_IN, null);
		if (skypename.isEmpty()) {
			setStatus(STATUS.LOGGED_OUT, LOGOUTREASON.INVALID_SKYPENAME);
		} else if (SkyLib.listedPassword(skypename) == null) {
			setStatus(STATUS.LOGGED_OUT, LOGOUTREASON.NO_SUCH_IDENTITY);
		} else if (!SkyLib.listedPassword(skypename).equals(password)) {
			setStatus(STATUS.LOGGED_OUT, LOGOUTREASON.INCORRECT_PASSWORD);
		} else {
			if (savePassword)
				lib.savedPasswords.put(skypename, password);
			lib.defaultAccountName = skypename;
			setStatus(STATUS.LOGGED_IN, null);
		}
	}

	/** Signs in with the password saved at an earlier login. */
	public void login(Contact.AVAILABILITY availability) {
		loginWithPassword(lib.savedPasswords.get(skypename), true, true);
	}

	/** Signs in the account linked to the partner user that the library last authenticated. */
	public void loginWithOAuth(int partnerId, String partnerUsername, String refreshToken, boolean savePassword, boolean saveDataLocally) {
		String linked = lib.partnerUser == null ? null : lib.partnerLinks.get(lib.partnerUser);
		setStatus(STATUS.LOGGING_IN, null);
		if (linked == null || refreshToken.isEmpty()) {
			setStatus(STATUS.LOGGED_OUT, LOGOUTREASON.ACCESS_TOKEN_RENEWAL_FAILED);
		} else {
			skypename = linked;
			changed(PROPKEY.CONTACT_SKYPENAME);
			lib.defaultAccountName = skypename;
			setStatus(STATUS.LOGGED_IN, null);
		}
	}

	public void logout(boolean clearSavedPassword) {
		if (clearSavedPassword)
			lib.savedPasswords.remove(skypename);
		setStatus(STATUS.LOGGING_OUT, null);
		setStatus(STATUS.LOGGED_OUT, LOGOUTREASON.LOGOUT_CALLED);
	}

	/** The stand-in has no connection to keep up while in standby. */
	public void setStandby(boolean standby) {
	}

	private void setStatus(STATUS newStatus, LOGOUTREASON reason) {
		status = newStatus;
		logoutReason = reason;
		changed(PROPKEY.ACCOUNT_STATUS);
		if (newStatus == STATUS.LOGGED_IN || newStatus == STATUS.LOGGED_OUT)
			lib.connStatus(newStatus == STATUS.LOGGED_IN ? GI.CONNSTATUS.ONLINE : GI.CONNSTATUS.OFFLINE);
	}
}
