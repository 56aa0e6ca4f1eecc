/*
 * Stand-in for the native sign-in/hotspot library (not the real library, which no registry
 * serves): it keeps saved passwords, partner (MSA) links, ratings and settings in memory, reads
 * accounts and hotspots from the stand-ins' data files and content items from the installed
 * bundle, and tells its listeners of a change on the caller's thread; partner answers and a
 * session's auto-end come later on the main thread.
 */
package com.solvanor;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SkyLib extends GI {
	public enum AUTH_RESULT {
		AUTH_OK, AUTH_ANOTHER_MAPPING_EXISTS, AUTH_PARTNER_INTERNAL_ERROR, AUTH_PARTNER_TIMEOUT,
		AUTH_INTERNAL_ERROR, AUTH_INVALID_SKYPE_AUTHENTICATION, AUTH_MISSING_PARAMETER,
		AUTH_INVALID_PARAMETER, AUTH_INVALID_OAUTH_AUTHENTICATION, AUTH_USER_IS_UNDERAGE
	}

	public enum OBJECTTYPE { ACCOUNT, ACCESSSESSION }

	public enum ACCESSEVENTTYPE { SA_OBJECT_INVALIDATED, SA_SESSION_AUTO_END, SA_SESSION_LOST, SA_SESSION_RECOVERABLE }

	public enum PARTNER_ID {
		PARTNER_MICROSOFT(999);

		private final int value;

		PARTNER_ID(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}
	}

	public interface Listener {
		void onObjectPropertyChange(SkyLib sender, int objectID, PROPKEY propKey);
		void onAccessConnected(SkyLib sender);
		void onAccessDisconnected(SkyLib sender);
		void onAccessDetecting(SkyLib sender, AccessSession.HOTSPOTTYPE hotspotType);
		void onAccessDetectFailure(SkyLib sender);
		void onAccessConnectionFailure(SkyLib sender, AccessSession.FAILUREREASON reason);
		void onAccessEvent(SkyLib sender, ACCESSEVENTTYPE event, int data);
		void onPartnerLinkInfoResult(SkyLib sender, AUTH_RESULT code, String skypename, String uid, String accessToken, String partnerUsername);
		void onAccountPartnerLinkResult(SkyLib sender, AUTH_RESULT code, String body);
	}

	public static class ContentItemGet_Result {
		public boolean m_return;
		public int m_resultItem;
	}

	public static class ContentItemGetBody_Result {
		public boolean m_return;
		public byte[] m_body;
	}

	/** The library's settings, by key. */
	public static class Setup {
		private final Map<String, Integer> ints = new HashMap<String, Integer>();

		public void setInt(String key, int value) {
			ints.put(key, value);
		}

		int getInt(String key, int fallback) {
			Integer value = ints.get(key);
			return value == null ? fallback : value;
		}
	}

	static final String SESSION_LEN_KEY = "*Lib/Access/SessionLen";

	final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	final Map<String, String> savedPasswords = new HashMap<String, String>();
	/** Account name linked to each partner user (the user an access token stands for). */
	final Map<String, String> partnerLinks = new HashMap<String, String>();
	final Map<String, Integer> ratings = new HashMap<String, Integer>();
	private final Map<Integer, ObjectInterface> objects = new LinkedHashMap<Integer, ObjectInterface>();
	private final Setup setup = new Setup();
	private List<String[]> content = new ArrayList<String[]>();
	String defaultAccountName = "";
	String partnerUser;
	/** Answers from the partner service come later, on the main thread, as from the network. */
	private final Handler partnerReplies = new Handler(Looper.getMainLooper());

	public SkyLib(String version, String dataPath, boolean a, boolean b) {
	}

	public void start(boolean wait) {
	}

	/** Reads the content bundle: one item a line, content path | type | meta | address | body. */
	public void setInstallContentBundleName(String path) {
		try {
			content = DataFile.read(new FileInputStream(path), 5);
		} catch (FileNotFoundException e) {
			content = new ArrayList<String[]>();
		}
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public boolean createAccessSession(AccessSession session) {
		register(session);
		return true;
	}

	/** Binds the account object to the named account; an empty name is resolved at OAuth login. */
	public boolean getAccount(String skypename, Account account) {
		register(account);
		account.skypename = skypename;
		return !skypename.isEmpty();
	}

	public String getDefaultAccountName() {
		return defaultAccountName;
	}

	public OBJECTTYPE getObjectType(int objectId) {
		ObjectInterface object = objects.get(objectId);
		if (object == null)
			return null;
		return object instanceof Account ? OBJECTTYPE.ACCOUNT : OBJECTTYPE.ACCESSSESSION;
	}

	/** Items are numbered from 1 in the bundle's order; 0 is none. */
	public ContentItemGet_Result contentItemGet(String uri, boolean fromBundle) {
		ContentItemGet_Result result = new ContentItemGet_Result();
		for (int i = 0; i < content.size(); i++) {
			if (content.get(i)[0].equals(uri)) {
				result.m_return = true;
				result.m_resultItem = i + 1;
			}
		}
		return result;
	}

	/** An image's body is kept in base64, any other as text. */
	public ContentItemGetBody_Result contentItemGetBody(int id) {
		ContentItemGetBody_Result result = new ContentItemGetBody_Result();
		String[] item = item(id);
		if (item != null) {
			result.m_return = true;
			result.m_body = item[1].startsWith("image/") ? Base64.getDecoder().decode(item[4]) : item[4].getBytes(StandardCharsets.UTF_8);
		}
		return result;
	}

	public String contentItemGetUri(int id) {
		return item(id) == null ? null : item(id)[3];
	}

	public String contentItemGetMeta(int id) {
		return item(id) == null ? null : item(id)[2];
	}

	public String contentItemGetType(int id) {
		return item(id) == null ? null : item(id)[1];
	}

	private String[] item(int id) {
		return id > 0 && id <= content.size() ? content.get(id - 1) : null;
	}

	public boolean reportStatsEvent(int statsType, byte[] attributes, String samplingValue) {
		return attributes != null;
	}

	public Setup getSetup() {
		return setup;
	}

	/** An access token stands for its partner user; the answer names the account linked to it. */
	public boolean getSkypeLinkInfo(int partnerId, String accessToken) {
		if (accessToken == null || accessToken.isEmpty())
			return false;
		partnerUser = accessToken;
		final String linked = partnerLinks.get(accessToken);
		final String token = accessToken;
		partnerReplies.post(new Runnable() {
			public void run() {
				for (Listener l : listeners)
					l.onPartnerLinkInfoResult(SkyLib.this, AUTH_RESULT.AUTH_OK, linked == null ? "" : linked, token, token, token);
			}
		});
		return true;
	}

	/**
	 * Links the partner user to the named account, or to a new account named after the partner
	 * user when no name is given. A name is refused unless accounts.txt lists it with the password.
	 */
	public boolean linkAccountWithPartner(int partnerId, String accessToken, String skypename, String password, String extra, boolean allowOffers, boolean b) {
		final AUTH_RESULT result;
		if (partnerLinks.containsKey(accessToken)) {
			result = AUTH_RESULT.AUTH_ANOTHER_MAPPING_EXISTS;
		} else if (!skypename.isEmpty() && !password.equals(listedPassword(skypename))) {
			result = AUTH_RESULT.AUTH_INVALID_SKYPE_AUTHENTICATION;
		} else {
			partnerLinks.put(accessToken, skypename.isEmpty() ? "live:" + accessToken : skypename);
			result = AUTH_RESULT.AUTH_OK;
		}
		partnerReplies.post(new Runnable() {
			public void run() {
				for (Listener l : listeners)
					l.onAccountPartnerLinkResult(SkyLib.this, result, "");
			}
		});
		return true;
	}

	static String listedPassword(String name) {
		String[] account = DataFile.find("accounts.txt", name);
		return account == null ? null : account[1];
	}

	/** The account signed in last. */
	Account loggedInAccount() {
		Account last = null;
		for (ObjectInterface object : objects.values())
			if (object instanceof Account && ((Account) object).getStatusProp() == Account.STATUS.LOGGED_IN)
				last = (Account) object;
		return last;
	}

	void propertyChanged(int objectId, PROPKEY key) {
		for (Listener l : listeners)
			l.onObjectPropertyChange(this, objectId, key);
	}

	private void register(ObjectInterface object) {
		object.lib = this;
		object.objectId = objects.size() + 1;
		objects.put(object.objectId, object);
	}
}
