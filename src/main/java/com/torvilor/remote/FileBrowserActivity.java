/*
 * Lists a folder on external storage and lets the user open subfolders, go back up, open files in
 * another app, or long-press a file to upload, view or delete it. With the "browse_for_folder"
 * extra it shows only folders and returns the chosen path as the "folder" result. A worker thread
 * lists the folder and posts the result to the UI thread. There a FileAdapter shows it and a
 * ThumbnailLoader starts, whose update messages make the list redraw. browseFolder and
 * onBackPressed change mCurDir and call updateList, which rescans only when the folder's
 * modification time has changed.
 */
package com.torvilor.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilor.remote.utils.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileBrowserActivity extends ListActivity implements DialogCreator
{
	/**
	 * Shared MIME map handed to each FileWithIcon so it can pick an icon for the file's type.
	 */
	MimeTypeMap     mMimeTypes;
	
    private ProgressBar mProgress;
    private TextView    mEmptyLabel;

    /**
     * Folder being shown. It stays null when storage is removed or no folder could be chosen, and
     * updateList then shows only the empty label.
     */
    private File mCurDir;
    /**
     * External storage root. The ".." row is hidden here, and back leaves the activity when
     * mCurDir equals it.
     */
    private File mRootDir;    
    
    private static final String TAG = "FileBrowserActivity";

    /**
     * Set by createDialog. onCreateContextMenu reads it right after showDialog to retitle the
     * dialog for the pressed file.
     */
    private AlertDialog    mActionsDialog;
    private boolean    	   mBrowseForFolder;
    /**
     * Loader for the list now on screen. Its cancel flag is set whenever that list is replaced or
     * the activity is destroyed.
     */
    private ThumbnailLoader mThumbnailLoader;
    /**
     * Created in onCreate on the UI thread, so the loader's messages are handled there and
     * forwarded to handleMessage.
     */
    private Handler         currentHandler;
    /**
     * File the actions dialog and its delete confirmation act on; set on long press before the
     * dialog is shown.
     */
    private File           mActiveFile;
    
    // Sets up the local file browser
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	// Check intent. there can be two reasons of calling this activity:
    	// browse for folder so user can choose download location
    	// Or
    	// browse files for upload
    	if(getIntent().getExtras() != null)
    	{
    		// getBoolean gives false when the extra is missing, so upload mode is the default.
    		mBrowseForFolder = getIntent().getExtras().getBoolean("browse_for_folder");    		
    	}
    	else
    	{
    		mBrowseForFolder = false;
    	}
    	  
        if(mBrowseForFolder)
        {
        	setContentView(R.layout.browse_for_folder);

        	Button chooseButton = (Button) findViewById(R.id.chooseButton);
        	chooseButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					Intent result = new Intent();
					
					// Returns the folder currently shown as an absolute path.
					result.putExtra("folder", mCurDir.getAbsolutePath());
					setResult(Activity.RESULT_OK, result);
					finish();
				}        		
        	});
        }
        else
        {
            setContentView(R.layout.downloads);
        }
    	getListView().setTextFilterEnabled(true);
            	
    	mProgress = (ProgressBar) findViewById(R.id.progress_large);
    	mEmptyLabel = (TextView)  findViewById(R.id.empty_label);
	    
	    registerForContextMenu(getListView());
	    
	    // Initialize current local folder.
	    mRootDir = null;
        Log.i(TAG, "SDCard state: " + Environment.getExternalStorageState());
        // Any state other than removed is tried; whether a root is used then depends on the
        // directory existing.
        if(!Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState()))
        {
        	File dirEx = Environment.getExternalStorageDirectory(); 
    		if(!dirEx.exists()) 
        	{
    			dirEx = null;
        	}
    	    mRootDir = dirEx;
        	// Upload mode opens the downloads folder first and folder mode the root; a null
        	// downloads folder falls back to the root below.
        	mCurDir = mBrowseForFolder ? mRootDir : FileUtils.GetDownloadsDirectory();
        	
        	if(mCurDir == null)
        	{
        		mCurDir = mRootDir;
        	}
        }
        Log.i(TAG, "Directory " + Environment.getExternalStorageDirectory().getAbsolutePath()  
		+ "exists = " + Boolean.toString(mRootDir != null));
        
        // No usable storage root, so the empty label explains that the media is missing.
        if(mRootDir == null)
        {
    		mEmptyLabel.setText(R.string.media_removed);    		
        }
        
		currentHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){				
				FileBrowserActivity.this.handleMessage(msg);
			}
		};
		
		mMimeTypes = MimeTypeMap.getSingleton(); 

		// Set before any loader starts so every thumbnail is made 48 high.
		ThumbnailLoader.setThumbnailHeight(48);
    }
    
    @Override
	protected void onResume()
    {
    	super.onResume();
    	// Runs on every return to the screen; the modification-time check in updateList makes an
    	// unchanged folder cost no rescan.
    	updateList();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();    

        // The actions dialog is hosted by the parent tab group; removing it makes the next
        // showDialog build a new one via createDialog.
        TabGroupActivity	parent = (TabGroupActivity)getParent();
		if(parent != null)
        	parent.removeDialog(DIALOG_ACTIONS);
		
        if(mThumbnailLoader != null)
        {
        	mThumbnailLoader.cancel = true;
        	mThumbnailLoader = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	Log.d(TAG, "onListItemClick " + Integer.toString(position));
    	
    	// A null item is the ".." row added by updateList.
    	FileWithIcon fileEx = (FileWithIcon) l.getItemAtPosition(position);
    	if(fileEx == null)
    	{
    		// "..", navigate to parent directory

    		// Do nothing in root
    		if(!isRootFolder())
    		{
    			browseFolder(mCurDir.getParentFile());    			
    		}
    	}
    	else
    	{
    		File file = fileEx.getFile();
    		if(file.isDirectory()) 
	    	{
	    		browseFolder(file);
	    	}
	    	else
	    	{
	    		viewFile(file, this);
	    	}
    	}
    }
    
    private boolean isRootFolder()
    {
    	// A null folder counts as root so back and ".." never call getParentFile on null.
    	return mCurDir == null || mCurDir.equals(mRootDir);
    }
    
    /**
     * Long press on a file shows the actions dialog for it.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	FileWithIcon	fileEx = ((FileWithIcon) (getListView()).getItemAtPosition(info.position));

		if(fileEx != null)
		{
			File file = fileEx.getFile();
	    	// Folders get no actions dialog; only files can be uploaded, viewed or deleted.
	    	if(!file.isDirectory()) 
	    	{
	    		mActiveFile = file;
				// Show the actions dialog for the selected file
		    	TabGroupActivity	parent = (TabGroupActivity)getParent();
				// mActiveFile is set first because createDialog reads its name. The title is set
				// again afterwards because a dialog that is reused keeps the first file's title.
				parent.showDialog(DIALOG_ACTIONS, this);

				mActionsDialog.setTitle(file.getName());
	    	}    			
		}
    }

    // Opens selected folder
    private void browseFolder(File folder)
    {
    	Log.d(TAG, "browseFolder " + folder.getAbsolutePath());
    	
    	// Zero forces updateList to rescan, even if the new folder's timestamp equals the old
    	// one's.
    	mLastModified = 0;
    	mCurDir = folder;    	
    	updateList();
    }
    
    /**
     * Modification time of mCurDir when it was last scanned; 0 means no valid scan.
     */
    private long mLastModified;
    /**
     * Counts the scans started. Only the latest one's result is shown.
     */
    private int mScanCount;
    /**
     * Shows the empty label when there is no folder. Starts a background scan when the folder is
     * new or changed. Otherwise it keeps the current list.
     */
    private void updateList()
    {    	
    	Log.i(TAG, "updateList ");
    	    	
    	if(mCurDir == null)
    	{
    		setListAdapter(null);
    		mProgress.setVisibility(View.INVISIBLE);
    		mEmptyLabel.setVisibility(View.VISIBLE);    			
    	}
    	else if(mLastModified == 0 || mLastModified != mCurDir.lastModified())
    	{
    		// The old list is cleared and the spinner shown while the scan runs.
    		setListAdapter(null);
        	mProgress.setVisibility(View.VISIBLE);
    		mEmptyLabel.setVisibility(View.INVISIBLE);

        	mLastModified = mCurDir.lastModified();
        	
        	// The old loader is stopped so it does not keep updating entries of a list that is
        	// being replaced.
        	if(mThumbnailLoader != null)
        	{
        		mThumbnailLoader.cancel = true;
        		mThumbnailLoader = null;
        	}
        	
        	// Created here on the UI thread so the posted result runs there.
        	final Handler uiHandler = new Handler();
        	// Example: a scan of folder A gets number 3; opening folder B starts scan 4, so when A
        	// finishes, 3 differs from 4 and its result is dropped.
        	final int scan = ++mScanCount;
        	
        	Runnable r = new Runnable(){
        		public void run() {
        			Log.d(TAG, "Update folder content...");
        			
        			final List<FileWithIcon>	data;
        	
        			// Build directory content
        			if(mCurDir != null)
        			{
        				data = new ArrayList<FileWithIcon>();
        		
        				// Add ".." entry outside the root
        				if(!mCurDir.equals(mRootDir))
        				{
        					// Null stands for "..", which the adapter draws with a folder icon and
        					// the click handler treats as the parent.
        					data.add(null);
        				}
        		
        				// listFiles gives null if the path is not a readable directory; the list
        				// then holds at most "..".
        				File[] files = mCurDir.listFiles();
        				if(files != null)
        				{
        					// Directories first, then by name
        					Arrays.sort(files, new Comparator<File>(){
        						public int compare(File file1, File file2) {
        							// Example: folder "b" sorts before file "a.txt". Names compare
        							// with String.compareTo, so case counts and "Z" comes before
        							// "a".
        							if(file1.isDirectory() && !file2.isDirectory()) return -1;
        							if(!file1.isDirectory() && file2.isDirectory()) return 1;
        						
        							return file1.getName().compareTo(file2.getName());
        						}
        					});	
        			
        					Log.d(TAG, "Folder " + mCurDir.getAbsolutePath() + " contains " + 
        							Integer.toString(files.length) + " files");

        					for(File file : files)
        					{
        						// In browseForFolder mode, don't show files
        						if(file.isDirectory() || !mBrowseForFolder)
        						{
        							Log.d(TAG, "Add file " + file.getName());
        							// Each FileWithIcon queries the package manager for an icon,
        							// which is why this runs off the UI thread.
        							data.add(new FileWithIcon(file, FileBrowserActivity.this, mMimeTypes));
        						}
        					}		
        				}	
        				
                		// The adapter, views and loader are only touched on the UI thread. A scan
                		// that a later one replaced, or that ends after the screen is gone, is
                		// dropped, so the list shows the current folder.
                		uiHandler.post( new Runnable() {
                			public void run() {
                				if(scan != mScanCount || isDestroyed())
                				{
                					return;
                				}
                				Log.d(TAG, "Update list adapter");

                				mProgress.setVisibility(View.INVISIBLE);
                				mEmptyLabel.setVisibility(View.VISIBLE);
                				
                				setListAdapter(new FileAdapter(FileBrowserActivity.this, data));

                				// Load icons for all files in current folder
                				mThumbnailLoader = new ThumbnailLoader(data, currentHandler, FileBrowserActivity.this);
                				mThumbnailLoader.start();
                			}
                		});
        			}
        		}
        	};        		

        	// Each scan runs on a new thread; the scan number, not the thread, decides which
        	// result is kept.
        	new Thread(r).start();
        	Log.i(TAG, "Exit updateList ");
    	}
    	else
    	{
    		Log.i(TAG, "don't need update");
    	}
    }
    
	/**
	 * Id shared by showDialog, createDialog and removeDialog in onDestroy.
	 */
	private static final int DIALOG_ACTIONS = 1;
	@Override
	public Dialog createDialog(int id) 
	{
		Dialog dlg = null;

		switch ( id ) 
		{
			case DIALOG_ACTIONS:

				// Show dialog that offers:
				// 'Upload this file to remote accessible memory'
				// 'Preview file'
				// 'Delete file'
				mActionsDialog = new AlertDialog.Builder( getParent() )
						.setTitle(mActiveFile.getName())
						.setItems(R.array.action_dialog_items,  new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                // The item index follows R.array.action_dialog_items: 0 uploads, 1
				                // views, 2 asks to delete. The array's order must match these
				                // cases.
				                switch(which)
				                {
				                case 0:
				                	uploadFile();
				                	break;
				                	
				                case 1:
				                	viewFile();
				                	break;
				                	
				                case 2:
           							String message = String.format(getString(R.string.delete_dialog_message_template), mActiveFile.getName());
           							Dialog dlg = new AlertDialog.Builder(getParent())
           				    		.setTitle(R.string.delete_dialog_title)
           				    		.setPositiveButton(R.string.delete_dialog_ok, new DialogInterface.OnClickListener() {
     								
                                    public void onClick(DialogInterface dialog, int whichButton) 
                                    {
                                		// The list refreshes because removing a file changes the
                                		// folder's modification time, which updateList compares
                                		// with mLastModified.
                                		mActiveFile.delete();
                						updateList();                                		
                                    }
                                })
                                .setNegativeButton(R.string.delete_dialog_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
               					.setMessage(message)
               					.create();
           							dlg.show();
               					break;
				                }
				        }
				    })
				.create();
				dlg = mActionsDialog;
				break;
		}
		return dlg;
	}	

    /** 
     * A ListAdapter that manages a ListView backed by an array of FileWithIcons.
     */
    class FileAdapter extends ArrayAdapter<FileWithIcon> 
    {
    	public FileAdapter(Context context, List<FileWithIcon> data)
        {
            super(context, R.layout.ftp_item,  // This resource ID isn't used!
                    R.id.fileName, // This is the important one.
                    data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// Every row this adapter makes is a FileItemView, so a recycled view can be cast and
        	// refilled.
        	FileItemView fileItemView = (FileItemView) convertView;
        	if(fileItemView == null)
        	{
        		fileItemView = new FileItemView(FileBrowserActivity.this);
        	}
        		
        	FileWithIcon    fileEx = getItem(position);
        	File            file = (fileEx == null) ? null : fileEx.getFile();
        	
        	// The ".." row and folders get the folder icon.
        	if(file == null || file.isDirectory())
        	{
            	fileItemView.setIconResource(SMBFile.getImageId(null, true));
        	}
        	else
        	{
        		// An icon held by FileWithIcon wins; otherwise an icon is chosen from the file
        		// name's type.
        		if(fileEx.getIcon() != null)
        		{
        			fileItemView.setIcon(fileEx.getIcon());
        		}
        		else
        		{
        			fileItemView.setIconResource(SMBFile.getImageId(file.getName(), false));        			
        		}
        	}
        	
            fileItemView.setFileName((file != null) ? file.getName() : "..");
            // The ".." row has no size or date.
            fileItemView.setFileSize((file == null) ? "" : formatSize(file));
            fileItemView.setFileDate((file == null) ? "" : formatDate(file));
           
            return fileItemView;
        }
        
        private String formatDate(File file)
        {
        	String str;
        	if(file.isDirectory())
        	{
        		str = "";
        	}
        	else
        	{
                Date date = new Date(file.lastModified());
                // Date only, in the default locale's format.
                DateFormat dateFormat = DateFormat.getDateInstance();
        		str = dateFormat.format(date);        		
        	}
        	return str; 
        }

        private String formatSize(File file)
        {
        	// Integer division rounds down: 1500 bytes shows "1 KB" and anything under 1024 bytes
        	// shows "0 KB".
        	return (file.isDirectory()) ? "" : Long.toString(file.length() / 1024L) + " KB";
        }
    }
    
	/*
	 * View selected file from local file system 
	 */	
	static void viewFile(File file, Activity act)
	{
		// Find subtype of media file, depending on file extension
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton(); 
		// An unknown extension gives a null MIME type, and the intent is then sent with only the
		// URI.
		String	    ext = FileUtils.getExtension(file.getName());
		String mimeType = mimeTypes.getMimeTypeFromExtension(ext);
    	
		if(!file.exists())
		{
			// Warn that file does not exist
    		Toast.makeText(act, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
		} 
		else
		{
		    // Call corresponding system activity. 
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A file URI pointing at the local path.
			Uri    data   = Uri.fromFile(file);
			intent.setDataAndType(data, mimeType);
			try
			{  
				act.startActivity(intent);
			}  
			catch(ActivityNotFoundException e)
			{  
				// No installed app handles this type, so the user is told instead of the activity
				// failing.
				Toast.makeText(act, R.string.application_not_available, Toast.LENGTH_SHORT).show();
			}  
		}
	}
	
	/**
	 * Views the file chosen in the actions dialog.
	 */
	protected void viewFile()
	{
		viewFile(mActiveFile, this);
	}
	
	protected void uploadFile()
	{
		// NetgearActivity receives the absolute path in the "file" extra.
		Intent i = new Intent(this, NetgearActivity.class);
		i.putExtra("file", mActiveFile.getAbsolutePath());
		startActivity(i);
	}

	private void handleMessage(Message message)
	{
		switch(message.what)
		{
		// Only thumbnail updates are handled; other messages are ignored.
		case ThumbnailLoader.MSG_THUMBNAIL_UPDATE:
			// Force the list to be repopulated with the new thumbnails.
			if(getListAdapter() != null)
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			break;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back steps up one folder until the root, then leaves the activity as usual.
		if(!isRootFolder())
		{
			browseFolder(mCurDir.getParentFile());
		}
		else
		{
			super.onBackPressed();
		}
	}
}
