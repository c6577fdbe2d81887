/*
 * Covers FTP for one device: its settings screen, browsing with folders first, reuse of a listing,
 * failures that close the browser, downloads with progress and cancel, and an upload over a listed
 * file. Each test starts the loopback server and keeps its root folder, so tests can add files and
 * compare transferred bytes with the server's copy. Most cases go through devices and open: FTP is
 * stored as HomeNAS's protocol before launch, then a tap on HomeNAS leads to the login its first
 * visit asks for.
 */
package com.torvilor.remote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.torvilor.remote.utils.FileUtils;
import com.torvilor.stubs.LoopbackFtpServer;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FTP settings, browsing, download and upload, against the FTP server of stubs/. */
public class FtpTest extends AppHarness {
	private File root;

	@Before
	public void startServer() throws Exception {
		// Tests write here to change a folder under the browser and read here to check transfers.
		root = LoopbackFtpServer.start();
	}

	/** Signed in, with HomeNAS set to FTP by an earlier run and its login not yet saved. */
	private NetgearActivity devices() {
		// The protocol is stored, but no FTP login is saved, so the first visit still asks for
		// one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(HOME + "_FTP_OR_SMB", "FTP").commit();
		launch();
		signIn("demo", "secret");
		return shown("remote");
	}

	private FTPSettingsActivity login(String user, String password) {
		return fillIn((FTPSettingsActivity) shown("remote"), user, password, R.id.btnSave);
	}

	/** Taps HomeNAS; its first visit asks for the login before the list comes. */
	private FTPActivity open(String user, String password) {
		((ListView) devices().findViewById(R.id.list)).performItemClick(null, 0, 0);
		// Taken by its id in the group rather than through shown, as the login screen on top of it
		// is the child shown now.
		FTPActivity ftp = (FTPActivity) group("remote").getLocalActivityManager().getActivity("FTPActivity");
		login(user, password);
		// Saving the login finishes the login screen, and the browser under it is shown again.
		assertSame(ftp, shown("remote"));
		return ftp;
	}

	@Test
	public void settingsKeepAnonymousInStepAndSaveTheLoginPerDevice() {
		ListView list = devices().findViewById(R.id.list);
		choose(longPress(list, 0), 1);
		FTPSettingsActivity settings = shown("remote");
		assertEquals("HomeNAS", ((EditText) settings.findViewById(R.id.editServer)).getText().toString());
		ToggleButton anonymous = settings.findViewById(R.id.btnAnonymous);
		// With no saved login anonymous starts on; typing a user turns it off, and turning it on
		// again fills in anonymous.
		assertTrue(anonymous.isChecked());
		type(settings, R.id.editUsername, "ftpuser");
		assertFalse(anonymous.isChecked());
		anonymous.setChecked(true);
		assertEquals("anonymous", ((EditText) settings.findViewById(R.id.editUsername)).getText().toString());
		login("ftpuser", "ftppass");
		assertTrue(shown("remote") instanceof NetgearActivity);
		// a later start loads the managers from the saved settings
		FTPManager.destroyAll();
		assertEquals("ftpuser", FTPManager.getManager(HOME, main).getUsername());
		assertTrue(FTPManager.getManager(OFFICE, main).isNew());
	}

	@Test
	public void firstVisitAsksForLoginThenBrowsesFoldersFirst() {
		FTPActivity ftp = open("ftpuser", "ftppass");
		ListView list = ftp.getListView();
		// Folders sort before files; inside docs the parent entry takes row 0, so notes.txt is row
		// 1.
		assertEquals(0, row(list, "docs"));
		assertTrue(row(list, "big.bin") < row(list, "readme.txt"));
		tap(list, "docs");
		assertEquals(1, row(list, "notes.txt"));
		tap(list, "..");
		assertEquals(0, row(list, "docs"));
		tap(list, "docs");
		row(list, "notes.txt");
		// Back in a subfolder goes up one level instead of finishing the browser.
		group("remote").onBackPressed();
		assertEquals(0, row(list, "docs"));
		// at the root there is no ".." and Back leaves for the device list
		group("remote").onBackPressed();
		assertTrue(shown("remote") instanceof NetgearActivity);
	}

	@Test
	public void menuGoesBackToTheListOrSignsOut() {
		FTPActivity ftp = open("anonymous", "");
		row(ftp.getListView(), "readme.txt");
		shadowOf(ftp).clickMenuItem(R.id.backToList);
		NetgearActivity devices = shown("remote");
		((ListView) devices.findViewById(R.id.list)).performItemClick(null, 0, 0);
		FTPActivity again = shown("remote");
		row(again.getListView(), "readme.txt");
		shadowOf(again).clickMenuItem(R.id.exit);
		assertTrue(shown("remote") instanceof SettingsActivity);
	}

	@Test
	public void listingIsCachedUntilTheFolderChanges() throws Exception {
		FTPActivity ftp = open("ftpuser", "ftppass");
		row(ftp.getListView(), "readme.txt");
		// A file added after the first listing does not show on a new visit: the root still lists
		// three entries until a move to docs and back fetches it again.
		Files.write(new File(root, "later.txt").toPath(), "new".getBytes());
		group("remote").onBackPressed();
		((ListView) ((NetgearActivity) shown("remote")).findViewById(R.id.list)).performItemClick(null, 0, 0);
		FTPActivity again = shown("remote");
		row(again.getListView(), "readme.txt");
		assertEquals(3, again.getListView().getCount());
		tap(again.getListView(), "docs");
		tap(again.getListView(), "..");
		row(again.getListView(), "later.txt");
	}

	@Test
	public void wrongPasswordIsToldAndTheScreenCloses() {
		FTPActivity ftp = open("ftpuser", "wrong");
		waitFor(() -> ftp.isFinishing());
		// The server's refusal text is toasted; 530 is the FTP reply for a refused login.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("530"));
		assertTrue(shown("remote") instanceof NetgearActivity);
	}

	@Test
	public void brokenConnectionClosesTheScreen() throws Exception {
		FTPActivity ftp = open("ftpuser", "ftppass");
		row(ftp.getListView(), "docs");
		// Closes the socket of the private client of the HomeNAS manager, so the next listing
		// fails mid-use.
		FTPClient client = ReflectionHelpers.getField(Shadow.extract(FTPManager.getManager(HOME)), "mClient");
		ReflectionHelpers.<Socket>getField(client, "_socket_").close();
		tap(ftp.getListView(), "docs");
		waitFor(() -> ftp.isFinishing());
		assertEquals("Connection broken", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsWithRunningTotalThenViews() throws Exception {
		FTPActivity ftp = open("anonymous", "");
		tap(ftp.getListView(), "readme.txt");
		// Runs only the click, so the progress dialog can be taken before the done dialog, titled
		// with the file name, replaces it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		AlertDialog done = dialogTitled("readme.txt");
		assertEquals(27, progress.getProgress());
		File local = new File(FileUtils.GetDownloadsDirectory(), "readme.txt");
		assertArrayEquals(Files.readAllBytes(new File(root, "readme.txt").toPath()), Files.readAllBytes(local.toPath()));
		press(done, DialogInterface.BUTTON_POSITIVE);
		// The done dialog's positive button starts an activity for the file, typed text/plain.
		assertEquals("text/plain", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());
	}

	@Test
	public void downloadsOnItsOwnWithoutATabGroup() throws Exception {
		// Marking the login as set lets a browser built alone, outside any tab group, list at
		// once.
		FTPManager.getManager(HOME, RuntimeEnvironment.getApplication()).clearNew();
		FTPActivity ftp = Robolectric.buildActivity(FTPActivity.class, new Intent().putExtra("name", HOME)).setup().get();
		downloadReadme(ftp.getListView(), new File(root, "readme.txt"));
	}

	@Test
	public void downloadRestoredBeforeAnyListingWaitsWithoutASize() {
		// The state names a download, but nothing has been listed yet, so no size is known and
		// only the plain Downloading dialog shows.
		Bundle state = new Bundle();
		state.putString("download_file", "readme.txt");
		state.putInt("progress", 10);
		restoredDownloadWaits(FTPActivity.class, state);
	}

	@Test
	public void cancelledDownloadLeavesNoFile() {
		File local = new File(FileUtils.GetDownloadsDirectory(), "big.bin");
		FTPActivity ftp = open("anonymous", "");
		tap(ftp.getListView(), "big.bin");
		downloadThenCancel("FTPActivity");
		// Cancelling mid-transfer leaves no partial file and keeps the browser open.
		assertFalse(local.exists());
		assertFalse(ftp.isFinishing());
	}

	@Test
	public void uploadsALocalFileOverAListedOneAfterAsking() throws Exception {
		File local = new File(FileUtils.GetDownloadsDirectory(), "report.txt");
		Files.write(local.toPath(), "Quarterly report\n".getBytes());
		devices();
		Intent upload = new Intent(main, NetgearActivity.class).putExtra("file", local.getAbsolutePath());
		// Started with a file extra, the device list starts the browser for a result; the test
		// builds that browser from the intent.
		NetgearActivity devices = Robolectric.buildActivity(NetgearActivity.class, upload).setup().get();
		FTPManager.getManager(HOME, main).clearNew();
		((ListView) devices.findViewById(R.id.list)).performItemClick(null, 0, 0);
		Intent browse = shadowOf(devices).getNextStartedActivityForResult().intent;
		FTPActivity ftp = Robolectric.buildActivity(FTPActivity.class, browse).setup().get();
		tap(ftp.getListView(), "readme.txt");
		// In upload mode a tap on a file puts its name in the target field.
		assertEquals("readme.txt", ((EditText) ftp.findViewById(R.id.fileName)).getText().toString());
		ftp.findViewById(R.id.uploadButton).performClick();
		// Uploading over a listed name asks first; after OK the browser finishes, and the server's
		// readme.txt then holds the local bytes.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ftp.isFinishing());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(root, "readme.txt").toPath()));
	}
}
