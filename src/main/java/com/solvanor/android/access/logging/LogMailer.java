/*
 * Packs a list of file paths into one zip, sa_log.zip, in the app's external files directory, then
 * opens a chooser for an ACTION_SEND_MULTIPLE intent with that zip attached and a fixed recipient.
 * The shorter emailLogs overloads fill in the subject "SA logs" and an empty body, then delegate
 * to the four-argument version. Errors while zipping are logged and not thrown, so the chooser is
 * launched even when the zip is incomplete or empty. Missing or unreadable files are skipped one
 * by one.
 */
package com.solvanor.android.access.logging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogMailer
{
    private static Log log = Log.getInstance(LogMailer.class.getSimpleName());
    
    /**
     * Takes ownership of dest: closing the ZipOutputStream in finally also closes dest and writes
     * the zip's central directory.
     */
    private static void zip( FileOutputStream dest, String[] _files )
    {
        ZipOutputStream out = null;
        try {
                out = new ZipOutputStream( new BufferedOutputStream( dest ) );
                // One 4096-byte buffer is reused to copy every file.
                byte data[] = new byte[ 4096 ];
                for ( int i = 0; i < _files.length; i++ ) {
                        log.debug( "Zipping " + _files[ i ] );
                        BufferedInputStream origin = null;

                        try {

                            File f = new File(_files[ i ]);
                            if ( f.exists() && f.canRead()) {

                                FileInputStream fi = new FileInputStream( _files[ i ] );
                                origin = new BufferedInputStream( fi, 4096 );
    
                                // The entry name is the text after the last '/', so "/a/b/app.log"
                                // becomes "app.log". Two inputs with the same base name give a
                                // duplicate entry, whose ZipException is caught below for that
                                // file only.
                                ZipEntry entry = new ZipEntry( _files[ i ].substring( _files[ i ].lastIndexOf( "/" ) + 1 ) );
                                out.putNextEntry( entry );
                                int count;

                                while ((count = origin.read( data, 0, 4096 )) != -1 ) {
                                        out.write( data, 0, count );
                                }
                                // Each entry is left open here; the next putNextEntry or the final
                                // close ends it.
                                origin.close();
                                
                            } else {
                                log.debug("File " + _files[i] + " doesn't exist " + f.exists() + " or is unreadable " + f.canRead());
                            }
                        } catch(IOException ioe) {
                            log.debug("Failed to add " + _files[i] + " to zip");
                            log.printStackTrace(ioe);
                            // If this close itself fails, the outer catch ends the loop and the
                            // remaining files are not zipped.
                            if (origin != null) origin.close(); 
                        }
                }
        }
        catch ( IOException e ) {
                log.printStackTrace( e );
        } finally {
            if (out != null) try { out.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
        }
    }
    
    public static void emailLogs(Context ctx, String[] files)
    {
        emailLogs(ctx, files, "SA logs");
    }

    public static void emailLogs(Context ctx, String[] files, String email_subject)
    {
        emailLogs(ctx, files, email_subject, "");
    }
    
    
    public static void emailLogs(Context ctx, String[] files, String email_subject, String email_body)
    {
        log.debug("Sending email [" + email_subject + "]: " + email_body);

        // The same file name is used on every call, so each report overwrites the previous zip.
        File zipfile = new File( ctx.getExternalFilesDir(null), "sa_log.zip" );
        String abszipfile = zipfile.getAbsolutePath();
        try {
            log.debug("Adding " + Arrays.asList(files).toString() + " to " + abszipfile);
            FileOutputStream fos = new FileOutputStream(zipfile);
            LogMailer.zip(fos, files);
            // Reads the size after zip has closed the stream, so it includes everything written.
            log.debug("Created zip file with size " + zipfile.length() + " bytes");
        } catch (Exception fe) {
            log.printStackTrace(fe);
        }

        Intent in = new Intent( Intent.ACTION_SEND_MULTIPLE );
        in.setType( "plain/text" );
        in.putExtra( Intent.EXTRA_EMAIL, new String[] { "logs@feedback.example" } );
        in.putExtra( Intent.EXTRA_SUBJECT, email_subject );
        // The body starts with the zip's size line, for example "sa_log.zip 2048 bytes" followed
        // by a newline and then the caller's text.
        in.putExtra( Intent.EXTRA_TEXT, "sa_log.zip " + zipfile.length() + " bytes" + "\n" + email_body );
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Attaches the zip as a file: URI built from its absolute path.
        uris.add(Uri.fromFile(new File(abszipfile)));
        in.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
        // The chooser lets the user pick a sending app. Nothing is sent until the user confirms in
        // that app.
        ctx.startActivity( Intent.createChooser( in, "Send SkypeWifi logs using email" ) );
        
    }    
}
