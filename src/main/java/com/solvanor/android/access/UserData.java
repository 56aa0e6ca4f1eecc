/*
 * Keeps one user's per-network credentials, keyed by ssid, in a map and persists them as one
 * encrypted preference string. getUserData builds an instance and loads it at once; add and remove
 * change only the map until commit runs. commit turns the map into JSON of the form
 * {"provider_cred":{ssid:{"username":…,"password":…}}}, encrypts it with AES/CBC/PKCS5Padding
 * under the caller's key and a constant IV, Base64-encodes it and stores it under "user_data_"
 * plus the username. load runs these steps in reverse, and most failures are only logged.
 */
package com.solvanor.android.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.solvanor.android.access.logging.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

	private static final String KEY_PROVIDER_CRED = "provider_cred";
	private final Log log = Log.getInstance(getClass().getSimpleName());
	// key is provider ssid
	private Map<String, Credentials> mProviderCredentials = new HashMap<String, Credentials> ();

	private final Context mContext;
	private final String mUsername;
	/**
	 * Used directly as the AES key, so it must be 16, 24 or 32 bytes; any other length fails with
	 * InvalidKeyException, which load and commit only log.
	 */
	private final byte[] mKey;

	private UserData(Context context, String username, byte[] key) {
		mContext = context;
		mUsername = username;
		mKey = key;
	}

	public static UserData getUserData(Context context, String username, byte[] key)
	{
		UserData ud = new UserData(context, username, key);

		// The constructor is private, so every instance comes from here and has already tried to
		// read its stored record.
		ud.load();

		return ud;
	}

	public void removeProviderCred(String ssid) 
	{
		// Removing an ssid that is not present does nothing, and nothing is persisted until
		// commit.
		mProviderCredentials.remove(ssid);
	}

	public void  addProviderCred(String ssid, String username, String password)
	{
		Credentials creds = new Credentials(username, password);

		// A second call for the same ssid replaces the earlier credentials.
		mProviderCredentials.put(ssid, creds);
	}

	public void commit()
	{
		JSONObject obj = new JSONObject();

		try {	
			saveProviderCred(obj);
		} catch (JSONException e) {
			log.debug("unable to serialize user data");
		}

		// If saveProviderCred threw, obj may still be {}, and that is encrypted and stored; a
		// later load then fails at getJSONObject and leaves the map empty.
		String data = obj.toString();

		try {
			// Encrypting comes before Base64 because preferences hold strings, not bytes; if
			// encryption fails nothing is written and the previously stored value stays.
			byte[] bin_data = encrypt(data, mKey);
			data = base64Encode(bin_data);
			saveData(mContext, mUsername, data);

		} catch (GeneralSecurityException e) {
			log.debug("unable to save user data");
		}
	}

	private void load() 
	{

		String data = loadData(mContext, mUsername);
		// Null means this user has nothing stored yet, so the map stays empty.
		if (data != null)
		{
			// Malformed Base64 raises IllegalArgumentException from Base64.decode, which is not
			// caught here and propagates out of getUserData.
			byte[] base64_data = base64Decode(data);

			try {	

				data = decrypt(base64_data, mKey);
				if (!TextUtils.isEmpty(data)) {
					try {	
						JSONObject obj = new JSONObject(data);
						init(obj);

					} catch (JSONException e) {
						log.debug("unable to get user data");
					}
				}
			} catch (GeneralSecurityException e) {
				log.debug("unable to load user data");
			}
		}

	}

	private void init(JSONObject obj) throws JSONException 
	{
		if (obj != null)  {

			// Throws JSONException if the provider_cred key is missing, which load catches and
			// logs.
			JSONObject provider_cred = obj.getJSONObject(KEY_PROVIDER_CRED);
			initProviderCred(provider_cred);
		}
	}

	private void initProviderCred(JSONObject provider_cred)
	{
		Iterator<?> keys = provider_cred.keys();

		// Clearing first makes the map match the stored record instead of merging with earlier
		// entries.
		mProviderCredentials.clear();

		while (keys.hasNext()) {
			// Each ssid is parsed in its own try, so an entry missing username or password is
			// skipped while the rest still load.
			try {
				String ssid = (String)keys.next();
				JSONObject cred_json = provider_cred.getJSONObject(ssid);

				String username = cred_json.getString(Credentials.KEY_USERNAME);
				String password = cred_json.getString(Credentials.KEY_PASSWORD);
				Credentials cred = new Credentials(username, password);
				mProviderCredentials.put(ssid, cred);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Six of the caught types already extend GeneralSecurityException;
	 * UnsupportedEncodingException does not, so wrapping all of them lets load and commit catch
	 * one type.
	 */
	private static String decrypt(byte[] data, byte[] key) throws GeneralSecurityException 
	{	
		try { 
			String ret = CryptorAes.decode(data, key);

			return ret;
		} catch (InvalidKeyException e) {
			throw new GeneralSecurityException("unable to decode", e);
		} catch (NoSuchAlgorithmException e) {
			throw new GeneralSecurityException("unable to decode", e);
		} catch (NoSuchPaddingException e) {
			throw new GeneralSecurityException("unable to decode", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new GeneralSecurityException("unable to decode", e);
		} catch (IllegalBlockSizeException e) {
			throw new GeneralSecurityException("unable to decode", e);
		} catch (BadPaddingException e) {
			throw new GeneralSecurityException("unable to decode", e);
		} catch (UnsupportedEncodingException e) {			
			throw new GeneralSecurityException("unable to decode", e);
		} 
	}

	private static byte[] encrypt(String data, byte[] key) throws GeneralSecurityException
	{
		try { 
			byte[] ret = CryptorAes.encode(data, key);

			return ret;
		} catch (InvalidKeyException e) {
			throw new GeneralSecurityException("unable to encode", e);
		} catch (NoSuchAlgorithmException e) {
			throw new GeneralSecurityException("unable to encode", e);
		} catch (NoSuchPaddingException e) {
			throw new GeneralSecurityException("unable to encode", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new GeneralSecurityException("unable to encode", e);
		} catch (IllegalBlockSizeException e) {
			throw new GeneralSecurityException("unable to encode", e);
		} catch (BadPaddingException e) {
			throw new GeneralSecurityException("unable to encode", e);
		} catch (UnsupportedEncodingException e) {			
			throw new GeneralSecurityException("unable to encode", e);
		} 
	}

	private static String loadData(Context context, String username) {
		String sp_key  = SkypeApplication.getUserDataSharedPrefKey(username);
		SharedPreferences appPrefs = context.getSharedPreferences(SkypeApplication.PREFS_NAME, 
				Context.MODE_PRIVATE);

		return appPrefs.getString(sp_key, null);
	}

	private static void saveData(Context context, String username, String data) 
	{
		String sp_key  = SkypeApplication.getUserDataSharedPrefKey(username);
		SharedPreferences sp = context.getSharedPreferences(SkypeApplication.PREFS_NAME, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.putString(sp_key, data);
		sped.commit();
	}

	private static byte[] base64Decode (String source) 
	{
		return Base64.decode(source, Base64.DEFAULT);
	}

	private static String base64Encode (byte[] data) 
	{
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	/**
	 * Builds the provider_cred object from the map; a failing entry is logged and left out, and
	 * the other entries are still written.
	 */
	private void saveProviderCred(JSONObject obj) throws JSONException 
	{
		JSONObject provider_cred = new JSONObject();

		Iterator<?> it = mProviderCredentials.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String,Credentials> credential = (Map.Entry<String,Credentials>)it.next();

			try {
				JSONObject cred_json = new JSONObject();
				cred_json.put(Credentials.KEY_USERNAME, credential.getValue().username);
				cred_json.put(Credentials.KEY_PASSWORD, credential.getValue().password);

				String ssid = credential.getKey();
				provider_cred.put(ssid, cred_json);
			} catch (JSONException e) {
				log.debug("unable to add cred data");

			}
		}
		obj.put(KEY_PROVIDER_CRED, provider_cred);
	}

	public String getProviderUsername(String ssid) 
	{
		Credentials cred = mProviderCredentials.get(ssid);

		// An unknown ssid yields an empty string, so callers cannot tell it apart from stored
		// empty credentials.
		String ret = "";
		if (cred != null) {
			ret = cred.username;
		}

		return ret;

	}

	public String getProviderPassword(String ssid) 
	{
		Credentials cred = mProviderCredentials.get(ssid);

		String ret = "";
		if (cred != null) {
			ret = cred.password;
		}

		return ret;
	}

	/**
	 * Both directions use the same transformation and constant IV, so decode succeeds only with
	 * the key that encode used.
	 */
	private static class CryptorAes {
		private static final byte[] IV = {(byte)0xa4, (byte)0xf2, (byte)0x52, (byte)0x62, (byte)0x67, (byte)0xf, (byte)0x2f, (byte)0xcd, (byte)0xc1, (byte)0xf3, (byte)0x37,
				(byte)0x9b, (byte)0xf1, (byte)0x5, (byte)0x4d, (byte)0xe6};

		private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
		private static final String ALGORITHM_NAME = "AES";
		private static final String UTF8 ="UTF-8";

		public static byte[] encode(String data, byte[] key) 
				throws NoSuchAlgorithmException, 
				NoSuchPaddingException, 
				InvalidKeyException, 
				InvalidAlgorithmParameterException, 
				IllegalBlockSizeException, 
				BadPaddingException, 
				UnsupportedEncodingException 
		{
			SecretKey secret_key = new SecretKeySpec(key, ALGORITHM_NAME);
			Cipher encoder = Cipher.getInstance(CIPHER_TRANSFORMATION);

			encoder.init(Cipher.ENCRYPT_MODE, secret_key, new IvParameterSpec(IV));

			// PKCS5 padding rounds up to 16-byte blocks: 20 bytes of UTF-8 JSON give 32 bytes of
			// ciphertext, and exactly 16 bytes also give 32, since a full pad block is added.
			byte[] ret = encoder.doFinal(data.getBytes(UTF8));

			return ret;
		} 

		public static String decode(byte[] data, byte[] key) 
				throws NoSuchAlgorithmException, 
				NoSuchPaddingException, 
				InvalidKeyException, 
				InvalidAlgorithmParameterException, 
				IllegalBlockSizeException, 
				BadPaddingException, 
				UnsupportedEncodingException 	
		{
			SecretKey secret_key = new SecretKeySpec(key, ALGORITHM_NAME);
			Cipher decoder = Cipher.getInstance(CIPHER_TRANSFORMATION);

			decoder.init(Cipher.DECRYPT_MODE, secret_key, new IvParameterSpec(IV));

			// A wrong key usually makes doFinal fail with BadPaddingException.
			byte[] decrypt_data = decoder.doFinal(data);

			String ret = new String(decrypt_data, UTF8 );

			return ret;	
		}

	}

	/**
	 * Immutable pair; KEY_USERNAME and KEY_PASSWORD are the JSON field names that both
	 * saveProviderCred and initProviderCred use.
	 */
	private static class Credentials
	{
		public static final String KEY_USERNAME = "username";
		public static final String KEY_PASSWORD = "password";

		final String username;
		final String password;

		Credentials(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}

}
