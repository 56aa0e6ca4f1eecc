package com.solvanor.android.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.solvanor.android.access.activity.DashboardActivity;
import com.solvanor.android.access.activity.LogInActivity;
import com.solvanor.android.access.activity.SkypeAccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void welcomeContinueOpensSignIn() {
		Activity welcome = Robolectric.setupActivity(SkypeAccessActivity.class);
		welcome.findViewById(R.id.buttonContinue).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void signInMarksTheEmptyFieldThenOpensTheDashboard() {
		Host.startService();
		Activity login = Robolectric.setupActivity(LogInActivity.class);
		Host.settle();
		EditText name = (EditText) login.findViewById(R.id.skypeName);
		EditText password = (EditText) login.findViewById(R.id.password);
		login.findViewById(R.id.buttonSignin).performClick();
		assertNotNull(name.getError());
		assertNull(password.getError());
		name.setText("alice");
		login.findViewById(R.id.buttonSignin).performClick();
		assertNotNull(password.getError());
		password.setText("secret");
		login.findViewById(R.id.buttonSignin).performClick();
		Host.settle();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
	}
}
