/*
 * Standalone helpers that copy a bundled asset into a directory, copy one stream into another, and
 * delete library and UI log files together with a zip log. They also parse a MAC string into
 * bytes, strip surrounding quotes from an SSID and post an auto-cancelling notification.
 * copyAssets uses copyFile for the byte transfer, and no method keeps shared state.
 */
package com.solvanor.android.access.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.solvanor.android.access.logging.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

    private static final Log log = Log.getInstance(Util.class.getSimpleName());

    public static void copyAssets(Context context, String assetName, String toDir) {

        AssetManager assetManager = context.getAssets();

        File copyToDir = new File(toDir);
        String destPath = copyToDir.getAbsolutePath() + "/" + assetName;
        // An existing file at the destination counts as done and is left untouched, so the asset
        // is copied at most once per destination path.
        if (new File(destPath).exists()) {
            log.debug(destPath + " already exists");    // $codepro.audit.disable debuggingCode
            return;
        }

        OutputStream out = null;
        InputStream in = null;
        try {
            in = assetManager.open(assetName);
            out = new FileOutputStream(destPath);
            copyFile(in, out);
        }
        catch (Exception e) {
            // Any failure, such as a missing asset or an unwritable directory, is only logged and
            // the caller receives no error; a partly written copy is removed so a later call
            // copies again.
            log.debug("Can't copy asset: " + e.getMessage());
            new File(destPath).delete();
        }
        finally {
            // Each stream is closed in its own try block with close errors ignored, so a failure
            // closing the input still lets the output be flushed and closed.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
     * caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    static public void deleteLogs(Context ctx, String libLogPath, String uiLogPath) {
        // delete old uploaded logs
        // logs written by the libary
        FileFilter lib_log_filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.startsWith("skylib_") && name.endsWith(".log");
            }
        };

        // logs written by the UI
        FileFilter ui_log_filet = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.startsWith("ui_") && name.endsWith(".log");
            }
        };

        if (null != libLogPath) {
            File libLogDir = new File(libLogPath);
            // listFiles returns null when the path is not a readable directory, so a missing log
            // directory is simply skipped. The result of each delete is not checked.
            File[] files = libLogDir.listFiles(lib_log_filter);
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }

        File externalDir = ctx.getExternalFilesDir(null);
        if (null != externalDir) {
            File zipLog = new File(externalDir, "sa_log.zip");
            zipLog.delete();
        }

        if (null != uiLogPath) {
            File uiLogDir = new File(uiLogPath);
            File[] files = uiLogDir.listFiles(ui_log_filet);
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }

    }

    public static byte[] macBytes(String mac) {
        byte[] macBytes;
        // Null, empty and the marker string give an empty array rather than six bytes, so the
        // result must be length-checked before macByteArrayToLong, which throws for any length but
        // six.
        if (mac == null || "".equals(mac) || "vitrul_wifi".equals(mac)) {
            macBytes = new byte[0];
        }
        else {
            macBytes = new byte[6];
            TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            // Dot-separated addresses are rewritten with colons so that one splitter handles both
            // forms; for example, 00.1a.2b.3c.4d.5e becomes 00:1a:2b:3c:4d:5e.
            if (-1 != mac.indexOf('.')) {
                splitter.setString(mac.replace('.', ':'));
            }
            else {
                splitter.setString(mac);
            }
            int i = 0;
            for (String s : splitter) {
                // Parts after the sixth are ignored, and with fewer than six parts the remaining
                // bytes stay zero. A non-hex part throws NumberFormatException, and the byte cast
                // keeps only the low eight bits of larger values.
                if (i < 6) {
                    macBytes[i++] = (byte) Integer.parseInt(s, 16);
                }
            }
        }
        return macBytes;
    }

    public static String stripQuotes(String ssid) {
        if (ssid == null) {
            ssid = null;
        }
        else if (ssid.length() >= 2 && ssid.charAt(0) == '\"' && ssid.charAt(ssid.length() - 1) == '\"') {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static void showNotification(Context context, String title, String text, int notificationId, int icon,
            PendingIntent target) {
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, text, when);
        // FLAG_AUTO_CANCEL dismisses the notification when it is tapped. Posting again with the
        // same notificationId replaces the earlier notification.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context.getApplicationContext(), title, text, target);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }
}
