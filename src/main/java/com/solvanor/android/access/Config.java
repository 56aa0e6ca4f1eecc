/*
 * Build settings: which kind of build this is. Debug and test builds are dev builds, which keep
 * logs and install the crash handler.
 */
package com.solvanor.android.access;

public class Config {
	public enum Build { DEBUG, TEST, RELEASE }

	public static final Build BUILD_TYPE = Build.DEBUG;

	public static boolean isDevBuild() {
		return Build.RELEASE != BUILD_TYPE;
	}
}
