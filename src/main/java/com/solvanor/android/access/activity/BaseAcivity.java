/*
 * Common base of the plain (non-fragment) screens.
 */
package com.solvanor.android.access.activity;

import android.app.Activity;

public abstract class BaseAcivity extends Activity {
}
