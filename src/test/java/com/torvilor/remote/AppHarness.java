package com.torvilor.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.remote.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user starts it: SplashActivity from the launcher, a tap on the splash, then
 * MainActivity and its tabs, with the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	static final String HOME = "HomeNAS_001122334455";
	static final String OFFICE = "OfficeNAS_A1B2C3D4E5F6";

	protected MainActivity main;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The managers are kept per device in static maps, which outlive a test's application. */
	@After
	public void dropManagers() {
		CIFSManager.destroyAll();
		FTPManager.destroyAll();
	}

	protected MainActivity launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.splashImage).performClick();
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		return main;
	}

	protected TabGroupActivity group(String tag) {
		return (TabGroupActivity) main.getLocalActivityManager().getActivity(tag);
	}

	/** The child that the tab group shows. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T shown(String tag) {
		idle();
		TabGroupActivity group = group(tag);
		return (T) group.getLocalActivityManager().getActivity(group.getLastID());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the supplier answers something other than null or false. */
	protected static <T> T waitFor(Supplier<T> condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
		return null;
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The position of the row that shows this file name, once the list shows it. */
	protected static int row(ListView list, String fileName) {
		return waitFor(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.fileName);
				if (name.getText().toString().equals(fileName)) {
					return i;
				}
			}
			return null;
		});
	}

	/** Taps the row that shows this file name. */
	protected static void tap(ListView list, String fileName) {
		int position = row(list, fileName);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		idle();
	}

	/** Waits until the latest dialog has this title, and answers it. */
	protected static AlertDialog dialogTitled(String title) {
		return waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return title.equals(String.valueOf(shadowOf(latest).getTitle())) ? latest : null;
		});
	}

	/** Presses a dialog's button; the dialog answers through the main looper. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** Long-presses a row of a list, as a user does, and answers the context menu that opens. */
	protected static AlertDialog longPress(ListView list, int position) {
		idle();
		list.showContextMenuForChild(list.getChildAt(position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static MenuItem menuItem(AlertDialog menu, int index) {
		return (MenuItem) menu.getListView().getAdapter().getItem(index);
	}

	protected static void choose(AlertDialog menu, int index) {
		shadowOf(menu).clickOnItem(index);
		idle();
	}

	/**
	 * Answers OK in the download dialog and presses cancel on the progress at once, while the file
	 * is still being fetched; waits until the screen (logging under tag) hears the download finish.
	 */
	protected static ProgressDialog downloadThenCancel(String tag) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// only the click runs: the download starts in the background
		shadowOf(Looper.getMainLooper()).runOneTask();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith("OnDownloadFinish")));
		return progress;
	}

	/** Downloads readme.txt from the list into Downloads and compares it with the server's copy. */
	protected static void downloadReadme(ListView list, File served) throws Exception {
		tap(list, "readme.txt");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		dialogTitled("readme.txt");
		assertArrayEquals(Files.readAllBytes(served.toPath()),
				Files.readAllBytes(new File(FileUtils.GetDownloadsDirectory(), "readme.txt").toPath()));
	}

	/**
	 * A browser of HomeNAS on its own, restored during a download of a file that its list does not
	 * hold, waits under the plain "Downloading" dialog.
	 */
	protected static void restoredDownloadWaits(Class<? extends Activity> browser, Bundle state) {
		Robolectric.buildActivity(browser, new Intent().putExtra("name", HOME)).create().start()
				.restoreInstanceState(state);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("Downloading", shadowOf(wait).getMessage().toString());
	}

	/** Types a user and password into a login screen and presses its button. */
	protected static <T extends Activity> T fillIn(T screen, String user, String password, int button) {
		type(screen, R.id.editUsername, user);
		type(screen, R.id.editPassword, password);
		screen.findViewById(button).performClick();
		return screen;
	}

	/** Fills in the sign-in screen of the Remote tab and taps Connect. */
	protected SettingsActivity signIn(String user, String password) {
		return fillIn((SettingsActivity) shown("remote"), user, password, R.id.btnConnect);
	}
}
