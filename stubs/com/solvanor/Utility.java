/*
 * Stand-in for the native library's platform set-up (not the real library): it only checks that
 * the folders the library is given exist.
 */
package com.solvanor;

import android.content.Context;

import java.io.File;

public class Utility {
	public static void initialize(Context context, String tmpPath, String dataPath) {
		if (!new File(tmpPath).isDirectory() || !new File(dataPath).isDirectory())
			throw new IllegalStateException("library folders missing");
	}
}
