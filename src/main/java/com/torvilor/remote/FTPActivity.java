/*
 * Shows a remote FTP folder as a list and drives browsing, downloads and uploads through the
 * FTPManager looked up by the "name" extra. A "file" extra switches it into upload mode, with a
 * file-name field and an upload button; without it, tapping a file offers to download it into a
 * chosen folder. onStart registers this screen as the manager's listener and then opens settings,
 * lists the folder or connects, and onStop unregisters it. The manager's callbacks then refill the
 * list and drive two progress dialogs. Those dialogs are built by createDialog, through the tab
 * group parent when there is one, and their fields must be set before the show methods touch them.
 */
package com.torvilor.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilor.remote.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FTPActivity extends ListActivity implements FTPListener, DialogCreator {

	private static final String TAG = "FTPActivity";
	private FTPManager mFTPManager;
	private String mDownloadingFile;
	private ProgressDialog mOpsProgressDialog;
	private ProgressDialog mTransferProgressDialog;
	/**
	 * -1 means no transfer is running; 0 or more is the byte count shown by the transfer dialog,
	 * and updateUI reshows upload progress only when it is at least 0.
	 */
	private int mProgress = -1;

	/**
	 * Inside a tab group, the parent shows the dialog and builds it through createDialog, which
	 * assigns mOpsProgressDialog; setMessage relies on that having happened.
	 */
	void showOpsProgress(String description) {
		TabGroupActivity parent = (TabGroupActivity) getParent();

		if (parent != null) {
			parent.showDialog(DIALOG_OPS_PROGRESS, FTPActivity.this);
		} else {
			showDialog(DIALOG_OPS_PROGRESS);
		}

		mOpsProgressDialog.setMessage(description);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu");
		// Clearing first keeps repeated preparation from stacking duplicate items.
		menu.clear();

		MenuInflater ml = getMenuInflater();
		ml.inflate(R.menu.ftp_menu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			// Exit also disconnects the peer service from its leaf, while backToList only closes
			// this screen.
			case R.id.exit:{
				finish();
				P2PService serv = ((RemoteApplication) getApplication()).getP2PService();
				serv.disconnectFromLeaf();
				break;
			} 
			case R.id.backToList:{
				finish();
				break;
			}
		}

	    return super.onOptionsItemSelected(item);
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The progress count is saved only while a download or upload name is recorded; the scroll
		// position is always saved.
		if (mDownloadingFile != null) {
			outState.putString("download_file", mDownloadingFile);
			outState.putInt("progress", mProgress);
		}

		if (mUploadingFile != null) {
			outState.putString("upload_file", mUploadingFile);
			outState.putInt("progress", mProgress);
		}

		outState.putInt("scroll_pos", getListView().getScrollY());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mDownloadingFile = savedInstanceState.getString("download_file");
		mUploadingFile = savedInstanceState.getString("upload_file");
		mProgress = savedInstanceState.getInt("progress");
		// updateUI then reopens whichever progress dialog the restored names and progress call
		// for.
		getListView().scrollTo(0, savedInstanceState.getInt("scroll_pos"));

		updateUI();
	}

	/**
	 * The maximum is the listed size in bytes cast to int, and the progress reuses mProgress so a
	 * recreated screen continues from the last reported count.
	 */
	void showDownloadProgress(FTPFile downloadingFile) {
		Log.d(TAG, "Show download progrees for file " + downloadingFile.getName());
		TabGroupActivity parent = (TabGroupActivity) getParent();

		if (parent != null) {
			parent.showDialog(DIALOG_TRANSFER_PROGRESS, FTPActivity.this);
		} else {
			showDialog(DIALOG_TRANSFER_PROGRESS);
		}

		mTransferProgressDialog.setProgress(mProgress);
		mTransferProgressDialog.setMax((int) downloadingFile.getSize());
	}

	void showUploadProgress() {
		File uploadingFile = new File(mUploadingFile);

		// The title is changed because createDialog builds the transfer dialog with the
		// downloading title, and the maximum comes from the local file's length.
		showDialog(DIALOG_TRANSFER_PROGRESS);
		mTransferProgressDialog.setTitle(R.string.uploading);

		mTransferProgressDialog.setProgress(mProgress);
		mTransferProgressDialog.setMax((int) uploadingFile.length());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removing the managed dialogs lets a later instance rebuild them through its own
		// createDialog and so set its own dialog fields.
		TabGroupActivity parent = (TabGroupActivity) getParent();

		if (parent != null) {
			parent.removeDialog(DIALOG_OPS_PROGRESS);
			parent.removeDialog(DIALOG_TRANSFER_PROGRESS);
		}

	}

	/**
	 * OnDir passes false so a new listing hides only the spinner and leaves any transfer dialog
	 * open.
	 */
	void hideProgress(boolean hideTransfer) {
		Log.d(TAG, "hide progress...");
		if (mOpsProgressDialog != null) {
			mOpsProgressDialog.dismiss();
		}
		if(hideTransfer)
		{
			if (mTransferProgressDialog != null) {
				mTransferProgressDialog.dismiss();
			}
		}
	}

	private static final int DIALOG_OPS_PROGRESS = 0x1;
	private static final int DIALOG_TRANSFER_PROGRESS = 0x2;
	private File mSaveFolder;
	private EditText mFileNameEdit;
	private String mUploadingFile;

	@Override
	protected Dialog onCreateDialog(int id) {

		return createDialog(id);
	}

	/**
	 * The owner is the tab group parent when present, else this screen. Each case stores its
	 * dialog in the field that the show and hide methods use, and an unknown id returns null.
	 * Neither dialog can be cancelled from outside; the transfer dialog's cancel button asks the
	 * manager to stop the transfer.
	 */
	public Dialog createDialog(int id) {
		Dialog dlg = null;
		Activity owner = getParent();
		if (owner == null) {
			owner = this;
		}

		switch (id) {
		case DIALOG_OPS_PROGRESS:
			mOpsProgressDialog = new ProgressDialog(owner);
			mOpsProgressDialog.setCancelable(false);
			mOpsProgressDialog.setTitle(R.string.pleaseWaitHeader);
			mOpsProgressDialog.setIndeterminate(true);
			dlg = mOpsProgressDialog;
			break;
		case DIALOG_TRANSFER_PROGRESS: {
			mTransferProgressDialog = new ProgressDialog(owner);
			mTransferProgressDialog.setCancelable(false);
			mTransferProgressDialog.setTitle(R.string.downloading);
			mTransferProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mTransferProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_transfer), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					mFTPManager.cancelTransfer();

				}
			});
			dlg = mTransferProgressDialog;
			break;
		}
		default:
			break;
		}

		return dlg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUploadingFile = getIntent().getStringExtra("file");
		// A non-null "file" extra picks upload mode, its layout and the prefilled file name.
		final boolean uploadingFile = mUploadingFile != null;

		setContentView(!uploadingFile ? R.layout.ftp_folder : R.layout.ftp_folder_upload);
		final String ftpServerName = getIntent().getStringExtra("name");
		mFTPManager = FTPManager.getManager(ftpServerName, FTPActivity.this);

		if (uploadingFile) {

			File file = new File(mUploadingFile);
			mFileNameEdit = (EditText) findViewById(R.id.fileName);
			mFileNameEdit.setText(file.getName());

			final Button uploadButton = (Button) findViewById(R.id.uploadButton);

			uploadButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					uploadFile();
				}
			});

		}
	}

	/**
	 * The typed name is compared case-insensitively with listed files through findByName; a new
	 * name uploads at once, and an existing one asks before overwriting.
	 */
	protected void uploadFile() {
		final String fileName = mFileNameEdit.getText().toString();

		if (findByName(fileName) == null) {
			mFTPManager.uploadFile(mUploadingFile, fileName);
		} else {
			String message = getString(R.string.overwritePrompt, fileName);

			Dialog dlg = new AlertDialog.Builder(FTPActivity.this).setTitle(R.string.overwrite_dialog_title).setPositiveButton(R.string.overwrite_dialog_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					mFTPManager.uploadFile(mUploadingFile, fileName);
				}
			}).setNegativeButton(R.string.overwrite_dialog_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setMessage(message).create();
			dlg.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Set here and cleared in onStop, so manager callbacks reach this screen only while it is
		// started.
		mFTPManager.setFTPListener(this);
		
		// new FTP?
		if (mFTPManager.isNew()) {
			Intent intent = new Intent(this, FTPSettingsActivity.class);

			intent.putExtra("name", mFTPManager.getName());
	
			TabGroupActivity parentActivity = (TabGroupActivity) getParent();
	
			// Inside a tab group the settings screen opens as a child of the group, otherwise as a
			// normal activity.
			if (parentActivity != null) {
				parentActivity.startChildActivity("FTPSettingsActivity", intent);
			} else {
				startActivity(intent);
			}
		}
		else if (mFTPManager.isConnected()) {
			mFTPManager.dir();
		}
		else {
			// Connecting leads to OnConnected, which requests the listing.
			mFTPManager.connect();
		}

		updateUI();
	}

	/**
	 * A download needs its size from the current listing for detailed progress; if the file is not
	 * listed yet, an indeterminate "downloading" spinner is shown instead.
	 */
	private void updateUI() {
		Log.d(TAG, "updateUI, downloadingFile = " + (mDownloadingFile == null ? "null" : mDownloadingFile));

		if (mDownloadingFile != null) {
			FTPFile f = findByName(mDownloadingFile);

			if (f != null) {
				showDownloadProgress(f);
			} else {
				showOpsProgress(getString(R.string.downloading));
			}
		}

		if (mUploadingFile != null && mProgress >= 0) {
			showUploadProgress();
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		mFTPManager.setFTPListener(null);
	}

	public void OnConnected() {
		Log.i(TAG, "OnConnected");
		mFTPManager.dir();

	}

	/**
	 * The id is a string resource whose text becomes the spinner message.
	 */
	public void OnStartOperation(int operationId) {
		String message = getString(operationId);

		Log.i(TAG, "OnStartOperation " + message);
		showOpsProgress(message);

	}

	public void OnDisconnected(String errorMessage) {
		Log.i(TAG, "OnDisconnected " + errorMessage);

		// A null or empty message closes the screen without a toast.
		if (errorMessage != null && errorMessage.length() > 0) {
			Toast.makeText(FTPActivity.this, errorMessage, Toast.LENGTH_LONG).show();
		}

		finish();
	}

	/**
	 * Outside the root a null entry is put first; it is drawn as the parent-folder row and handled
	 * as "go up" in onListItemClick. For example, [a, b] in a subfolder becomes [null, a, b].
	 */
	public void OnDir(FTPFile[] files) {

		Log.i(TAG, "OnDir ");
		List<FTPFile> allFiles = Arrays.asList(files);

		hideProgress(false);

		if (!mFTPManager.isRoot()) {
			ArrayList<FTPFile> all = new ArrayList<FTPFile>();
			all.add(null);
			all.addAll(allFiles);

			allFiles = all;
		}

		setListAdapter(new FTPAdapter(this, allFiles));
		getListView().setTextFilterEnabled(true);

	}

	/**
	 * Both dialogs are hidden and the transfer state is reset, so a later updateUI shows no stale
	 * progress; a final error closes the screen.
	 */
	public void OnFTPError(String errorMessage, boolean finalError) {
		Log.i(TAG, "OnFTPError " + errorMessage);

		mProgress = -1;
		hideProgress(true);

		Toast.makeText(FTPActivity.this, finalError ? "Connection broken" : errorMessage, Toast.LENGTH_LONG).show();
		mDownloadingFile = null;
		if (finalError) {
			finish();
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FTPFile f = (FTPFile) l.getItemAtPosition(position);

		// Checks run in order: the null row goes up, a folder is entered, upload mode copies the
		// name into the field, and otherwise a download is offered when a downloads directory
		// exists.
		if (f == null) {
			mFTPManager.changeDir(FTPManager.PARENT_FOLDER);
		} else if (f.isFolder()) {
			mFTPManager.changeDir(f.getName());
		} else if (mUploadingFile != null) {
			mFileNameEdit.setText(f.getName());
		} else if (FileUtils.GetDownloadsDirectory() != null) {
			showDownloadsDialog(f);
		}
	}

	/**
	 * Position 1 is the "choose other" item from getFoldersAdapter. Picking it opens a folder
	 * browser through the tab group parent, which returns the result to activityResult. On OK the
	 * chosen folder becomes mSaveFolder and the adapter is rebuilt so item 0 shows its name;
	 * otherwise the selection returns to item 0.
	 */
	class SaveFolderListener implements AdapterView.OnItemSelectedListener, ActivityStarter {

		TabGroupActivity mParent;
		View mContentView;

		public SaveFolderListener(TabGroupActivity activity, View contentView) {
			mParent = activity;
			mContentView = contentView;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == 1) {
				Intent intent = new Intent(FTPActivity.this, FileBrowserActivity.class);

				intent.putExtra("browse_for_folder", true);
				mParent.startActivityForResult(this, intent, GET_FOLDER_REQUEST_CODE);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

		public void activityResult(int requestCode, int resultCode, Intent data) {
			Spinner spinner = (Spinner) mContentView.findViewById(R.id.foldersSpinner);

			switch (resultCode) {
			case Activity.RESULT_OK:
				mSaveFolder = new File(data.getStringExtra("folder"));
				// Change adapter text!
				spinner.setAdapter(getFoldersAdapter());
				break;

			default:
				spinner.setSelection(0);
				break;
			}
		}

	}

	protected static final int GET_FOLDER_REQUEST_CODE = 0x01;

	/**
	 * The download button reads getSaveFolder at click time, so a folder picked through the
	 * spinner takes effect.
	 */
	private void showDownloadsDialog(final FTPFile file) {
		final TabGroupActivity parent = (TabGroupActivity) getParent();

		// The spinner listener is built from the TabGroupActivity parent.
		LayoutInflater li = LayoutInflater.from(dialogOwner());
		View contentView = li.inflate(R.layout.downloads_dialog, null);

		TextView tv = (TextView) contentView.findViewById(R.id.fileName);

		tv.setText(file.getName());

		Spinner sp = (Spinner) contentView.findViewById(R.id.foldersSpinner);
		sp.setAdapter(getFoldersAdapter());
		sp.setOnItemSelectedListener(new SaveFolderListener(parent, contentView));
		sp.setPromptId(R.string.choose_folder_title);

		Dialog dlg = new AlertDialog.Builder(dialogOwner()).setTitle(R.string.download_dialog_title)
				.setView(contentView)
				.setPositiveButton(R.string.download_dialog_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						mFTPManager.downloadFile(file.getName(), getSaveFolder());
					}
				}).setNegativeButton(R.string.download_dialog_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).create();
		dlg.show();
	}

	/**
	 * Item 0 is the current save folder's name and item 1 opens the folder browser.
	 */
	private SpinnerAdapter getFoldersAdapter() {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(dialogOwner(),
				android.R.layout.simple_spinner_item, new String[] {
						getSaveFolder().getName(), getString(R.string.choose_other)
				});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private File getSaveFolder() {
		// Falls back to the downloads directory until a folder is picked.
		return mSaveFolder != null ? mSaveFolder : FileUtils.GetDownloadsDirectory();
	}

	/**
	 * Dialogs and their views belong to the tab group, or to this screen when it runs on its own.
	 */
	private Activity dialogOwner() {
		return getParent() != null ? getParent() : this;
	}

	/**
	 * Rows reuse convertView. A file's icon is looked up by mime type once and cached on the
	 * FTPFile, with a resource icon as fallback. Folders and the null parent row get the folder
	 * icon, and the null row is labelled PARENT_FOLDER with a blank size and date.
	 */
	class FTPAdapter extends ArrayAdapter<FTPFile> {

		MimeTypeMap mMimeTypes = MimeTypeMap.getSingleton();

		public FTPAdapter(Context context, List<FTPFile> allFiles) {
			super(context, R.layout.ftp_item, 0, allFiles);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileItemView view = (FileItemView) convertView;

			if (view == null) {
				view = new FileItemView(FTPActivity.this);
			}

			FTPFile file = getItem(position);

			if (file != null && !file.isFolder()) {
				Drawable d = file.getIcon();

				if (d == null) {
					d = FileWithIcon.getDrawableForMimetype(FTPActivity.this, file.getName(), mMimeTypes);
					file.setIcon(d);
				}

				if (d != null) {
					view.setIcon(d);
				} else {
					view.setIconResource(FTPFile.getImageId(file.getName(), false));
				}
			} else {
				view.setIconResource(FTPFile.getImageId(null, true));
			}

			view.setFileName(file != null ? file.getName() : FTPManager.PARENT_FOLDER);
			view.setFileSize(file == null ? "" : file.formatSize());
			view.setFileDate(file == null ? "" : file.formatDate());

			return view;
		}

	}

	public void OnChgDir(String dirName) {
		Log.i(TAG, "OnChgDir " + dirName);
		mFTPManager.dir();
	}

	/**
	 * Skips the null parent entry and folders. Before the first listing, which sets the adapter, it
	 * finds nothing.
	 */
	private FTPFile findByName(String fileName) {
		FTPAdapter listAdapter = (FTPAdapter) getListAdapter();
		if (listAdapter == null) {
			return null;
		}

		for (int i = 0; i < listAdapter.getCount(); i++) {
			FTPFile ftpFile = listAdapter.getItem(i);

			if (ftpFile != null) {
				// Folders are skipped and names match case-insensitively, so "A.txt" matches
				// "a.txt".
				if (!ftpFile.isFolder() && ftpFile.getName().equalsIgnoreCase(fileName)) {
					return ftpFile;
				}
			}
		}

		return null;
	}

	public void OnStartDownload(String file) {
		Log.i(TAG, "OnStartDownload " + file);
		// Recording the name and a zero count lets updateUI, and any later restore, show the
		// download dialog.
		mDownloadingFile = file;
		mProgress = 0;
		updateUI();
	}

	public void OnDownloadFinish(final String file, boolean success) {
		Log.i(TAG, "OnDownloadFinish " + file);
		// State is cleared before the result dialog, and a successful download offers to open the
		// saved file.
		mProgress = -1;
		hideProgress(true);

		mDownloadingFile = null;

		if (success) {
			File f = new File(file);
			String message = getString(R.string.file_downloaded_successfully);

			Dialog dlg = new AlertDialog.Builder(dialogOwner()).setTitle(f.getName())
					.setPositiveButton(R.string.downloaded_dialog_view, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							FileBrowserActivity.viewFile(new File(file), FTPActivity.this);
						}
					}).setNegativeButton(R.string.downloaded_dialog_close,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).setMessage(message).create();
			dlg.show();
		}
	}

	public void OnFTPOperationProgress(int bytesDone) {
		Log.i(TAG, "OnFTPOperationProgress " + Integer.toString(bytesDone));
		// The count is kept in mProgress so a recreated screen can show it again.
		mProgress = bytesDone;
		mTransferProgressDialog.setProgress(bytesDone);
	}

	public void OnStartUpload(String file) {
		Log.i(TAG, "OnStartUpload " + file);
		mProgress = 0;
		showUploadProgress();
	}

	/**
	 * The screen closes after every upload, whether or not it succeeded.
	 */
	public void OnUploadFinish(String file, boolean success) {
		Log.i(TAG, "OnUploadFinish " + file);
		mProgress = -1;
		hideProgress(true);

		finish();
	}

	@Override
	public void onBackPressed() {
		// Back moves up one folder until the root is reached, and only there leaves the screen.
		if (!mFTPManager.isRoot())
			mFTPManager.changeDir(FTPManager.PARENT_FOLDER);
		else
			super.onBackPressed();
	}

}
