/*
 * Stand-in for the native library's global interface (not the real library): the platform start
 * and the connection listeners, told on the caller's thread that the library is online while an
 * account is signed in and offline once it signs out.
 */
package com.solvanor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GI {
	public enum PROXYTYPE { }
	public enum LIBSTATUS { }
	public enum FILEERROR { }
	public enum CONNSTATUS { OFFLINE, ONLINE }

	public interface Listener {
		void onProxyAuthenticationFailure(GI sender, PROXYTYPE type);
		void onNodeinfoChange(GI sender, byte[] nodeInfo);
		void onLibStatusChange(GI sender, LIBSTATUS type);
		void onFileError(GI sender, FILEERROR type);
		void onConnStatusChange(GI sender, CONNSTATUS status);
	}

	final List<Listener> giListeners = new CopyOnWriteArrayList<Listener>();

	public static void initPlatform(String logPath, boolean encryptLogs, boolean useLogs) {
	}

	public void addListener(Listener listener) {
		giListeners.add(listener);
	}

	void connStatus(CONNSTATUS status) {
		for (Listener l : giListeners)
			l.onConnStatusChange(this, status);
	}
}
