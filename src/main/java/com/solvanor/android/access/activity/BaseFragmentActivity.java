/*
 * Common base of the screens that show dialog fragments.
 */
package com.solvanor.android.access.activity;

import android.support.v4.app.FragmentActivity;

public abstract class BaseFragmentActivity extends FragmentActivity {
}
