/*
 * Starts the app here, on Robolectric's Android host (a stand-in for the phone, not a test):
 * SkypeApplication and the launcher activity SkypeAccessActivity come up as on a device, and the
 * texts and buttons of the screen are printed. Run with: mvn -q test-compile exec:java
 */
package com.solvanor.android.access;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solvanor.android.access.activity.SkypeAccessActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The host runs the app inside Robolectric's Android sandbox. */
	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void start() {
			View screen = Robolectric.setupActivity(SkypeAccessActivity.class).getWindow().getDecorView();
			print(screen);
		}
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			CharSequence text = ((TextView) view).getText();
			System.out.println(view instanceof Button ? "[ " + text + " ]" : text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
