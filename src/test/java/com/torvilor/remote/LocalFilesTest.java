/*
 * Drives the local-files tab of the app through AppHarness under Robolectric, writing real files
 * into the downloads or external-storage folder and then checking the rows, taps, long-press menus
 * and toasts that follow. installApps registers two device apps and turns on activity checking, so
 * an intent that no filter matches fails and the app's no-application path runs. The gallery tests
 * hand a picked URI back through main's activity-result dispatch. The last test follows an image
 * through MediaStore and the device list into an FTP upload.
 */
package com.torvilor.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.remote.utils.FileUtils;
import com.torvilor.stubs.LoopbackFtpServer;
import com.torvilor.stubs.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local files and the gallery upload (the folder choice runs in SmbTest's download). */
public class LocalFilesTest extends AppHarness {
	/**
	 * A real PNG from the app's resources, so decoding and thumbnailing run on true image data;
	 * tests copy it wherever they need a picture.
	 */
	static final File IMAGE = new File("src/main/res/drawable/splash.png");

	/** The device's own apps: a viewer of text files and a gallery that picks images. */
	private static void installApps() throws Exception {
		// The viewer matches only ACTION_VIEW of file: URIs typed text/plain, so a.txt finds an
		// app while data.xyz finds none.
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("file");
		view.addDataType("text/plain");
		install(new ComponentName("org.device.viewer", "org.device.viewer.View"), view);
		// The gallery answers ACTION_GET_CONTENT for any image type, which gives the gallery
		// button exactly one app to start.
		IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
		pick.addCategory(Intent.CATEGORY_DEFAULT);
		pick.addDataType("image/*");
		install(new ComponentName("org.device.gallery", "org.device.gallery.Pick"), pick);
		// Makes Robolectric throw ActivityNotFoundException for an intent that no registered
		// activity resolves, as a device would; without it every start would succeed silently and
		// the no-app toast could not be reached.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	/**
	 * The activity must be known before a filter can be attached, since addIntentFilterForActivity
	 * throws NameNotFoundException otherwise, hence the throws clause.
	 */
	private static void install(ComponentName app, IntentFilter filter) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/**
	 * Starts the app, switches to the local tab and returns the FileBrowserActivity shown there,
	 * which opens on the downloads folder, as the first test's rows show.
	 */
	private FileBrowserActivity localFiles() {
		launch();
		main.getTabHost().setCurrentTabByTag("local");
		return shown("local");
	}

	@Test
	public void browsesDownloadsFoldersFirstWithThumbnailsAndViews() throws Exception {
		File downloads = FileUtils.GetDownloadsDirectory();
		new File(downloads, "sub").mkdir();
		Files.write(new File(downloads, "a.txt").toPath(), "text".getBytes());
		Files.copy(IMAGE.toPath(), new File(downloads, "pic.png").toPath());
		Files.write(new File(downloads, "data.xyz").toPath(), "data".getBytes());
		installApps();
		ListView list = localFiles().getListView();
		// '..' takes position 0 and the folder sub comes ahead of every file; the files then sort
		// by name.
		assertEquals(0, row(list, ".."));
		assertEquals(1, row(list, "sub"));
		assertTrue(row(list, "a.txt") < row(list, "pic.png"));
		// The row's icon becomes a thumbnail later, so waitFor polls until it is a BitmapDrawable
		// and then checks its scaled height of 48.
		FileWithIcon pic = (FileWithIcon) list.getAdapter().getItem(row(list, "pic.png"));
		assertEquals(48, waitFor(() -> (BitmapDrawable) pic.getIcon()).getBitmap().getHeight());

		// A text file resolves to the viewer installed above, so tapping it starts ACTION_VIEW on
		// the file's file: URI.
		tap(list, "a.txt");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(downloads, "a.txt")), view.getData());
		// No installed filter accepts data.xyz, so the app shows a toast and starts nothing.
		tap(list, "data.xyz");
		assertEquals("No application can open this file", ShadowToast.getTextOfLatestToast());

		// ".." climbs to the storage root and no further
		tap(list, "..");
		// Finding Download confirms the list now shows the storage root.
		row(list, "Download");
		assertFalse(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fileName)).getText().toString().equals(".."));
	}

	/** A folder whose listing waits until the test lets it go on. */
	static class SlowFolder extends File {
		/**
		 * Counted down once listFiles is entered, so the test knows the scan has started on its
		 * own thread.
		 */
		final CountDownLatch listing = new CountDownLatch(1);
		/**
		 * Opened by the test to let listFiles return.
		 */
		final CountDownLatch goOn = new CountDownLatch(1);
		/**
		 * The thread that ran listFiles, kept so the test can join it before it checks the list.
		 */
		Thread scanner;

		SlowFolder(File parent) {
			super(parent, "slow");
		}

		/**
		 * Nothing named slow exists on disk, so the browser has to be told it is a folder before
		 * it will navigate into it.
		 */
		@Override
		public boolean isDirectory() {
			return true;
		}

		/**
		 * Blocks the scanning thread until goOn opens, and turns an interrupt into an
		 * AssertionError so the test fails rather than seeing a listing; the one child it returns
		 * is never created, only its name matters.
		 */
		@Override
		public File[] listFiles() {
			scanner = Thread.currentThread();
			listing.countDown();
			try {
				goOn.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return new File[] { new File(this, "inside.txt") };
		}
	}

	@Test
	public void aFolderLeftBeforeItsScanEndsDoesNotReplaceTheList() throws Exception {
		File downloads = FileUtils.GetDownloadsDirectory();
		Files.write(new File(downloads, "a.txt").toPath(), "text".getBytes());
		FileBrowserActivity files = localFiles();
		ListView list = files.getListView();
		row(list, "a.txt");
		// The list is replaced by one that holds only the slow folder, so tapping it starts the
		// blocking scan.
		SlowFolder slow = new SlowFolder(downloads);
		files.setListAdapter(files.new FileAdapter(files,
				Arrays.asList(new FileWithIcon(slow, files, MimeTypeMap.getSingleton()))));
		tap(list, "slow");
		// Waits until the scan thread is inside listFiles, then leaves with Back while it is still
		// blocked, and the list returns to downloads.
		slow.listing.await();
		files.onBackPressed();
		row(list, "a.txt");
		// Lets the stale scan finish, joins its thread and runs the main looper so any result it
		// posted is applied, then checks that downloads, with a.txt after '..', is still shown.
		slow.goOn.countDown();
		slow.scanner.join();
		idle();
		assertEquals(1, row(list, "a.txt"));
	}

	@Test
	public void deleteAsksFirstAndRefreshesThePreviewOfAGoneFileIsToldOf() throws Exception {
		File downloads = FileUtils.GetDownloadsDirectory();
		Files.write(new File(downloads, "a.txt").toPath(), "text".getBytes());
		Files.write(new File(downloads, "b.txt").toPath(), "text".getBytes());
		ListView list = localFiles().getListView();
		// Item 2 of the long-press menu is delete, and nothing is removed until the question is
		// confirmed.
		choose(longPress(list, row(list, "a.txt")), 2);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete a.txt?", shadowOf(ask).getMessage().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(downloads, "a.txt").exists());
		// The list refreshes by itself after the delete; its two rows are '..' and b.txt.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// The menu is opened while b.txt exists and the file is then removed behind the app's
		// back, so item 1 acts on a file that is gone and must report it with a toast.
		AlertDialog actions = longPress(list, row(list, "b.txt"));
		new File(downloads, "b.txt").delete();
		choose(actions, 1);
		assertEquals("The file is not there", ShadowToast.getTextOfLatestToast());
	}

	/** Away to the Remote tab and back, which resumes the file browser. */
	private void switchTabs() {
		main.getTabHost().setCurrentTabByTag("remote");
		main.getTabHost().setCurrentTabByTag("local");
		// Runs the resume and anything it posted before the caller looks at the list.
		idle();
	}

	@Test
	public void rescansOnlyWhenTheFolderChanged() throws Exception {
		FileBrowserActivity files = localFiles();
		ListView list = files.getListView();
		// The first listing must be in place before its adapter is captured for comparison.
		row(list, "..");
		Object adapter = list.getAdapter();
		switchTabs();
		// With the folder unchanged, coming back keeps the very same adapter, so no rescan took
		// place.
		assertEquals(adapter, list.getAdapter());
		File later = new File(FileUtils.GetDownloadsDirectory(), "later.txt");
		Files.write(later.toPath(), "new".getBytes());
		// Pushes the folder's time 5 s ahead so it surely differs from the time seen at the first
		// scan, whatever the file system's timestamp resolution; the resumed browser then rescans
		// and lists later.txt.
		later.getParentFile().setLastModified(System.currentTimeMillis() + 5000);
		switchTabs();
		row(list, "later.txt");
	}

	@Test
	public void backClimbsFoldersThenLeavesAtTheRoot() {
		FileBrowserActivity files = localFiles();
		row(files.getListView(), "..");
		// The first Back climbs from downloads to the storage root inside the browser instead of
		// leaving it.
		group("local").onBackPressed();
		row(files.getListView(), "Download");
		assertFalse(files.isFinishing());
		// At the root there is nothing left to climb, so Back finishes the browser and the main
		// activity with it.
		group("local").onBackPressed();
		assertTrue(files.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutStorageShowsMediaRemoved() {
		// Set before launch so the browser finds the storage missing when it first starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileBrowserActivity files = localFiles();
		TextView label = files.findViewById(R.id.empty_label);
		assertEquals("No storage card", label.getText().toString());
		assertEquals(View.VISIBLE, label.getVisibility());
		// No adapter is set at all, not even an empty one.
		assertNull(files.getListView().getAdapter());
	}

	/** The host hands the gallery's answer to the top-level activity, as Android does. */
	private void galleryAnswers(int requestCode, Uri picked) {
		// Reflection reaches Activity's hidden dispatchActivityResult; a null who addresses main
		// itself rather than an embedded child, and RESULT_OK with the URI as data stands for a
		// successful pick.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, null), ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().setData(picked)),
				ClassParameter.from(String.class, "result"));
	}

	@Test
	public void galleryWithoutAnAppOrAPathStartsNoUpload() {
		// Launched without installApps, so no app answers the gallery button's image request.
		launch();
		ShadowActivity shadowMain = Shadow.extract(main);
		// Clears the intents recorded during launch so the asserts below see only what the gallery
		// button starts.
		shadowMain.clearNextStartedActivities();
		// Tab-widget child 2 is the gallery button, the ImageButton beside the two tabs.
		main.getTabWidget().getChildAt(2).performClick();
		assertNull(shadowMain.getNextStartedActivityForResult());
		assertEquals("No application can open this file", ShadowToast.getTextOfLatestToast());
		// no provider answers the first URI; MediaStore has no row for the second
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		for (Uri picked : new Uri[] { Uri.parse("content://org.device.gallery/1"),
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99) }) {
			// The toast is reset each round so the check reads this URI's toast and not the
			// previous one.
			ShadowToast.reset();
			galleryAnswers(1, picked);
			assertNull(shadowMain.getNextStartedActivity());
			assertEquals("The file is not there", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void galleryImageGoesThroughMediaStoreToAnUpload() throws Exception {
		// The root folder of the loopback FTP server; the upload must land there as photo.png.
		File root = LoopbackFtpServer.start();
		File image = new File(Environment.getExternalStorageDirectory(), "photo.png");
		Files.copy(IMAGE.toPath(), image.toPath());
		installApps();
		// MediaStoreStandIn serves the MediaStore authority, so inserting a DATA path yields a
		// content URI that the app can map back to the file.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
		Uri picked = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Preferences for the HOME device choose FTP with an anonymous login, so the upload goes
		// over FTP.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(HOME + "_FTP_OR_SMB", "FTP").putString(HOME + "_FTPUSERNAME", "anonymous")
				.putString(HOME + "_FTPPASSWORD", "").commit();
		launch();
		signIn("demo", "secret");

		main.getTabWidget().getChildAt(2).performClick();
		ShadowActivity shadowMain = Shadow.extract(main);
		ShadowActivity.IntentForResult gallery = shadowMain.getNextStartedActivityForResult();
		assertEquals("org.device.gallery.Pick", gallery.intent.getComponent().getClassName());
		// startActivityForResult also records the gallery intent in the plain started queue;
		// taking it off there lets the next read return the upload intent.
		shadowMain.getNextStartedActivity();
		galleryAnswers(gallery.requestCode, picked);
		Intent upload = shadowMain.getNextStartedActivity();
		// The app resolved the content URI to the image's absolute path and sent that path as the
		// file extra.
		assertEquals(image.getAbsolutePath(), upload.getStringExtra("file"));

		// The upload intent opens the device list by itself; picking device 0 starts the browse
		// screen for a result, which is then built straight from that intent.
		NetgearActivity devices = Robolectric.buildActivity(NetgearActivity.class, upload).setup().get();
		((ListView) devices.findViewById(R.id.list)).performItemClick(null, 0, 0);
		Intent browse = shadowOf(devices).getNextStartedActivityForResult().intent;
		FTPActivity ftp = Robolectric.buildActivity(FTPActivity.class, browse).setup().get();
		// Waiting for readme.txt makes sure the remote listing has loaded before the upload
		// starts.
		row(ftp.getListView(), "readme.txt");
		ftp.findViewById(R.id.uploadButton).performClick();
		// The FTP screen finishes once the upload is complete, and the bytes are then compared
		// with the file in the server's root.
		waitFor(() -> ftp.isFinishing());
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(root, "photo.png").toPath()));
	}
}
