/*
 * Robolectric tests that drive the app's screens as a user would, through clicks, text entry, menu
 * items and activity results, and check which activity starts next or what the views show. Tests
 * that need the background service start it with Host.startService, which registers its binder for
 * bindService. They then call Host.settle after each step, so the library thread and the main
 * looper finish before anything is asserted. The sign-in flows first sign out through the
 * service's interface, so they begin with no account. The supported-networks tests walk the
 * country list, a country's airports and providers, and back.
 */
package com.solvanor.android.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanor.android.access.activity.DashboardActivity;
import com.solvanor.android.access.activity.FaqActivity;
import com.solvanor.android.access.activity.MsaCredentialsActivity;
import com.solvanor.android.access.activity.MsaMergeActivity;
import com.solvanor.android.access.activity.SettingsActivity;
import com.solvanor.android.access.activity.SkypeTouActivity;
import com.solvanor.android.access.activity.SupportedNetworksActivity;
import com.solvanor.android.access.activity.LogInActivity;
import com.solvanor.android.access.receiver.AlConnectionReceiver;
import com.solvanor.android.access.activity.SkypeAccessActivity;
import com.solvanor.android.access.adapter.AlphabetIndexerAdapter.Indexable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void welcomeContinueOpensSignIn() {
		Activity welcome = Robolectric.setupActivity(SkypeAccessActivity.class);
		// Continue on the welcome screen starts the sign-in screen, which is read back from the
		// shadow activity.
		welcome.findViewById(R.id.buttonContinue).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void signInMarksTheEmptyFieldThenOpensTheDashboard() {
		// Sign out through the service's interface first, so the sign-in runs from a signed-out
		// state.
		Host.sw(Host.startService()).logout();
		Host.settle();
		Activity login = Robolectric.setupActivity(LogInActivity.class);
		Host.settle();
		EditText name = (EditText) login.findViewById(R.id.skypeName);
		EditText password = (EditText) login.findViewById(R.id.password);
		// With both fields empty, only the name gets an error, so the check stops at the first
		// empty field.
		name.setText("");
		login.findViewById(R.id.buttonSignin).performClick();
		assertNotNull(name.getError());
		assertNull(password.getError());
		name.setText("alice");
		login.findViewById(R.id.buttonSignin).performClick();
		// Once a name is entered, the empty password is the field that is marked.
		assertNotNull(password.getError());
		password.setText("secret");
		login.findViewById(R.id.buttonSignin).performClick();
		// Settling lets the sign-in complete through the service before the started dashboard is
		// read.
		Host.settle();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void faqShowsTheQuestions() {
		Activity faq = Robolectric.setupActivity(FaqActivity.class);
		TextView text = (TextView) faq.findViewById(android.R.id.text1);
		assertTrue(text.getText().length() > 0);
	}

	@Test
	public void faqUpGoesBackToTheDashboard() {
		Activity faq = Robolectric.setupActivity(FaqActivity.class);
		assertTrue(shadowOf(faq).clickMenuItem(android.R.id.home)); // the platform navigates up
		// The dashboard is the declared parent, so navigating up resolves to it.
		assertEquals(DashboardActivity.class.getName(), faq.getParentActivityIntent().getComponent().getClassName());
	}

	@Test
	public void settingsHomeGoesBackToTheDashboard() {
		// The settings screen is created with the service running and settled before its
		// preferences are read.
		Host.startService();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Host.settle();
		assertNotNull(settings.findPreference(settings.getString(R.string.preference_key_session_len)));
		// On the settings screen, the home item starts the dashboard explicitly, so it shows up as
		// a started activity.
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(DashboardActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsSessionLengthThatIsNoNumberFallsBackToThirty() {
		Host.startService();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Host.settle();
		String key = settings.getString(R.string.preference_key_session_len);
		// Writing a non-number such as "abc" is replaced by the stored default, so reading the key
		// back gives "30".
		settings.getPreferenceScreen().getSharedPreferences().edit().putString(key, "abc").commit();
		assertEquals("30", settings.getPreferenceScreen().getSharedPreferences().getString(key, null));
	}

	@Test
	public void autoLaunchOpensTheDashboardOnWifiUntilTurnedOffInSettings() {
		Application app = RuntimeEnvironment.getApplication();
		DashboardTest.joinWifi("CafeNet", 0x0101A8C0);
		// The connectivity broadcast reaches AlConnectionReceiver, which starts the dashboard
		// while auto-launch is on.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle();
		assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Host.startService();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Host.settle();
		((CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_key_autolaunch))).setChecked(false);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AlConnectionReceiver.class)));
	}

	@Test
	public void termsAgreeReturnsTheOffersChoice() {
		Activity tou = Robolectric.setupActivity(SkypeTouActivity.class);
		((CheckBox) tou.findViewById(R.id.tou_marketing_option)).setChecked(true);
		// Agreeing returns RESULT_OK with the marketing checkbox's state in
		// EXTRA_MARKETING_OPTIONS.
		tou.findViewById(R.id.tou_agree_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(tou).getResultCode());
		assertTrue(shadowOf(tou).getResultIntent().getBooleanExtra(SkypeTouActivity.EXTRA_MARKETING_OPTIONS, false));
	}

	@Test
	public void supportedNetworksCountryAirportsProvidersAndBack() {
		Activity networks = Robolectric.setupActivity(SupportedNetworksActivity.class);
		Host.settle();
		ListView list = (ListView) networks.findViewById(android.R.id.list);
		// The top level lists countries; its count is kept so the test can check that back
		// restores it.
		int countries = list.getAdapter().getCount();
		// Choosing a country lists its airports and shows the category button, which is hidden at
		// the country level.
		shadowOf(list).performItemClick(1);
		Button category = (Button) networks.findViewById(R.id.provider_category);
		assertEquals(View.VISIBLE, category.getVisibility());
		int airports = list.getAdapter().getCount();
		category.performClick();
		// After switching, the button is labelled with the airports title, so the label names the
		// other category.
		assertEquals(networks.getString(R.string.HOTSPOTFINDER_AIRPORTS_BARBUTTONITEM_TITLE), category.getText().toString());
		// A single country has fewer airports than there are countries.
		assertTrue(countries > airports);
		// Back from a country returns to the full country list and hides the category button
		// again.
		networks.onBackPressed();
		assertEquals(countries, list.getAdapter().getCount());
		assertEquals(View.GONE, category.getVisibility());
	}

	@Test
	public void supportedNetworksAnotherCountryStartsOnAirportsAgain() {
		Activity networks = Robolectric.setupActivity(SupportedNetworksActivity.class);
		Host.settle();
		ListView list = (ListView) networks.findViewById(android.R.id.list);
		Button category = (Button) networks.findViewById(R.id.provider_category);
		shadowOf(list).performItemClick(1);
		// The category is switched and then abandoned, to show that it does not carry over to the
		// next country.
		category.performClick();
		networks.onBackPressed();
		shadowOf(list).performItemClick(5); // Germany: Frankfurt and Munich airports, Boingo and Telekom
		// The new country starts on airports again, so the button offers the other category and
		// item 1 is an airport.
		assertEquals(networks.getString(R.string.HOTSPOTFINDER_SSIDS_BARBUTTONITEM_TITLE), category.getText().toString());
		assertEquals("Frankfurt Airport", ((Indexable) list.getAdapter().getItem(1)).getName());
		category.performClick();
		// Switching the category lists the providers.
		assertEquals("Boingo", ((Indexable) list.getAdapter().getItem(1)).getName());
	}

	@Test
	public void microsoftAccountWithoutSkypeAccountIsLinkedAndSignedIn() {
		Host.sw(Host.startService()).logout();
		Host.settle();
		// The credentials screen is opened after signing out, so this account has no linked app
		// account yet.
		Activity msa = Robolectric.setupActivity(MsaCredentialsActivity.class);
		Host.settle();
		((EditText) msa.findViewById(R.id.skypeName)).setText("bob@example.com");
		((EditText) msa.findViewById(R.id.password)).setText("pw");
		msa.findViewById(R.id.buttonSignin).performClick();
		Host.settle();
		// Signing in with such an account starts the merge screen instead of the dashboard.
		Intent merge = shadowOf(msa).getNextStartedActivity();
		assertEquals(MsaMergeActivity.class.getName(), merge.getComponent().getClassName());
		MsaMergeActivity mergeScreen = Robolectric.buildActivity(MsaMergeActivity.class, merge).setup().get();
		Host.settle();
		// New account starts the terms screen; its OK result with the marketing choice is fed back
		// to the merge screen.
		mergeScreen.findViewById(R.id.buttonNewAccount).performClick();
		Intent tou = shadowOf(mergeScreen).getNextStartedActivity();
		shadowOf(mergeScreen).receiveResult(tou, Activity.RESULT_OK, new Intent().putExtra(SkypeTouActivity.EXTRA_MARKETING_OPTIONS, true));
		Host.settle();
		assertTrue(mergeScreen.isFinishing());
		// After the terms are accepted, the merge screen finishes and the credentials screen
		// starts the dashboard.
		assertEquals(DashboardActivity.class.getName(), shadowOf(msa).getNextStartedActivity().getComponent().getClassName());
	}
}
