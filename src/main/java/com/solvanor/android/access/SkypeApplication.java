/*
 * Application subclass whose onCreate creates the logger, logs the package version, and in dev
 * builds installs an uncaught-exception handler and logs device details, then deletes legacy
 * credential entries from the preferences file. The logger is created first because the crash
 * handler writes through it. The PREFS_NAME file also holds per-user records
 * keyed by getUserDataSharedPrefKey.
 */
package com.solvanor.android.access;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.solvanor.android.access.logging.Log;
import com.solvanor.android.access.logging.LogImpl;
import com.solvanor.android.access.logging.LoggerActivity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SkypeApplication extends Application 
{
	public static final String LOGS_UI_DIR = "/data/com.solvanor.android.access/files/log/";
	public static final String LOGS_UI_FILE_PREFIX = "ui_";
	public static final String LOGS_LIB_FILE_PREFIX = "skylib_";
	public static final String LOGS_FILE_EXTENSION = ".log";
	public static final String LOGS_PACKED_FILE = "sa_log.zip";
	public static final String PREFS_NAME = "SkypeAccessPrefs";
    
	/**
	 * Set in onCreate; the crash handler assumes onCreate has already run.
	 */
	private Log log;

	private static final String PREFS_OLD_FULLNAME = "FullName";
	private static final String PREFS_OLD_PASSWORD = "Password";
	private static final String PREFS_OLD_PW_LAST = "LastPW";
	private static final String PREFS_OLD_SKYPE_NAME = "SkypeName";

	private static final String PREFS_USER_DATA_PREFIX = "user_data_";

    @Override
    public void onCreate()
    {
        super.onCreate();
        LogImpl.logDirPath = getFilesDir() + LoggerActivity.LOG_FOLDER;
        log = Log.getInstance( this.getClass().getSimpleName() );
        
        log.debug( getAppVersionInfo() );
		
        registerCrashHandler();
        
        logDeviceInformation();
        
        removeOldCredentialsStorage();
    }
    
    @SuppressLint("SdCardPath")
	private void registerCrashHandler() 
    {
    	// Outside dev builds neither the stored throttle time nor the handler is touched.
    	if (!Config.isDevBuild())
    		return;
		
    	// do this maximum once per minute.
		final SharedPreferences debugPreferences = getSharedPreferences("debug", Context.MODE_PRIVATE);
		long last = debugPreferences.getLong("LastCrash", 0L);
		// Written on every call that reaches here, not only after crashes, so it records the
		// previous start that got this far.
		debugPreferences.edit().putLong("LastCrash", System.currentTimeMillis()).commit();

		// Example: previous start at t=0 ms and this one at t=45000 gives 45000 <= 60000, so no
		// handler is installed; at t=61000 it is. A first start reads 0 and installs.
		if (System.currentTimeMillis() - last <= 60000)
			return;

		// Captured so the new handler can pass each exception on to the earlier one.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Setup handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				// equals matches OutOfMemoryError exactly, so subclasses get no heap dump; a
				// failed dump is printed and logging goes on.
				if (ex.getClass().equals(OutOfMemoryError.class))
				{
					try {
			            Debug.dumpHprofData("/sdcard/skype-dump.hprof");
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
				}
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					log.debug("Uncaught exception: " +  sw.toString());
					log.debug("Full StackTrace: ");
					log.DumpFullStackTrace(ex);
					// Delegating last lets the log calls finish first; if anything in this try
					// throws, the catch below prints it and the earlier handler is not called.
					if (previousHandler != null)
						previousHandler.uncaughtException(thread, ex);

				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
    
    private void logDeviceInformation()
    {
		if (!Config.isDevBuild())
    		return;
    	
    	log.debug("=================== DEVICE INFORMATION ======================");
    	log.debug("Device manufacturer: " + Build.MANUFACTURER);
    	log.debug("Device name: " + Build.DEVICE);
    	log.debug("Device product name: " + Build.PRODUCT);
    	log.debug("Device model: " + Build.MODEL);
    	log.debug("Device brand: " + Build.BRAND);
    	log.debug("Device OS version: " + Build.VERSION.RELEASE);
    	log.debug("Device SDK version: " + Build.VERSION.SDK_INT);
    	
    	WindowManager wmanager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    	Display display = wmanager.getDefaultDisplay();
    	log.debug("Device screen width: " + display.getWidth());
    	log.debug("Device screen height: " + display.getHeight());
    	
    	DisplayMetrics outMetrics = new DisplayMetrics ();
    	display.getMetrics(outMetrics);
    	log.debug("Device screen density: " + outMetrics.density);
    	
    	log.debug("================== DEVICE INFORMATION END ===================");
    }
    
    private String getAppVersionInfo()
    {
    	return getAppVersion(getApplicationContext());
    }
    
    /**
     * Returns "package: versionName (versionCode)", for example "a.b: 2.1 (21)"; if the package
     * manager cannot find the package it logs and returns an empty string.
     */
    public static String getAppVersion(Context ctx)
    { 
    	try {
    		PackageInfo pckInfo = ctx.getPackageManager().getPackageInfo(ctx.getApplicationInfo().packageName, 0);
    		
    		if (pckInfo != null) 
    		{
    			return ctx.getApplicationInfo().packageName + ": " + pckInfo.versionName +  " ("  + pckInfo.versionCode + ")";
    		}
    	} catch (PackageManager.NameNotFoundException e) {
    		Log.getInstance(SkypeApplication.class.getSimpleName()).debug("unable to get version");
    	}
    	return "";
    }

	/**
	 * Clears the four legacy keys from the same file UserData uses; commit writes synchronously.
	 */
	private void removeOldCredentialsStorage()
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor peditor = prefs.edit();

		peditor.remove(PREFS_OLD_FULLNAME);
		peditor.remove(PREFS_OLD_PASSWORD);
		peditor.remove(PREFS_OLD_PW_LAST);

		peditor.remove(PREFS_OLD_SKYPE_NAME);
		peditor.commit();
    }

	/**
	 * The UI log and the library log of the run that started at startTime (yyyyMMdd-HHmm).
	 */
	public static String[] getLogs(String startTime, Context ctx)
	{
		return new String[] { ctx.getFilesDir() + LoggerActivity.LOG_FOLDER + "/" + LOGS_UI_FILE_PREFIX + startTime + LOGS_FILE_EXTENSION,
				ctx.getExternalFilesDir(null) + "/" + LOGS_LIB_FILE_PREFIX + startTime + LOGS_FILE_EXTENSION };
	}

	/**
	 * For "u1" this gives "user_data_u1", the key under which UserData reads and writes that
	 * user's encoded record.
	 */
	public static String getUserDataSharedPrefKey(String userName)
	{
        return PREFS_USER_DATA_PREFIX + userName;
    }
}
