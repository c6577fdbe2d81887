/*
 * A list screen for browsing one SMB device: it first lists the device's shares, then the folders
 * and files inside a connected share, and lets the user download a file to a local folder or, when
 * started with a "file" extra, upload that local file into the current folder. Network actions are
 * sent to a CIFSManager, and results come back through the CIFSListener callbacks, which swap the
 * list adapter and open or close progress dialogs. Shared state ties these together: mShare is
 * null while shares are shown, mDir holds the current folder path, and mProgress is -1 unless a
 * transfer is running. Dialogs and child activities go through the enclosing TabGroupActivity when
 * there is one, and through this activity otherwise.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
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

public class CIFSActivity extends ListActivity implements CIFSListener, DialogCreator, ActivityStarter 
{
    static private final String TAG = "CIFSActivity";
    
    /**
     * Request code for the share settings screen; its result arrives in activityResult, which
     * connects the share when the result is OK.
     */
    static private final int SETTINGS_REQUEST_CODE = 1;
    /**
     * Request code for picking another save folder; SaveFolderListener handles that result itself
     * without checking the code.
     */
    static private final int GET_FOLDER_REQUEST_CODE = 2;
    
    private EditText mFileNameEdit;
    private CIFSManager mCIFSManager;

    /**
     * Path of the folder listed inside mShare; the share root is the empty string sent by
     * OnShareConnected, and goToParent treats null or empty as the root.
     */
    private String mDir;

    /**
     * Name of the connected share, or null while the share list is shown; back, row clicks, the
     * context menu and onStart all branch on this being null.
     */
    private String mShare;

    /**
     * Name reported by OnStartDownload, kept until the download finishes or fails so updateUI can
     * reopen the progress dialog after a restart.
     */
    private String mDownloadingFile;
    /**
     * Running transfer counter: -1 means no transfer, OnStartDownload and OnStartUpload reset it
     * to 0, and each progress callback adds its delta.
     */
    private int mProgress = -1;
    /**
     * Local path from the "file" extra; when set, the screen runs in upload mode and file clicks
     * fill the name field instead of offering a download.
     */
    private String mUploadingFile;

    /**
     * Folder picked through the folder browser; while null, downloads go to the downloads
     * directory.
     */
    public File mSaveFolder;

    /**
     * Ids for the two progress dialogs, also passed to the tab group with this activity as the
     * creator.
     */
    static private final int DIALOG_OPS_PROGRESS = 10; 
    static private final int DIALOG_TRANSFER_PROGRESS = 20;    
    
    /**
     * Set by createDialog and reused later, so showOpsProgress and the progress callbacks depend
     * on createDialog having run first.
     */
    private ProgressDialog mOpsProgressDialog;
    private ProgressDialog mTransferProgressDialog;
    
    /**
     * Lists a folder's contents; a null item stands for the ".." row that leads back up.
     */
    class CIFSAdapter extends ArrayAdapter<SMBFile> {
       private MimeTypeMap mMimeTypes = MimeTypeMap.getSingleton();
       
        public CIFSAdapter(Context context, List<SMBFile> objects) {
            super(context, R.layout.cifs_item, 0, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if no view provided to recycle
            // create new view and set it's
            // contents
            FileItemView view=(FileItemView)convertView;
            if (view==null) {
                view = new FileItemView(CIFSActivity.this);
            }
            final SMBFile file = getItem(position);
            
            // The ".." row and folders share the generic folder icon.
            if (file == null || file.isFolder()) {
                view.setIconResource(SMBFile.getImageId(null, true));
            }
            else {
                // A drawable found from the name's MIME type is cached on the SMBFile so later
                // redraws skip the lookup; when none is found, a fixed icon chosen from the name
                // is used.
                Drawable d = file.getIcon();
                if (d == null) {
                    d = FileWithIcon.getDrawableForMimetype(CIFSActivity.this, file.getName(), mMimeTypes);
                    file.setIcon(d);
                }
                
                if (d != null) {
                    view.setIcon(d);
                } else {
                    view.setIconResource(SMBFile.getImageId(file.getName(), false));
                }
            }
            
           
            
            // The ".." row shows PARENT_FOLDER with empty size and date.
            view.setFileName(file != null ? file.getName() : CIFSManager.PARENT_FOLDER);
            view.setFileSize(file == null ? "" : file.formatSize());
            view.setFileDate(file == null ? "" : file.formatDate());
            
            return view;
        }         
    }
    
    /**
     * Lists share names, with a null entry as the ".." row; every row uses the folder icon.
     */
    class SharesAdapter extends ArrayAdapter<String> {
        public SharesAdapter(Context context, List<String> objects) {
            super(context, R.layout.cifs_item, 0, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if no view provided to recycle
            // create new view and set it's
            // contents
            FileItemView view=(FileItemView)convertView;
            if (view==null) {
                view = new FileItemView(CIFSActivity.this);
            }
            final String share = getItem(position);
            
            view.setIconResource(R.drawable.folder);
            view.setFileName(share != null ? share : CIFSManager.PARENT_FOLDER);
            view.setFileSize("");
            view.setFileDate("");
            
            return view;
        }         
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A "file" extra switches the screen to upload mode and to the layout with the file name
        // field and upload button.
        mUploadingFile = getIntent().getStringExtra("file");
        final boolean uploadFile = mUploadingFile != null;
        setContentView(!uploadFile ? R.layout.cifs_folder : R.layout.cifs_folder_upload);

        final String name = getIntent().getStringExtra("name");
        // The "name" extra selects which device's manager this screen talks to.
        mCIFSManager = CIFSManager.getManager(name, this);
        
        if (uploadFile) {
            File file = new File(mUploadingFile);
            
            // The name field starts with the local file's name and stays disabled until OnDir
            // shows a folder to upload into.
            mFileNameEdit = (EditText)findViewById(R.id.fileName);
            mFileNameEdit.setText(file.getName());
            mFileNameEdit.setEnabled(false);
            
            Button uploadButton = (Button)findViewById(R.id.uploadButton);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    uploadFile();
                }
            });
        }
        
        // Long presses on rows reach onCreateContextMenu, which offers share settings only in the
        // share list.
        registerForContextMenu(getListView());
    }

    /**
     * Builds the two progress dialogs on the tab group when one exists, and stores each in its
     * field for later updates; any other id returns null.
     */
    public Dialog createDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_OPS_PROGRESS:
            Activity topActivity = getParent();
            if (topActivity == null) {
                topActivity = this;
            }
            
            mOpsProgressDialog = new ProgressDialog(topActivity);
            mOpsProgressDialog.setCancelable(false);
            mOpsProgressDialog.setTitle(R.string.pleaseWaitHeader);
            // Indeterminate, since operations such as listing report no size.
            mOpsProgressDialog.setIndeterminate(true);
            
            dialog = mOpsProgressDialog;
            
            break;

        case DIALOG_TRANSFER_PROGRESS:
            Activity parent = getParent();
            if (parent == null) {
                parent = this;
            }
            
            mTransferProgressDialog = new ProgressDialog(parent);
            mTransferProgressDialog.setCancelable(false);
            mTransferProgressDialog.setTitle(R.string.downloading);
            // Horizontal bar whose max is set by showDownloadProgress or showUploadProgress and
            // whose value follows mProgress.
            mTransferProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mTransferProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_transfer), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling is delegated to the manager; this handler changes none of the
                    // screen's own transfer state.
                    mCIFSManager.cancelTransfer();
                }
            });
            
            dialog = mTransferProgressDialog;
            
            break;
        }
        
        return dialog;
    }

    /**
     * Shows the indeterminate dialog through the tab group when present, then sets its message,
     * which needs createDialog to have stored mOpsProgressDialog.
     */
    void showOpsProgress(String title) {        
        final TabGroupActivity topActivity = (TabGroupActivity)getParent();
        if (topActivity != null) {
            topActivity.showDialog(DIALOG_OPS_PROGRESS, this);
        }
        else
        {
            showDialog(DIALOG_OPS_PROGRESS);
        }
        
        mOpsProgressDialog.setMessage(title);
    }


    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Lets Activity.showDialog reach the same builder the tab group uses.
        return createDialog(id);
    }       
    

    /**
     * Finds nothing unless the list holds a CIFSAdapter, that is, inside a share. Folders and the
     * ".." row are skipped, and names match ignoring case.
     */
    private SMBFile findByName(String name) {
        if (!(getListAdapter() instanceof CIFSAdapter)) {
            return null;
        }
        CIFSAdapter adapter = (CIFSAdapter) getListAdapter();
        for (int i=0, c=adapter.getCount(); i<c; ++i) {
            SMBFile item = adapter.getItem(i);
            if (item != null && !item.isFolder()) {
                String itemName = item.getName(); 
                if (itemName.equalsIgnoreCase(name)) {
                    return item;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Uploads to mDir plus a backslash plus the typed name, so at the share root the name
     * report.txt gives \report.txt. If a listed file already has that name in any letter case, the
     * user must confirm the overwrite first.
     */
    protected void uploadFile() {
        final String fileName = mFileNameEdit.getText().toString();
        final String remotePath = mDir + "\\" + fileName;

        if (findByName(fileName) == null) {
            mCIFSManager.uploadFile(mShare, mUploadingFile, remotePath);
        }
        else {
            String message = getString(R.string.overwritePrompt, fileName);
            AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.overwrite_dialog_title)
            .setPositiveButton(
                R.string.overwrite_dialog_ok, 
                new DialogInterface.OnClickListener() {                    
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Same upload as the no-conflict branch, run only after confirmation.
                        mCIFSManager.uploadFile(mShare, mUploadingFile, remotePath);          
                    }
                })
            .setNegativeButton(
                R.string.overwrite_dialog_cancel, 
                new DialogInterface.OnClickListener() {                    
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing to do                        
                    }
                })                
            .setMessage(message).create();
            
            dlg.show();            
        }
    }
    
    /**
     * The dialog's max is the local file's length in bytes cast to int and its value is the
     * current mProgress, so this also restores the dialog after a restart.
     */
    void showUploadProgress() {
        File file = new File(mUploadingFile);
        
        showDialog(DIALOG_TRANSFER_PROGRESS);
        // Retitled because createDialog titles the transfer dialog for downloads.
        mTransferProgressDialog.setTitle(R.string.uploading);
        mTransferProgressDialog.setProgress(mProgress);
        mTransferProgressDialog.setMax((int)file.length());        
    }
    
    @Override
    public void OnStartUpload(String fileName) {
        Log.i(TAG, "OnStartUpload " + fileName);
        // Moving from -1 to 0 marks an upload as running, which updateUI checks.
        mProgress = 0;
        showUploadProgress();
    }
    
    @Override
    public void OnStartOperation(int operationStringID) {
        String operationString = getString(operationStringID);
        Log.i(TAG, "OnStartOperation " + operationString);
        showOpsProgress(operationString);
    }
    
    @Override
    public void OnShares(String[] shares) {
        Log.i(TAG, "OnShares");
        
        // Returning to the share list leaves the current share, so mShare goes back to null and
        // navigation treats the list as top level.
        if (mShare != null) {     
            mCIFSManager.disconnectShare(mShare);
        }
        mShare = null;
        
        // add a fake share used for going back to the list of devices
        ArrayList<String> lShares = new ArrayList<String>();
        // Position 0 is the null ".." row; clicking it calls goToParent, which finishes the screen
        // since no share is open.
        lShares.add(0, null);
        lShares.addAll(Arrays.asList(shares));
        
        // Only the operation dialog closes, so a running transfer keeps its progress dialog.
        hideProgress(false);
        setListAdapter(new SharesAdapter(CIFSActivity.this, lShares));
        getListView().setTextFilterEnabled(true);
        
        // Uploading needs a folder inside a share, so the name field is disabled here and enabled
        // again by OnDir.
        if (mFileNameEdit!=null) {
            mFileNameEdit.setEnabled(false);
        }
    }
    
    /**
     * hideTransfer says whether the transfer dialog closes too: listings pass false, while
     * transfer end and errors pass true.
     */
    void hideProgress(boolean hideTransfer) {
        Log.d(TAG, "hide progress...");
        
        if (mOpsProgressDialog != null) {
            mOpsProgressDialog.dismiss();
        }
        
        if (hideTransfer && mTransferProgressDialog != null) {
            mTransferProgressDialog.dismiss();
        }
    }
    
    @Override
    protected void onStart() {
      super.onStart();
      // The listener is set on every start so callbacks reach this instance once it is visible
      // again.
      mCIFSManager.setCIFSListener(this);
  
      // The share list is fetched only when no share is open; inside a share the current listing
      // stays.
      if (mShare == null) {
        mCIFSManager.getShares();
      }
  
      // Reopens progress dialogs for a transfer still recorded in the fields.
      updateUI();
    }
    
    /**
     * Inside a share, back moves one folder up or, from the root, to the share list; only from the
     * share list does it leave the screen.
     */
    public void onBackPressed() {
        if (mShare != null) {
            goToParent();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The share opened by OnShareConnected is disconnected here, or earlier when another share
        // or the share list replaces it.
        if (mShare != null) {
            mCIFSManager.disconnectShare(mShare);
        }

        final TabGroupActivity topActivity = (TabGroupActivity)getParent();
        if (topActivity != null) {
            // The tab group was asked to show these dialogs, so it is the one told to drop them.
            topActivity.removeDialog(DIALOG_OPS_PROGRESS);
            topActivity.removeDialog(DIALOG_TRANSFER_PROGRESS);
        }
    }
    
    /**
     * Share chosen by the last long press in the share list, read by onContextItemSelected.
     */
    private String contextMenuShare;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        
        // Inside a share, or for any view other than the list, the default context menu is used.
        if (mShare != null || v != getListView()) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }
        
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;        
        // The share is kept in a field because onContextItemSelected gets only the item. The ".."
        // row at position 0 has no share, so it gets no menu.
        contextMenuShare = (String)getListAdapter().getItem(info.position);
        if (contextMenuShare == null) {
            return;
        }
        menu.setHeaderTitle(contextMenuShare);
        // The single item uses the row position as its id, which onContextItemSelected does not
        // read.
        menu.add(0, info.position, 0, R.string.titleEditShareSettings);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
 
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Opens settings for contextMenuShare without connecting afterwards, since
        // activateAfterEdit is false.
        editShareSettings(contextMenuShare, false);
        return true;
    }
    
    /**
     * A download whose name is in the current listing gets the sized transfer bar; otherwise an
     * indeterminate dialog titled with the downloading string is shown. The upload bar shows only
     * while mProgress is 0 or more.
     */
    private void updateUI() {
        Log.d(TAG, "updateUI, downloadingFile = " + (mDownloadingFile == null ? "null" : mDownloadingFile));
      
        if (mDownloadingFile != null) {
            // show download progress
            SMBFile file = findByName(mDownloadingFile);
            if (file != null) {
                showDownloadProgress(file);
            }
            else {
                showOpsProgress(getString(R.string.downloading));
            }
        }

        if (mUploadingFile != null && mProgress >= 0) {
            // show upload progress
            showUploadProgress();
        }
    }

    /**
     * Uses the SMB file's size as max and mProgress as value, so a size of 10000 with mProgress
     * 4096 shows 4096 of 10000.
     */
    void showDownloadProgress(SMBFile file) {
        Log.d(TAG, "Show download progrees for file " + file.getName() + " size = " + Integer.toString(file.getSize()));

        final TabGroupActivity topActivity = (TabGroupActivity)getParent();
        if (topActivity != null) {
            topActivity.showDialog(DIALOG_TRANSFER_PROGRESS, this);
        }
        else
        {
            showDialog(DIALOG_TRANSFER_PROGRESS);
        }        
        
        mTransferProgressDialog.setProgress(mProgress);
        mTransferProgressDialog.setMax(file.getSize());
    }

    @Override
    public void OnDir(String dir, SMBFile[] dirContent) {
        Log.i(TAG, "OnDir ");
        // mDir is taken from the callback so it matches the listing shown; goToParent and
        // uploadFile build paths from it.
        mDir = dir;

        List<SMBFile> files = Arrays.asList(dirContent);
        
        hideProgress(false);
        ArrayList<SMBFile> newList = new ArrayList<SMBFile>();
        // A null first item becomes the ".." row.
        newList.add(null);
        newList.addAll(files);
        files = newList;
        
        setListAdapter(new CIFSAdapter(CIFSActivity.this,files));
        getListView().setTextFilterEnabled(true);
        
        // A folder is now open, so an upload target can be named.
        if (mFileNameEdit!=null) {
            mFileNameEdit.setEnabled(true);
        }
    }    

    @Override
    public void OnSMBError(String error, boolean brokenConnection) {
        Log.i(TAG, "OnSMBError " + error);
        // Any error ends the running transfer: progress back to -1, both dialogs closed and the
        // download name cleared.
        mProgress = -1;
        hideProgress(true);         
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        mDownloadingFile = null;
        // A broken connection closes the screen.
        if (brokenConnection) {
            finish();
        }
    }

    @Override
    public void OnDownloadFinish(final String fileName, boolean success) {
        Log.i(TAG, "OnDownloadFinish " + fileName);
        
        mProgress = -1;
        hideProgress(true);         
        mDownloadingFile = null;
        
        // On success the name is treated as a local path: its last part titles the dialog, and
        // View opens it with FileBrowserActivity.
        if (success) {
            final File file = new File(fileName);

            final String message = getString(R.string.file_downloaded_successfully);
            AlertDialog dlg = new AlertDialog.Builder(dialogOwner())
            .setTitle(file.getName())
            .setPositiveButton(
                R.string.downloaded_dialog_view, 
                new DialogInterface.OnClickListener() {                    
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FileBrowserActivity.viewFile(new File(fileName), CIFSActivity.this);        
                    }
                })
            .setNegativeButton(
                R.string.downloaded_dialog_close, 
                new DialogInterface.OnClickListener() {                    
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing to do                        
                    }
                })                
            .setMessage(message).create();
            
            dlg.show();
        }
    }

    @Override
    public void OnUploadFinish(String fileName, boolean success) {
        Log.i(TAG, "OnUploadFinish " + fileName);
        
        mProgress = -1;
        hideProgress(true);         
        
        // The screen closes after an upload whether or not it succeeded.
        finish();
    }
    
    @Override
    public void OnSMBOperationProgress(int delta) {
        Log.i(TAG, "OnSMBOperationProgress " + Integer.toString(delta));
        // Deltas accumulate, so 4096 then 2048 after a start at 0 shows 6144; the transfer dialog
        // must already exist.
        mProgress += delta;
        mTransferProgressDialog.setProgress(mProgress);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // In the share list, rows are share names.
        if (mShare == null) {
            final String share = (String)l.getItemAtPosition(position);
            if (share == null) {
                // parent dir   
                goToParent();
            }
            else {
                // check if the share has credentials
                if (!mCIFSManager.hasCredentials(share)) {
                    editShareSettings(share, true);
                }
                else {
                    connectShare(share);
                }
            }
        } else {                    
        
            // Inside a share, rows are SMBFile items.
            final SMBFile file = (SMBFile)l.getItemAtPosition(position);
            
            // A null row goes up; a folder is listed and OnDir then updates mDir; in upload mode a
            // file's name is copied into the name field, so uploading hits the overwrite prompt;
            // otherwise a download dialog opens when a downloads directory exists.
            if (file == null) {
                // parent dir    
                goToParent();
            }
            else if (file.isFolder()) {
                // sub dir
                mCIFSManager.dir(mShare, file.getPath());
            } else if (mUploadingFile != null) {
                // else a file (downloading or uploading)                
                mFileNameEdit.setText(file.getName());
            } else if (FileUtils.GetDownloadsDirectory() != null) {
                // else a file (downloading or uploading)
                showDownloadsDialog(file);
            }
        }
    }

    /**
     * With a tab group, activateAfterEdit routes the result to activityResult, where an OK result
     * connects the share; without one the settings screen is started without a result, so no
     * connect follows.
     */
    private void editShareSettings(String share, boolean activateAfterEdit) {
        final Intent i = new Intent(this, ShareSettingsActivity.class);        
        i.putExtra("device", mCIFSManager.getName());
        i.putExtra("share", share);
        
        TabGroupActivity parent = (TabGroupActivity)getParent();
        if (parent != null) {
            if (activateAfterEdit) {
                parent.startActivityForResult(this, i, SETTINGS_REQUEST_CODE);
            }
            else {
                parent.startActivity(i);
            }
        } else {
            startActivity(i);
        }
    }    

    /**
     * Finishes the screen from the share list, returns to the share list from a share's root, and
     * otherwise lists the parent folder.
     */
    private void goToParent() {

        if (mShare == null) {
            finish();
            return;
        }
        
        if (mDir == null || mDir.length()==0) {
            mCIFSManager.getShares();
        } else {
            mCIFSManager.dir(mShare, getParentPath());
        }
    }

    /**
     * Cuts mDir at its last backslash: \a\b becomes \a, and \a becomes the empty string, which
     * goToParent then treats as the share root.
     */
    private String getParentPath() {
        return mDir.substring(0, mDir.lastIndexOf('\\'));
    }

    /**
     * Position 0 shows the current save folder's name and position 1 the choose-other entry that
     * SaveFolderListener reacts to.
     */
    private SpinnerAdapter getFoldersAdapter() {
        ArrayAdapter<CharSequence> folders = new ArrayAdapter<CharSequence>(
            dialogOwner(), 
            android.R.layout.simple_spinner_item,
            new String[] { getSaveFolder().getName(), getString(R.string.choose_other) });
        
        folders.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return folders;
    }

    /**
     * Falls back to the downloads directory until a folder is picked.
     */
    private File getSaveFolder() {
        return mSaveFolder != null ? mSaveFolder : FileUtils.GetDownloadsDirectory();
    }            

    /**
     * Dialogs and their views belong to the tab group, or to this screen when it runs on its own.
     */
    private Activity dialogOwner() {
        return getParent() != null ? getParent() : this;
    }

    /**
     * The save folder is read when OK is pressed, so a folder picked through the spinner while the
     * dialog is open is the one used.
     */
    private void showDownloadsDialog(final SMBFile file) {
        final TabGroupActivity topActivity = (TabGroupActivity)getParent();
        final View contentView = LayoutInflater.from(dialogOwner()).inflate(R.layout.downloads_dialog, null);
        
        final TextView fileNameView = (TextView)contentView.findViewById(R.id.fileName);
        fileNameView.setText(file.getName());

        final Spinner folderSpinner = ((Spinner)contentView.findViewById(R.id.foldersSpinner));
        folderSpinner.setAdapter(getFoldersAdapter());
        folderSpinner.setOnItemSelectedListener(new SaveFolderListener(topActivity, contentView));
        folderSpinner.setPromptId(R.string.choose_folder_title);
        
        AlertDialog dlg = new AlertDialog.Builder(dialogOwner())
        .setTitle(R.string.download_dialog_title)
        .setView(contentView)
        .setPositiveButton(
            R.string.download_dialog_ok, 
            new DialogInterface.OnClickListener() {                    
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    mCIFSManager.downloadFile(mShare, file, getSaveFolder());
                }
            })
        .setNegativeButton(
            R.string.download_dialog_cancel, 
            new DialogInterface.OnClickListener() {                    
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // nothing to do                        
                }
            })                
        .create();
        
        dlg.show();              
    }
    
    /**
     * Handles the folder spinner; picking choose other opens the folder browser through the tab
     * group, with this listener receiving the result.
     */
    class SaveFolderListener implements AdapterView.OnItemSelectedListener, ActivityStarter 
    {
        TabGroupActivity mParent;
        View mContentView;
        
        public SaveFolderListener(TabGroupActivity parent, View contentView) {
            this.mParent = parent;
            this.mContentView = contentView;
        }



        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                long id) {
            
            // Position 0 is the current folder and needs no action.
            if (position == 1) {
                // other folder
                final Intent i = new Intent(CIFSActivity.this, FileBrowserActivity.class);        
                i.putExtra("browse_for_folder", true);
                mParent.startActivityForResult(this, i, GET_FOLDER_REQUEST_CODE);
            }
        }



        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }



        /**
         * An OK result stores the chosen folder and rebuilds the spinner so its first entry shows
         * the new name; any other result moves the selection back to 0 so choose other can be
         * picked again.
         */
        @Override
        public void activityResult(int requestCode, int resultCode, Intent data) {
            final Spinner spinner = ((Spinner)mContentView.findViewById(R.id.foldersSpinner));
            
            switch (resultCode) {
            case Activity.RESULT_OK:
                // The browser returns the folder path in the "folder" extra.
                CIFSActivity.this.mSaveFolder = new File(data.getStringExtra("folder"));
                spinner.setAdapter(getFoldersAdapter());
                break;
            default:
                spinner.setSelection(0);
                break;
            }

        }
    }
    
    private void connectShare(String share) {
        mCIFSManager.connectShare(share);
    }    
    
    /**
     * Only the settings request is handled: an OK result names the share in its "share" extra, and
     * that share is connected.
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case SETTINGS_REQUEST_CODE:
            if (resultCode == Activity.RESULT_OK) {
                final String share = data.getExtras().getString("share"); 
                connectShare(share);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void OnShareConnected(String share) {
        Log.i(TAG, "OnShareConnected " + share);
        // An open share is disconnected before switching, so the previous one is not left
        // connected.
        if (mShare != null) {
            mCIFSManager.disconnectShare(mShare);
        }
        mShare = share;
        
        // Lists the share root; the empty path becomes mDir in OnDir.
        mCIFSManager.dir(mShare, "");
    }

    @Override
    public void OnStartDownload(String fileName) {
        Log.i(TAG, "OnStartDownload " + fileName);
        // Recording the name lets updateUI and onSaveInstanceState show and keep the download's
        // progress.
        mDownloadingFile = fileName;
        mProgress = 0;
        updateUI();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both transfers share the "progress" key, stored as a long and read back as an int.
        if (mDownloadingFile != null) {
            outState.putString("download_file",  mDownloadingFile);
            outState.putLong("progress", mProgress);
        }
        if (mUploadingFile != null) {
            outState.putString("upload_file", mUploadingFile);
            outState.putLong("progress", mProgress);
        }
        // The list's vertical scroll offset, restored in onRestoreInstanceState.
        outState.putInt("scroll_pos", getListView().getScrollY());
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) 
    {
        super.onRestoreInstanceState(state);
        
        // A missing key gives null, clearing that transfer, and updateUI then reopens dialogs for
        // what was saved.
        mDownloadingFile = state.getString("download_file");
        mUploadingFile = state.getString("upload_file");
        mProgress = (int)state.getLong("progress");
        // the saved position is a vertical scroll offset
        getListView().scrollTo(0, state.getInt("scroll_pos"));
        updateUI();
    }

}
