/*
 * The Log subclass getInstance gives out: debugImpl stamps each message with the time and appends
 * it to a ui_ file in logDirPath, opened on the first message; while logDirPath is null messages
 * are discarded. The posting, sizing and stream methods have empty bodies or return 0 or null.
 */
package com.solvanor.android.access.logging;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import javax.net.ssl.HttpsURLConnection;

public final class LogImpl extends Log{

	//---------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------
	public static final byte LEVEL_DEBUG = 1;
	public static final byte LEVEL_VERBOSE = 2;
	public static final int LEVEL_NONE = 0;
	public static final String LOG_POST_URL = null; 
	public static File file;
	public static String logDirPath;
	private static String fileDirPath;
        
    //---------------------------------------------------------------------
	// Statics
	//---------------------------------------------------------------------
	private static final SimpleDateFormat dateFormat;
		
	static {
		// One shared formatter for the pattern year, month, day, a dash, then hour and minute with
		// no separators. SimpleDateFormat is not thread safe, so concurrent callers would need to
		// synchronize on it.
		dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
	}
	
	private static FileOutputStream os = null;	
	private static Log log = Log.getInstance(LogImpl.class.getSimpleName());
	

    //---------------------------------------------------------------------
	// Member variables
	//---------------------------------------------------------------------
	private final StringBuffer logOutputBuffer = new StringBuffer();


	@Override
	protected void debugImpl(Object message) {
		commit(dateFormat.format(new java.util.Date()) + " " + message + "\n");
	}

    private void commit(Object message){
		if (logDirPath == null)
			return;
		synchronized (LogImpl.class) {
			try {
				if (os == null) {
					new File(logDirPath).mkdirs();
					file = new File(logDirPath, "ui_" + dateFormat.format(new java.util.Date()) + ".log");
					os = new FileOutputStream(file, true);
				}
				os.write(message.toString().getBytes("UTF-8"));
				os.flush();
			} catch (IOException e) {
				os = null;
			}
		}
	}

    /**
     * Always reports 0 regardless of what was logged.
     */
    public long getCurrentLogSize()
    {
        return 0;
    }
    
	public void postLog(LogProgressBarListener progressListener) {}
	
	public void postCurrentLog(LogProgressBarListener progressListener) {}
	
	public static void postLog(String logFilename, boolean deleteAfterPost, LogProgressBarListener progressListener) {}

	private static void postFile(File file, boolean deleteAfterPost, LogProgressBarListener progressListener) {}

	private static InputStream getSplitStream(String name){
		return null;
	}
	private static InputStream getLogcatInputstream() throws IOException {return null;}
	/**
	 * Joins manufacturer, model, the product in parentheses, and the OS release, separated by
	 * single spaces.
	 */
	private String getDeviceInfo()  {
        StringBuffer info = new StringBuffer();
        info.append(Build.MANUFACTURER + " ");
        info.append(Build.MODEL + " " );
        info.append("(" + Build.PRODUCT + ") ");
        info.append(Build.VERSION.RELEASE);
        return info.toString();		
	}	
	   /**
		 * 
		 * @param urlString
		 * @return an HttpsURLConnection for https urls, otherwise an HttpURLConnection
		 * @throws IOException
		 */
		private HttpURLConnection getConnectionFromUrlString(String urlString) throws IOException
		{
			URL url = new URL(urlString);
			HttpURLConnection httpConnection;
			// The protocol is lowercased first, so "HTTPS" and "https" both take the HTTPS branch.
			// In both branches openConnection only creates the connection object and does not
			// connect.
			if (url.getProtocol().toLowerCase().equals("https")) {
				httpConnection = (HttpsURLConnection) url.openConnection();
			} else {
				httpConnection = (HttpURLConnection) url.openConnection();					
			}
			
			return httpConnection;
		}
}
