/*
 * Drives the Remote tab from launch through sign-in to the device list. It checks what sign-in
 * stores in the default preferences and how a stored login and the Autoconnect flag decide whether
 * the app signs in by itself. It also covers the per-device long-press menu that picks SMB or FTP
 * or leaves the network, and the Exit item that returns the tab to sign-in and disconnects the
 * application's P2PService.
 */
package com.torvilor.remote;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, the device list, protocol choice and leaving, sign out. */
public class DevicesTest extends AppHarness {

	/**
	 * Seeds stored logins before launch and reads back what sign-in wrote.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * shown idles the main looper first, so by the time it returns the accepted sign-in has
	 * already replaced the sign-in screen.
	 */
	private NetgearActivity signedIn() {
		launch();
		signIn("demo", "secret");
		return shown("remote");
	}

	/**
	 * Builds a fresh row through the adapter instead of reading the list's children, so the list
	 * need not be laid out.
	 */
	private static String name(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.nasName)).getText().toString();
	}

	/**
	 * The resource id the icon was made from tells the connected icon from the disconnected one.
	 */
	private static int icon(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return shadowOf(((ImageView) row.findViewById(R.id.iconView)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void signInSavesSettingsShowsProgressAndOpensDeviceList() {
		launch();
		SettingsActivity settings = signIn("demo", "secret");
		// Before the looper runs, Connect is disabled and the progress bar shows; shown then idles
		// and the device list takes over.
		assertFalse(settings.findViewById(R.id.btnConnect).isEnabled());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.progressBar1).getVisibility());
		NetgearActivity devices = shown("remote");
		assertTrue(settings.isFinishing());
		assertEquals(2, ((ListView) devices.findViewById(R.id.list)).getCount());
		// An accepted sign-in stores the login and turns on both remember-password and
		// Autoconnect.
		assertEquals("demo", prefs().getString("Username", null));
		assertEquals("secret", prefs().getString("Password", null));
		assertTrue(prefs().getBoolean("Remember_Password", false));
		assertTrue(prefs().getBoolean("Autoconnect", false));
		assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.txtVersion)).getText().toString());
	}

	@Test
	public void refusedAccountStaysOnSignInWithReason() {
		launch();
		SettingsActivity settings = signIn("demo", "wrong");
		// The refusal arrives through the looper; the same screen stays shown, with Connect
		// enabled again.
		idle();
		assertSame(settings, shown("remote"));
		assertTrue(settings.findViewById(R.id.btnConnect).isEnabled());
		assertEquals("Sign-in refused: unknown user or wrong password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginThatFailsThroughInitializationStaysSignedOut() {
		launch();
		SettingsActivity settings = shown("remote");
		P2PService service = ((RemoteApplication) main.getApplication()).getP2PService();
		// Calls the service's private initialization callback with failure directly, bypassing the
		// form.
		ReflectionHelpers.callInstanceMethod(service, "onInitialized", ClassParameter.from(boolean.class, false));
		idle();
		assertFalse(service.isConnected());
		assertSame(settings, shown("remote"));
		assertFalse(settings.isFinishing());
		assertTrue(settings.findViewById(R.id.btnConnect).isEnabled());
	}

	@Test
	public void rememberPasswordOffRemovesTheStoredLogin() {
		prefs().edit().putString("Username", "old").putString("Password", "old").commit();
		launch();
		SettingsActivity settings = shown("remote");
		assertEquals("old", ((EditText) settings.findViewById(R.id.editUsername)).getText().toString());
		((CheckBox) settings.findViewById(R.id.chkRememberPassword)).setChecked(false);
		// With remember-password unticked, this sign-in removes the stored user and password and
		// stores the flag as false.
		signIn("demo", "secret");
		idle();
		assertFalse(prefs().contains("Username"));
		assertFalse(prefs().contains("Password"));
		assertFalse(prefs().getBoolean("Remember_Password", true));
	}

	@Test
	public void laterStartWithStoredLoginSignsInByItself() {
		// No Autoconnect key is stored here, yet launch signs in by itself.
		prefs().edit().putString("Username", "demo").putString("Password", "secret").commit();
		launch();
		assertTrue(shown("remote") instanceof NetgearActivity);
		assertEquals(2, ((ListView) shown("remote").findViewById(R.id.list)).getCount());
	}

	@Test
	public void noAutoConnectWhenKeepSignedInIsOff() {
		prefs().edit().putString("Username", "demo").putString("Password", "secret")
				.putBoolean("Autoconnect", false).commit();
		launch();
		assertTrue(shown("remote") instanceof SettingsActivity);
		assertFalse(((CheckBox) shown("remote").findViewById(R.id.chkAutoconnect)).isChecked());
	}

	@Test
	public void deviceListShowsDisplayNamesAndConnectionIcons() {
		ListView list = signedIn().findViewById(R.id.list);
		// The suffix of twelve characters after the last underscore is cut from each id, e.g.
		// HomeNAS_001122334455 shows as HomeNAS.
		assertEquals("HomeNAS", name(list, 0));
		assertEquals("OfficeNAS", name(list, 1));
		assertEquals(R.drawable.readynas_disconnected, icon(list, 0));
		// the manager of the chosen protocol is connected once its shares are listed
		CIFSManager.getManager(HOME, main).getShares();
		// The connection completes off the main looper, so the test polls before reading the icon
		// again.
		waitFor(() -> CIFSManager.getManager(HOME, main).isConnected());
		assertEquals(R.drawable.readynas_connected, icon(list, 0));
		assertEquals(R.drawable.readynas_disconnected, icon(list, 1));
	}

	@Test
	public void displayNameCutsOnlyAnUnderscoreAndTwelveCharacters() {
		// Only an underscore followed by exactly twelve characters is cut: ten characters after it
		// are kept, and a name that is only the suffix stays whole.
		assertEquals("My_NAS", P2PService.getPeerDisplayName("My_NAS_001122334455"));
		assertEquals("NAS_0011223344", P2PService.getPeerDisplayName("NAS_0011223344"));
		assertEquals("_001122334455", P2PService.getPeerDisplayName("_001122334455"));
	}

	@Test
	public void longPressChoosesFtpPerDeviceAndOpensItsSettings() {
		NetgearActivity devices = signedIn();
		ListView list = devices.findViewById(R.id.list);
		AlertDialog menu = longPress(list, 0);
		// Items are SMB, FTP and Leave network; the check follows the protocol stored for the
		// pressed device, SMB when none is stored.
		assertEquals("Browse with SMB", menuItem(menu, 0).getTitle().toString());
		assertTrue(menuItem(menu, 0).isChecked());
		assertFalse(menuItem(menu, 1).isChecked());
		assertEquals("Leave network", menuItem(menu, 2).getTitle().toString());
		choose(menu, 1);
		FTPSettingsActivity ftpSettings = shown("remote");
		assertEquals("HomeNAS", ((EditText) ftpSettings.findViewById(R.id.editServer)).getText().toString());
		// The choice is stored under the device id, so OfficeNAS still shows SMB below.
		assertEquals("FTP", prefs().getString(HOME + "_FTP_OR_SMB", null));
		ftpSettings.onBackPressed();
		assertSame(devices, shown("remote"));
		assertTrue(menuItem(longPress(list, 0), 1).isChecked());
		assertTrue(menuItem(longPress(list, 1), 0).isChecked());
		choose(longPress(list, 0), 0);
		assertEquals("SMB", prefs().getString(HOME + "_FTP_OR_SMB", null));
	}

	@Test
	public void ftpChoiceOnTheDeviceListOnItsOwnOpensItsSettings() {
		launch();
		signIn("demo", "secret");
		// Outside the tab group the FTP choice shows up as a started intent naming
		// FTPSettingsActivity and carrying the device id.
		Intent upload = new Intent(main, NetgearActivity.class).putExtra("file", "/sdcard/report.txt");
		NetgearActivity devices = Robolectric.buildActivity(NetgearActivity.class, upload).setup().get();
		choose(longPress(devices.findViewById(R.id.list), 0), 1);
		Intent settings = shadowOf(devices).getNextStartedActivity();
		assertEquals(FTPSettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(HOME, settings.getStringExtra("name"));
	}

	@Test
	public void leaveNetworkDropsTheDevice() {
		NetgearActivity devices = signedIn();
		ListView list = devices.findViewById(R.id.list);
		choose(longPress(list, 1), 2);
		assertEquals(1, list.getCount());
		assertEquals("HomeNAS", name(list, 0));
		P2PService service = ((RemoteApplication) main.getApplication()).getP2PService();
		assertArrayEquals(new String[] { HOME }, service.getListOfDevices());
	}

	@Test
	public void exitSignsOutAndShowsSignInAgain() {
		NetgearActivity devices = signedIn();
		// Exit also clears the list's adapter.
		shadowOf(devices).clickMenuItem(R.id.exit);
		assertTrue(shown("remote") instanceof SettingsActivity);
		assertNull(((ListView) devices.findViewById(R.id.list)).getAdapter());
		assertFalse(((RemoteApplication) main.getApplication()).getP2PService().isConnected());
	}
}
