/*
 * Keeps one FTP session object per peer name, holding the login kept in shared preferences, the
 * current remote path and a cached folder listing. Public requests such as connect, dir,
 * changeDir, downloadFile and uploadFile tell the listener an operation has started, then call a
 * native method on a new thread. The private on... methods update connected, mPath, mDirContent
 * and mProgress and post listener calls through mHandler. Instances come from getManager, are
 * registered in allManagers by name, and are removed by destroy or destroyAll, which also call the
 * native Destroy.
 */
package com.torvilor.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class FTPManager {
	
	private static final String TAG = "FTPManager";
	
	/**
	 * Registry keyed by peer name; the constructor adds each new instance, so getManager(name,
	 * context) returns the same object on later calls until destroy removes it.
	 */
	static private Map<String, FTPManager> allManagers = new HashMap<String, FTPManager>();
	
	private static final String FTP_USERNAME = "FTPUSERNAME";
	private static final String FTP_PASSWORD = "FTPPASSWORD";
	private static final String ANONYMOUS_PASSWORD = "ftp@ftp.com";
	
	static final String ANONYMOUS = "anonymous";
	static final String PARENT_FOLDER = "..";
	
	private static final boolean ASYNC_OPERATIONS = true;
	
	private String mUsername;
	private String mPassword;
	private String mName;
	
	private Context mContext;
	private FTPListener listener;
	
	
	private boolean connected = false;
	/**
	 * Created with the constructing thread's looper, so every listener call posted through it runs
	 * on that thread rather than on the worker threads started below.
	 */
	private Handler mHandler = new Handler();
	
	private boolean isNew;
	/**
	 * Coalesces progress reports so at most one post is queued at a time. Taking mProgress and
	 * resetting it to -1 in one step lets the next report queue another.
	 */
	private Runnable mProgressUpdater = new Runnable() 
	{ 
	      public void run()  
	      { 
	    	  int progress;
	    	  synchronized( FTPManager.this ){
	    		  progress = mProgress;
	    		  mProgress = -1;
	    	  }
	    	  		  if( listener != null ){
	    			  listener.OnFTPOperationProgress( progress );
	    		  }
	      } 
	}; 
	/**
	 * -1 means no update is queued; any other value is the latest progress not yet delivered.
	 */
	private int mProgress = -1;
	
	/**
	 * Names of the folders entered below the starting folder; its depth is what isRoot tests.
	 */
	private Stack<String> mPath = new Stack<String>();
	private FTPFile[] mDirContent = null;
	
	/**
	 * Set by cancelTransfer and read by onFTPOperationProgress; each new download or upload clears
	 * it first.
	 */
	private boolean m_cancelTransfer = false;
	
	static public FTPManager getManager(final String nasName, Context context){
		FTPManager mgr = allManagers.get(nasName);
		if( mgr == null ){
			mgr = new FTPManager( nasName, context );
		}
		return mgr;
	}
	
	static public FTPManager getManager(final String name){
		return allManagers.get(name);
	}
	
	static public void destroyAll(){
		// Iterates over a copy because destroy removes entries from allManagers, which would break
		// iteration over the live map.
		Map<String, FTPManager> mgrs = new HashMap<String, FTPManager>(allManagers);
		for( FTPManager mgr : mgrs.values() ){
			mgr.destroy();
		}
		allManagers.clear();
	}
	
	public void destroy(){
		allManagers.remove(mName);
		Destroy(mName);
	}
	
	/**
	 * Private, so instances come only from getManager; it registers itself, loads credentials,
	 * then initializes the native side with the app's private files folder.
	 */
	private FTPManager(final String nasName, Context context ){
		allManagers.put(nasName, this);
		mName = new String(nasName );
		mContext = context;
		loadData();
		
		Initialize( nasName, context.getFilesDir().getAbsolutePath() );
	}
	
	/**
	 * Falls back to anonymous login and marks the entry new unless both keys exist; for a peer
	 * named "nas1" the keys are "nas1_FTPUSERNAME" and "nas1_FTPPASSWORD". A stored username
	 * without a password still counts as new.
	 */
	private void loadData(){
		mUsername = ANONYMOUS;
		mPassword = ANONYMOUS_PASSWORD;
		isNew = true;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String userName = prefs.getString(mName+"_"+FTP_USERNAME, null);
		String pass = prefs.getString(mName+"_"+FTP_PASSWORD, null);
		if( userName != null && pass != null ){
			mUsername = userName;
			mPassword = pass;
			isNew = false;
		}
	}
	

	public String getUsername(){
		return mUsername;
	}
	public CharSequence getPassword() {
		return mPassword;
	}
	
	public boolean isAnonymous() {
		return mUsername.equals(ANONYMOUS);
	}
	
	/**
	 * Only switching on has an effect; passing false leaves the current username and password as
	 * they are.
	 */
	public void setAnonymous( boolean anonymous ){
		if( anonymous ){
			mUsername = ANONYMOUS;
			mPassword = ANONYMOUS_PASSWORD;
		}
	}
	
	public void setUsername( String username ){
		mUsername = new String(username);
	}
	public void setPassword( String password ){
		mPassword = new String(password);
	}
	/**
	 * Writes both values under the same per-name keys loadData reads, so the next manager built
	 * for this name starts with them.
	 */
	public void save(){
		isNew = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(mName+"_"+FTP_USERNAME, mUsername);
		edit.putString(mName+"_"+FTP_PASSWORD, mPassword);
		edit.commit();
	}
	
	public boolean isNew(){
		return isNew;
	}
	
	public void setFTPListener( FTPListener ftpListener ){
		listener = ftpListener;
	}
	
	/**
	 * The listener hears OnStartOperation even when already connected; in that case onConnected
	 * runs at once and posts OnConnected without calling Connect.
	 */
	public void connect(){

		if( listener != null ){
			listener.OnStartOperation( R.string.operation_connecting );	
		}
		
		if( connected ){
			onConnected();
			return;
		}
		
		if( ASYNC_OPERATIONS ){
			new Thread(new Runnable() {
				public void run() {
					Connect( mName, mUsername, mPassword);
				}
			}).start();
		}
		else
			Connect( mName, mUsername, mPassword);
	}
	
	/**
	 * Mirrors connect: when not connected it reports disconnection with an empty description
	 * instead of calling Disconnect.
	 */
	private void disconnect(){
		
		if( listener != null ){
			listener.OnStartOperation( R.string.operation_disconnecting );	
		}
		
		if( !connected ){
			onDisconnected("");
			return;
		}
		
		if( ASYNC_OPERATIONS ){
			new Thread(new Runnable() {
				public void run() {
					Disconnect( mName );
				}
			}).start();
		}
		else
			Disconnect( mName );
	}

	
	//////////////////////
	//Callbacks FTP
	//////////////////////

	@SuppressWarnings("unused")
	private void onConnected() {
		Log.i(TAG, "onConnected");
		
		connected = true;
		mHandler.post( new Runnable() {
			public void run() {
				if( listener != null )
					listener.OnConnected();
			}
		});		
	}
	
	@SuppressWarnings("unused")
	private void onDisconnected(final String desc) {
		Log.i(TAG, "onDisconnected "+desc);
		connected = false;
		mHandler.post( new Runnable() {
			public void run() {
				if( listener != null )
					listener.OnDisconnected( desc );
			}
		});	
	}
	
	@SuppressWarnings("unused")
	private void onDownloadFinish( final String fileName, final boolean done) {
		Log.i(TAG, "onDownloadFinish"+fileName);

		// A transfer that did not finish leaves a partial file, so the file at that path is
		// deleted before the listener is told.
		if( !done ){
			File file = new File(fileName);
			file.delete();
		}
		
		connected = true;
		mHandler.post( new Runnable() {
			public void run() {
				if( listener != null )
					listener.OnDownloadFinish( fileName, done );
			}
		});	
	}
	
	@SuppressWarnings("unused")
	private void onUploadFinish( final String fileName, final boolean done) {
		Log.i(TAG, "onUploadFinish"+fileName);

		connected = true;
		mHandler.post( new Runnable() {
			public void run() {
				if( listener != null )
					listener.OnUploadFinish( fileName, done );
			}
		});	
	}		
	
	@SuppressWarnings("unused")
	private void onDir( final FTPFile[] files  ) {
		Log.i(TAG, "onDir");
		mDirContent = files;
		
		// Sorts the received array in place, so mDirContent and the files passed to OnDir are the
		// same sorted array. Folders come first, then names by String.compareTo: a folder "z" and
		// files "b.txt" and "A.txt" come out as "z", "A.txt", "b.txt", since capitals sort before
		// lowercase.
		Arrays.sort(mDirContent, new Comparator<FTPFile>() {
			@Override
			public int compare(FTPFile file1, FTPFile file2) {
				if( file1.isFolder() && !file2.isFolder() ){
					return -1;
				}
				else if( !file1.isFolder() && file2.isFolder() ){
					return 1;
				}
				return file1.getName().compareTo(file2.getName());
			}
		});
		
		
		mHandler.post( new Runnable() {
			public void run() {
				if( listener != null )
					listener.OnDir( files );
			}
		});	
	}
	
	@SuppressWarnings("unused")
	private void onChgDir(String dirName) {
		Log.i(TAG, "onChgDir "+dirName);
		final String sDirName = new String( dirName );

		// Entering a folder pushes its name and ".." pops one level; e.g. "a", "b", ".." leaves
		// ["a"], so isRoot stays false.
		if( !sDirName.equals(PARENT_FOLDER) ){
			mPath.push( sDirName );
		}
		else{
			mPath.pop();
		}
		
		mHandler.post( new Runnable() {
			public void run() {
				if( listener != null )
					listener.OnChgDir( sDirName );
			}
		});	
	}
	
	@SuppressWarnings("unused")
	private boolean onFTPOperationProgress( int progress  ) {
		Log.i(TAG, "onFTPOperationProgress "+ Integer.toString( progress ) );
		
		boolean addCallback;
		// Test and store happen under the lock shared with mProgressUpdater, so a report arriving
		// while one is queued only replaces the value. With 10 then 20 before the post runs, one
		// post is queued and the listener sees 20.
		synchronized( this ){
			addCallback = mProgress == -1;
			mProgress = progress;
		}
		if( addCallback ){
			mHandler.post( mProgressUpdater );
		}
		
		// Returning false once cancelTransfer has been called passes the stop request back to
		// whoever reported the progress.
		return !m_cancelTransfer;
	}
	
	@SuppressWarnings("unused")
	private void onFTPError( final String error, final boolean brokenConnection) {
		Log.i(TAG, "onFTPError " + error);
		// Only a broken connection clears connected; other errors leave it as it was.
		if( brokenConnection ){
			connected = false;
		}

		mHandler.post( new Runnable() {
			public void run() {
				if( listener != null )
					listener.OnFTPError( error, brokenConnection );
			}
		});	
	}
	
	public String getName(){
		return mName;
	}
	
	public void dir(){
		
		// A listing cached since the last folder change is reused without a native call; changeDir
		// sets it to null so the next dir reads the new folder.
		if( mDirContent != null ){
			// The listing is taken now: a folder change before the post runs clears the field.
			final FTPFile[] files = mDirContent;
			mHandler.post( new Runnable() {
				public void run() {
					if( listener != null )
						listener.OnDir( files );
				}
			});	
		}
		else{
			if( listener != null )
				listener.OnStartOperation( R.string.operation_reading_directory );	
			
			if( ASYNC_OPERATIONS ){
				new Thread(new Runnable() {
					public void run() {
						Dir( mName );
					}
				}).start();
			}
			else
				Dir( mName );
		}
	}
	
	public void changeDir( final String name ){
		mDirContent = null;
		
		if( listener != null )
			listener.OnStartOperation( R.string.operation_changing_directory );	

		if( ASYNC_OPERATIONS ){
			new Thread(new Runnable() {
				public void run() {
					ChgDir( mName, name );
				}
			}).start();
		}
		else
			ChgDir( mName, name );
	}
	
	public boolean isRoot(){
		return mPath.empty();
	}
	
	public void downloadFile( final String fileName, final File destFolder ){
		// Cleared before the start notice so a cancel from an earlier transfer does not stop this
		// one.
		m_cancelTransfer = false;
		
		if( listener != null )
			listener.OnStartDownload( fileName );

		if( ASYNC_OPERATIONS ){
			new Thread(new Runnable() {
				public void run() {
					Download( mName, fileName, destFolder.getAbsolutePath() );
				}
			}).start();
		}
		else
			Download( mName, fileName, destFolder.getAbsolutePath() );
	}
	
	public void uploadFile(final String localFile, final String remoteFileName){
		// As in downloadFile, an earlier cancel must not carry over into this upload.
		m_cancelTransfer = false;
		
		if( listener != null )
			listener.OnStartUpload( localFile );

		if( ASYNC_OPERATIONS ){
			new Thread(new Runnable() {
				public void run() {
					Upload( mName, localFile, remoteFileName );
				}
			}).start();
		}
		else
			Upload( mName, localFile, remoteFileName );
	}
	
	public void clearNew(){
		isNew = false;
	}
	
	public boolean isConnected(){
		return connected;
	}
	
	public void cancelTransfer(){
		m_cancelTransfer = true;
	}
	
	
	// Native functions
	
	private native void Initialize( String nasName, String filesPath );

	private native void Destroy( final String nasName );
	
	private native void Connect( final String nasName, final String username, final String password );
	private native void Disconnect( final String nasName );

	private native void Download( final String nasName, final String fileName, final String destPath );

	private native void Upload( final String nasName, final String localFile, final String remoteFileName );
	
	private native void Dir( final String nasName );
	private native void ChgDir( final String nasName, final String dirName );
	
}
