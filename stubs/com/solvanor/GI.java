/*
 * Stand-in for the native library's global interface (not the real library): the connection
 * listener and the platform start. The stand-in is always online once started.
 */
package com.solvanor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GI {
	public enum PROXYTYPE { HTTPS_PROXY, SOCKS_PROXY }
	public enum LIBSTATUS { CONSTRUCTED, STARTING, RUNNING, STOPPING, STOPPED }
	public enum FILEERROR { DISK_FULL, READ_ERROR }
	public enum CONNSTATUS { OFFLINE, CONNECTING, ONLINE }

	public interface Listener {
		void onProxyAuthenticationFailure(GI sender, PROXYTYPE type);
		void onNodeinfoChange(GI sender, byte[] nodeInfo);
		void onLibStatusChange(GI sender, LIBSTATUS type);
		void onFileError(GI sender, FILEERROR type);
		void onConnStatusChange(GI sender, CONNSTATUS status);
	}

	static String logPath;
	final List<Listener> giListeners = new CopyOnWriteArrayList<Listener>();

	public static void initPlatform(String logPath, boolean encryptLogs, boolean useLogs) {
		GI.logPath = logPath;
	}

	public void addListener(Listener listener) {
		giListeners.add(listener);
	}
}
