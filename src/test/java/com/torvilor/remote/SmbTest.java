/*
 * Signs in through AppHarness and drives CIFSActivity against a samba server that serves the
 * folders under SHARES, so every transfer is checked by comparing bytes with those files. Helpers
 * open the first device's share list, enter the guest share public, or build the device-list and
 * CIFS screens standalone from an upload intent. The tests cover listing order, folder navigation
 * and Back, logins kept per device and share, a download into a chosen folder with its progress
 * and cancel, a restored download state, and uploads with an overwrite question.
 */
package com.torvilor.remote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvilor.remote.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMB browsing, download and upload, against the samba server of stubs/. */
public class SmbTest extends AppHarness {
	/**
	 * The folders the samba server serves, one per share; tests read and delete files here
	 * directly to check transfers.
	 */
	static final File SHARES = new File("target/samba/shares");

	/**
	 * Signs in, then clicks device 0 in the Remote tab's device list; the tab then shows that
	 * device's share list, whose first row is '..'.
	 */
	private CIFSActivity openHome() {
		launch();
		signIn("demo", "secret");
		NetgearActivity devices = shown("remote");
		ListView list = devices.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		return shown("remote");
	}

	/**
	 * Builds the row's view and asks the drawable's shadow which resource it was created from, so
	 * the check compares R.drawable ids.
	 */
	private static int icon(ListView list, String fileName) {
		ImageView icon = list.getAdapter().getView(row(list, fileName), null, list).findViewById(R.id.iconView);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static ListView list(CIFSActivity cifs) {
		return cifs.getListView();
	}

	/** Opens the guest share "public" through its settings screen. */
	private CIFSActivity openPublic() {
		CIFSActivity cifs = openHome();
		// Tapping a share with no stored login shows ShareSettingsActivity in the tab; saving with
		// guest on returns to the same CIFSActivity, which now lists the share's root.
		tap(list(cifs), "public");
		ShareSettingsActivity settings = shown("remote");
		((ToggleButton) settings.findViewById(R.id.btnGuest)).setChecked(true);
		settings.findViewById(R.id.btnSave).performClick();
		assertSame(cifs, shown("remote"));
		row(list(cifs), "readme.txt");
		return cifs;
	}

	@Test
	public void browsesSharesFoldersAndBackToTheDeviceList() {
		CIFSActivity cifs = openHome();
		assertEquals(0, row(list(cifs), ".."));
		row(list(cifs), "private");
		tap(list(cifs), "public");
		ShareSettingsActivity settings = shown("remote");
		// The settings screen names the share as the device's name and the share joined by a
		// slash.
		assertEquals("HomeNAS/public", ((EditText) settings.findViewById(R.id.editServer)).getText().toString());
		((ToggleButton) settings.findViewById(R.id.btnGuest)).setChecked(true);
		// Turning guest on fills in the user name by itself.
		assertEquals("Guest", ((EditText) settings.findViewById(R.id.editUsername)).getText().toString());
		settings.findViewById(R.id.btnSave).performClick();
		// Inside the share, '..' is row 0 and the folder docs is row 1, ahead of the files; the
		// files sort by name, so big.bin comes before readme.txt.
		assertEquals(1, row(list(cifs), "docs"));
		assertTrue(row(list(cifs), "big.bin") < row(list(cifs), "readme.txt"));
		// with no app for a type, the icon follows the MIME type: folder, image or binary
		assertEquals(R.drawable.folder, icon(list(cifs), "docs"));
		assertEquals(R.drawable.doc_image, icon(list(cifs), "photo.png"));
		assertEquals(R.drawable.doc_binary, icon(list(cifs), "readme.txt"));
		tap(list(cifs), "docs");
		// notes.txt at row 2 sits after '..' and the folder old.
		assertEquals(2, row(list(cifs), "notes.txt"));
		tap(list(cifs), "old");
		row(list(cifs), "older.txt");
		// ".." from "\docs\old" lists "\docs", and Back from there the share's root
		tap(list(cifs), "..");
		row(list(cifs), "notes.txt");
		cifs.onBackPressed();
		row(list(cifs), "readme.txt");
		// '..' at the share's root leaves the share and lists the device's shares again.
		tap(list(cifs), "..");
		row(list(cifs), "private");
		// Back from the share list leaves CIFSActivity for the device list in the same tab.
		group("remote").onBackPressed();
		assertTrue(shown("remote") instanceof NetgearActivity);
	}

	@Test
	public void passwordShareRefusesWrongLoginAndOpensWithEditedSettings() {
		CIFSActivity cifs = openHome();
		tap(list(cifs), "private");
		ShareSettingsActivity settings = shown("remote");
		// Typing a user name leaves guest off, so the password typed next is the one used.
		type(settings, R.id.editUsername, "nasuser");
		assertFalse(((ToggleButton) settings.findViewById(R.id.btnGuest)).isChecked());
		type(settings, R.id.editPassword, "wrong");
		settings.findViewById(R.id.btnSave).performClick();
		// The failed logon comes back as a toast that carries the server's message, and the list
		// stays on the shares.
		waitFor(() -> ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Logon failure"));
		row(list(cifs), "public");

		// a long press edits the share's settings
		choose(longPress(list(cifs), row(list(cifs), "private")), 0);
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShareSettingsActivity.class.getName(), edit.getComponent().getClassName());
		ShareSettingsActivity editing = Robolectric.buildActivity(ShareSettingsActivity.class, edit).setup().get();
		// The editor opens with the user name saved at the failed attempt.
		assertEquals("nasuser", ((EditText) editing.findViewById(R.id.editUsername)).getText().toString());
		type(editing, R.id.editPassword, "naspass");
		editing.findViewById(R.id.btnSave).performClick();
		// With the corrected password the share opens, and secret.txt is at row 1 after '..'.
		tap(list(cifs), "private");
		assertEquals(1, row(list(cifs), "secret.txt"));
	}

	@Test
	public void downloadsIntoAChosenFolderThenViews() throws Exception {
		// Saved is a folder on external storage; loose.txt is a plain file at the same level,
		// there to show that the chooser lists only folders.
		File saved = new File(Environment.getExternalStorageDirectory(), "Saved");
		saved.mkdirs();
		Files.write(new File(saved.getParentFile(), "loose.txt").toPath(), "not a folder".getBytes());
		CIFSActivity cifs = openPublic();
		tap(list(cifs), "medium.txt");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("medium.txt", ((TextView) dialog.findViewById(R.id.fileName)).getText().toString());
		Spinner folders = dialog.findViewById(R.id.foldersSpinner);
		// The spinner starts on the downloads folder; picking its second entry opens a folder
		// chooser in the Remote tab in place of the CIFS screen.
		assertEquals("Download", folders.getSelectedItem().toString());
		folders.setSelection(1);
		// waitFor polls the tab until the chooser, a FileBrowserActivity, is the activity shown.
		FileBrowserActivity chooser = waitFor(() -> shown("remote") instanceof FileBrowserActivity ? shown("remote") : null);
		row(chooser.getListView(), "Saved");
		for (int i = 0; i < chooser.getListView().getCount(); i++) {
			assertTrue(((FileWithIcon) chooser.getListView().getItemAtPosition(i)).getFile().isDirectory());
		}
		tap(chooser.getListView(), "Saved");
		// Choosing a folder returns to the same CIFS screen, and that folder becomes the spinner's
		// first entry.
		chooser.findViewById(R.id.chooseButton).performClick();
		assertSame(cifs, shown("remote"));
		assertEquals("Saved", folders.getAdapter().getItem(0).toString());
		// The positive button starts the download; the dialog titled with the file's name then
		// marks the finished download.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		AlertDialog done = dialogTitled("medium.txt");
		// the progress adds up the increments to the whole size
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& ((ProgressDialog) d).getMax() == 200000 && ((ProgressDialog) d).getProgress() == 200000));
		assertArrayEquals(Files.readAllBytes(new File(SHARES, "public/medium.txt").toPath()),
				Files.readAllBytes(new File(saved, "medium.txt").toPath()));
		// Its positive button opens the saved file with the text/plain type.
		press(done, DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void cancelledDownloadLeavesNoFile() {
		// Where the download would land without a cancel: the default downloads folder.
		File local = new File(FileUtils.GetDownloadsDirectory(), "big.bin");
		CIFSActivity cifs = openPublic();
		tap(list(cifs), "big.bin");
		ProgressDialog progress = downloadThenCancel("CIFSActivity");
		// The dialog's maximum is the whole size of big.bin, 20000000 bytes, and after the cancel
		// no partial file is left behind.
		assertEquals(20000000, progress.getMax());
		assertFalse(local.exists());
	}

	/**
	 * Builds the HOME manager outside any activity, asks for its shares and waits until it reports
	 * connected, so tests can set logins or restore state without the UI.
	 */
	private static CIFSManager homeWithShares() {
		CIFSManager home = CIFSManager.getManager(HOME, RuntimeEnvironment.getApplication());
		home.getShares();
		waitFor(home::isConnected);
		return home;
	}

	@Test
	public void downloadsOnItsOwnWithoutATabGroup() throws Exception {
		// Guest credentials set straight on the manager let the standalone CIFSActivity, which
		// finds its device by the name extra, open public without a settings screen.
		homeWithShares().setGuestCredentials("public");
		CIFSActivity cifs = Robolectric.buildActivity(CIFSActivity.class, new Intent().putExtra("name", HOME)).setup().get();
		tap(list(cifs), "public");
		downloadReadme(list(cifs), new File(SHARES, "public/readme.txt"));
	}

	@Test
	public void downloadRestoredAtShareLevelWaitsWithoutASize() {
		homeWithShares();
		// Saved state from the middle of a download: a file name and 4096 bytes done but no size,
		// restored while no share is open.
		Bundle state = new Bundle();
		state.putString("download_file", "medium.txt");
		state.putLong("progress", 4096);
		restoredDownloadWaits(CIFSActivity.class, state);
	}

	@Test
	public void credentialsAreKeptPerDeviceAndShare() {
		openPublic();
		// The two Backs go from the public share to the share list and then to the device list.
		group("remote").onBackPressed();
		group("remote").onBackPressed();
		NetgearActivity devices = shown("remote");
		((ListView) devices.findViewById(R.id.list)).performItemClick(null, 1, 1);
		// Device 1 is another device; its public share still asks for settings, because a login
		// belongs to a device and share pair.
		CIFSActivity office = shown("remote");
		tap(list(office), "public");
		assertTrue(shown("remote") instanceof ShareSettingsActivity);
		// HOME keeps the login for public and has none for private, which was never opened.
		assertTrue(CIFSManager.getManager(HOME, main).hasCredentials("public"));
		assertFalse(CIFSManager.getManager(HOME, main).hasCredentials("private"));
	}

	/** A local file sent for upload opens the device list on its own; a device opens its shares. */
	private CIFSActivity uploadScreen(Intent upload) {
		// Each screen is built straight from the intent the one before it recorded, because
		// Robolectric records started activities without running them.
		NetgearActivity devices = Robolectric.buildActivity(NetgearActivity.class, upload).setup().get();
		((ListView) devices.findViewById(R.id.list)).performItemClick(null, 0, 0);
		Intent browse = shadowOf(devices).getNextStartedActivityForResult().intent;
		CIFSActivity cifs = Robolectric.buildActivity(CIFSActivity.class, browse).setup().get();
		tap(list(cifs), "public");
		// Tapping public with no login starts the settings screen, which is saved exactly as it
		// opens.
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ShareSettingsActivity settings = Robolectric.buildActivity(ShareSettingsActivity.class, edit).setup().get();
		settings.findViewById(R.id.btnSave).performClick();
		// The upload name field stays disabled at share level and is enabled once a share's folder
		// is listed.
		assertFalse(cifs.findViewById(R.id.fileName).isEnabled());
		tap(list(cifs), "public");
		row(list(cifs), "readme.txt");
		assertTrue(cifs.findViewById(R.id.fileName).isEnabled());
		return cifs;
	}

	@Test
	public void uploadsALocalFileOverAListedOneAfterAsking() throws Exception {
		File local = new File(FileUtils.GetDownloadsDirectory(), "report.txt");
		Files.write(local.toPath(), "Quarterly report\n".getBytes());
		launch();
		signIn("demo", "secret");
		main.getTabHost().setCurrentTabByTag("local");
		FileBrowserActivity files = shown("local");
		// Item 0 of a local file's long-press menu starts the upload, carrying the file's absolute
		// path as the file extra.
		choose(longPress(files.getListView(), row(files.getListView(), "report.txt")), 0);
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(local.getAbsolutePath(), upload.getStringExtra("file"));
		CIFSActivity cifs = uploadScreen(upload);
		// The name field starts as the local file's name; tapping a listed file copies that name
		// in, which makes the upload an overwrite.
		assertEquals("report.txt", ((EditText) cifs.findViewById(R.id.fileName)).getText().toString());
		tap(list(cifs), "readme.txt");
		assertEquals("readme.txt", ((EditText) cifs.findViewById(R.id.fileName)).getText().toString());
		// A name that already exists brings up the question before anything is sent.
		cifs.findViewById(R.id.uploadButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A file named readme.txt is already there. Overwrite it?", shadowOf(ask).getMessage().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Uploading", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		// The screen finishes when the upload is done, and the share's readme.txt then holds the
		// local bytes.
		waitFor(() -> cifs.isFinishing());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(SHARES, "public/readme.txt").toPath()));
	}

	@Test
	public void overwriteCheckIgnoresCaseAndANewNameGoesStraightUp() throws Exception {
		File local = new File(FileUtils.GetDownloadsDirectory(), "fresh.txt");
		Files.write(local.toPath(), "Fresh file\n".getBytes());
		// Removes any fresh.txt left by an earlier run, so the name is surely new and no question
		// is asked.
		new File(SHARES, "public/fresh.txt").delete();
		launch();
		signIn("demo", "secret");
		CIFSActivity cifs = uploadScreen(new Intent(main, NetgearActivity.class).putExtra("file", local.getAbsolutePath()));
		// README.TXT differs from readme.txt only in case, yet the question still appears.
		type(cifs, R.id.fileName, "README.TXT");
		cifs.findViewById(R.id.uploadButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// Declining keeps the screen open.
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(cifs.isFinishing());
		type(cifs, R.id.fileName, "fresh.txt");
		cifs.findViewById(R.id.uploadButton).performClick();
		// With a new name the progress dialog follows at once, with no question in between.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		waitFor(() -> cifs.isFinishing());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(SHARES, "public/fresh.txt").toPath()));
	}
}
