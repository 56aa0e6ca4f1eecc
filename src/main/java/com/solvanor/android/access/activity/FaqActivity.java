/*
 * Hosts one FaqFragment in the shared single-fragment layout and, on Honeycomb or later, turns on
 * the action bar's up arrow.
 */
package com.solvanor.android.access.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.solvanor.android.access.R;
import com.solvanor.android.access.fragment.FaqFragment;

/**
 * Activity to display list of Frequently Asked Questions.
 */
public class FaqActivity extends FragmentActivity {
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment);
        
        // The replace runs on every creation, including after rotation, so a new FaqFragment
        // always takes the container's place over any fragment the manager restored.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, new FaqFragment());
        ft.commit();
        
        // getActionBar exists only from API 11, which is why this version guard and the NewApi
        // suppression are needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
