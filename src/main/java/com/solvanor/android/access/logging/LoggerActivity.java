/*
 * Shows the files in the app's internal "log" folder as a list of names with sizes. Tapping an
 * entry opens ViewLogActivity for that file. A long press offers View, Post (the same intent plus
 * a LogPost flag) and Delete, and the options menu offers Delete all. A static list backs the
 * adapter set in onCreate. onResume clears and refills that list from disk and then refreshes the
 * adapter, so the adapter must exist before the first onResume. Deletions remove entries only for
 * files actually deleted.
 */
package com.solvanor.android.access.logging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class LoggerActivity extends Activity {
	public static final String LOG_FOLDER = "/log";
	
	/**
	 * Shared by all instances and wrapped directly by the adapter, so changes appear only after
	 * notifyDataSetChanged.
	 */
	private static final List<FileInfo> logFiles = new ArrayList<FileInfo>();
	private static ListView fileList;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fileList = new ListView(this);
        // Routes long presses on list items to this activity's onCreateContextMenu.
        fileList.setOnCreateContextMenuListener(this);
        setContentView(fileList);

        ArrayAdapter<FileInfo> filenameAdapter = 
        				new ArrayAdapter<FileInfo>(this, android.R.layout.simple_list_item_1, logFiles);
        fileList.setAdapter(filenameAdapter);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(LoggerActivity.this, ViewLogActivity.class);
				// Passes only the bare file name; the receiver must resolve it against the log
				// folder.
				intent.putExtra("com.solvanor.android.lite.LogFile", logFiles.get(position).filename);
				startActivity(intent);
			}
		});
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	File logDirectory = new File(this.getFilesDir() + LOG_FOLDER);
    	// The list is rebuilt on every resume, so files added or removed while paused are picked
    	// up.
    	logFiles.clear();
    	logDirectory.list();
    	File fileObjects[] = logDirectory.listFiles();
    	// listFiles returns null when the folder does not exist, leaving the list empty.
    	if(fileObjects != null && fileObjects.length > 0) {
    		for(File file : fileObjects) {
    			logFiles.add(new FileInfo(file.getName(), file.length()));
    		}
    	}
        ((ArrayAdapter)fileList.getAdapter()).notifyDataSetChanged();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	// The cast holds because the menu is raised by a ListView item. The position is captured
    	// for the Delete listener.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	final int position = info.position;
    	
    	Intent viewIntent = new Intent(this, ViewLogActivity.class);
    	viewIntent.putExtra("com.solvanor.android.lite.LogFile", logFiles.get(position).filename);
    	Intent postIntent = new Intent(this, ViewLogActivity.class);
    	postIntent.putExtra("com.solvanor.android.lite.LogFile", logFiles.get(position).filename);
    	postIntent.putExtra("com.solvanor.android.lite.LogPost", true);
    	
        menu.setHeaderTitle("Select action");
        
        // Selecting an item that has an intent and no click listener starts that intent.
        menu.add( "View").setIntent(viewIntent);
        menu.add( "Post").setIntent(postIntent);
        MenuItem deleteItem = menu.add( "Delete");
        deleteItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // FileInfo does not override equals, so the remove below matches this exact list
                // object.
                FileInfo f = (FileInfo)fileList.getItemAtPosition(position);
                File logFile = new File(LoggerActivity.this.getFilesDir() + LoggerActivity.LOG_FOLDER + "/" + f.filename);
            	if(logFile.delete()) {
            		Toast.makeText(LoggerActivity.this, f.filename + " was deleted successfully.", Toast.LENGTH_SHORT).show();
            		// The entry is removed only after the file is really gone; on failure it stays
            		// listed.
            		logFiles.remove(f);
            		((ArrayAdapter)fileList.getAdapter()).notifyDataSetChanged();
            	} else {
            		Toast.makeText(LoggerActivity.this, f.filename + " was NOT deleted.", Toast.LENGTH_SHORT).show();
            	}
                return true;
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

		// Menu item id 1, order 1, with the system delete icon.
		menu.add(Menu.NONE, 1, 1, "Delete all").setIcon(
				android.R.drawable.ic_menu_delete).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						// Iterate over a snapshot, since entries are removed from the list while deleting
						boolean allDeleted = true;
						Object[] logFilesSnapshot = logFiles.toArray();
						for(int i = 0; i < logFilesSnapshot.length; i++) {
							try {

								FileInfo logFile = (FileInfo) logFilesSnapshot[i];
								File f = new File(LoggerActivity.this
										.getFilesDir()
										+ LoggerActivity.LOG_FOLDER + "/" + logFile.filename);
								// A failed delete keeps the entry, marks the result partial and
								// moves on to the next file.
								if(!f.delete()) {
									allDeleted = false;
								} else {
									logFiles.remove(logFile);
								}
								
							} catch(ConcurrentModificationException e) {
								// Stops at this exception and leaves any remaining files
								// undeleted; the toast then reports a partial result.
								allDeleted = false;
								break;
							}
						}
						
						if(allDeleted) {
							Toast.makeText(LoggerActivity.this, "All log files were deleted successfully.", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoggerActivity.this, "Some log files could not be deleted.", Toast.LENGTH_SHORT).show();
							
						}
        				((ArrayAdapter)LoggerActivity.fileList.getAdapter()).notifyDataSetChanged();
						return true;
					}
				});
        return true;
    }
    
    /**
     * Holds a file's name and the size read in onResume; the size is not updated afterwards.
     */
    private static class FileInfo {
    	final String filename;
    	final long size;
    	
    	FileInfo(String filename, long size) {
    		this.filename = filename;
    		this.size = size;
    	}
    	
    	@Override
    	public String toString() {
    		return this.filename + "(" + humanReadableByteCount(this.size) +")";
    	}

        /**
         * Picks the largest 1024-based unit not above the value. For 1536, exp is 1, giving "K"
         * and 1536/1024 = 1.5, so "1.5 KB". Values below 1024 print as whole bytes, for example
         * "512 B". The decimal separator follows the default locale.
         */
        public static String humanReadableByteCount(long bytes) {
            int unit = 1024;
            if (bytes < unit) return bytes + " B";
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (""+"KMGTPE".charAt(exp-1));
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
    	
    }
}
