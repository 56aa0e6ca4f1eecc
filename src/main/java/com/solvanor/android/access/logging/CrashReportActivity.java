/*
 * Takes crash text, a start marker and an optional toast message from the launching intent, starts
 * a background task that gathers log file paths and hands them to LogMailer to build a
 * crash-report email, then finishes at once. The task is returned from
 * onRetainNonConfigurationInstance and picked up again in onCreate, so a recreated instance reuses
 * a pending or running task instead of starting a second one. Of the listener callbacks, only
 * onLogPostComplete does anything: it shows a result toast on the UI thread.
 */
package com.solvanor.android.access.logging;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.solvanor.android.access.SkypeApplication;

public class CrashReportActivity extends Activity implements LogProgressBarListener {

    private Log log          = Log.getInstance(this.getClass().getSimpleName());
    private ReportTask task;

    /**
     * Intent extra keys that the launcher must use. EXTRA_DATE is read as the start value passed
     * to SkypeApplication.getLogs.
     */
    public static final String EXTRA_TEXT          = "com.solvanor.android.lite.activity.logging.EXTRA_TEXT";
    public static final String EXTRA_TOAST_MESSAGE = "com.solvanor.android.lite.activity.logging.EXTRA_TOAST_MESSAGE";
    public static final String EXTRA_DATE          = "com.solvanor.android.lite.activity.logging.EXTRA_STARTTIME";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        log.debug("onCreate()");
        super.onCreate(savedInstanceState);
        
        // A present but null or empty message shows no toast.
        if (getIntent().getExtras().containsKey(EXTRA_TOAST_MESSAGE)){
            final String msg = getIntent().getExtras().getString(EXTRA_TOAST_MESSAGE);
            if (msg != null && msg.length() > 0) {
                toast(msg);
            }
        }
        
        final String app_start = getIntent().getExtras().getString(EXTRA_DATE);
        final String body = getIntent().getExtras().getString(EXTRA_TEXT);
        
        // Re-attach if the task is already running/completed
        Object lastObj = getLastNonConfigurationInstance();
        // Non-null only when a previous instance returned its task during a configuration change.
        if (lastObj instanceof ReportTask) {
            task = (ReportTask) lastObj;
        }
        
        // If there's no task already running/completed, then start one
        if (task == null || task.isCancelled() || task.getStatus().equals(AsyncTask.Status.FINISHED)) {
            task = new ReportTask(app_start, body);
            // The null varargs are never read; the task works only from its constructor fields.
            task.execute((Void[])null);
        }
        
        // The activity has no layout and closes right after starting the task. The task keeps its
        // reference to this instance and uses it as the Context for the mail chooser.
        finish();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        log.debug("onRetainNonConfigurationInstance()");
        // Hands the current task, or null, to the next instance's getLastNonConfigurationInstance
        // call.
        return task;
    }
    
    private void toast(String msg)
    {
        // Uses the application context, so the toast does not depend on this activity, which
        // finishes immediately.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    private class ReportTask extends AsyncTask<Void, Void, Void> {
        String start_time;
        String body;
        
        ReportTask(String start_time, String body) {
            this.start_time = start_time;
            this.body = body;
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            try {

                // Appends a prompt to the crash text. For example, body "NPE" becomes
                // "NPE\n\nPlease describe what caused the crash:\n\n".
                String msg = body+"\n\nPlease describe what caused the crash:\n\n";
                LogMailer.emailLogs(CrashReportActivity.this, SkypeApplication.getLogs(start_time, getApplicationContext()), "SA crash logs for " + SkypeApplication.getAppVersion(getApplicationContext()), msg);

            } catch (Exception e) {
                log.debug("Error posting logs: " + e);
                // The task runs on a worker thread, so the toast is posted to the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        toast("Posting logs failed! Please post them manually.");
                    }
                });
            }

            CrashReportActivity.this.log.debug("Uploading crash log complete");
            return null;
        }
    }

    @Override
    public void setMaxProgress(int maxValue)
    {
    }

    @Override
    public void setCurrentProgress(int value)
    {
    }

    @Override
    public void onLogPostComplete(final boolean success)
    {
        // The callback may arrive on any thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                
                if (!success) {
                    toast("Posting of logs failed. Please upload them to the server manually!");
                } else {
                    toast("Crash reported");
                }
            }
        });
    }
}
