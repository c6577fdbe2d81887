/*
 * Keeps one manager per NAS name in a static registry and runs share listing, share connection,
 * directory listing and file transfers through native methods, each on a new thread because
 * ASYNC_OPERATIONS is true. The native side reports back through the private on* methods, which
 * post listener calls to mHandler, so the listener runs on the thread that constructed the
 * manager. Per-share credentials live in the default shared preferences under keys built by
 * constructKey. The cached share list doubles as connection state: a broken-connection error
 * clears it, and isConnected reads it.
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

public class CIFSManager {
	/**
	 * Used both as the stored guest username and as the default when no username is saved, so a
	 * share without credentials counts as guest in shouldConnectAsGuest.
	 */
	static final String GUEST = "Guest";

	private static final String TAG = "CIFSManager";
	private static final String GUEST_PASSWORD = "";
	private static final boolean ASYNC_OPERATIONS = true;
	private static final String CIFS_USERNAME = "CIFSUSERNAME";
	private static final String CIFS_PASSWORD = "CIFSPASSWORD";
	static final String PARENT_FOLDER = "..";

	private Handler mHandler = new Handler();

	private Context mContext;
	private SharedPreferences mPrefs;

	/**
	 * The constructor adds each manager here, so getManager returns the same instance until
	 * destroy or destroyAll removes it; constructing directly with a name already present replaces
	 * the earlier entry.
	 */
	private static Map<String, CIFSManager> allManagers = new HashMap<String, CIFSManager>();

	private CIFSListener listener;
	/**
	 * Null until the native side reports shares and reset to null on a broken connection;
	 * getShares answers from it when it is set.
	 */
	private String[] mShares = null;
	private String mName;

	/**
	 * Reset at the start of each transfer and returned negated from onSMBOperationProgress, so
	 * setting it asks the native transfer to stop at its next progress report.
	 */
	private boolean m_cancelTransfer;

	public CIFSManager(String nasName, Context context) 
	{
		allManagers.put(nasName, this);
		mName = new String(nasName);
		mContext = context;
		loadData();
		// Runs last, after the preferences are loaded and the manager is registered.
		Initialize(nasName, context.getFilesDir().getAbsolutePath());
	}

	public static CIFSManager getManager(String nasName, Context context)
	{
		CIFSManager mgr = allManagers.get(nasName);

		if (mgr == null)
			mgr = new CIFSManager(nasName, context);

		return mgr;
	}

	private void loadData() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public void uploadFile(final String share, final String localFile,
			final String remoteFileName) {

		// Cleared here so a cancel from an earlier transfer does not stop this one.
		m_cancelTransfer = false;

		if (listener != null)
			listener.OnStartUpload(localFile);

		if (ASYNC_OPERATIONS) {
			new Thread(new Runnable() {
				public void run() {
					Upload(mName, share, localFile, remoteFileName);
				}
			}).start();
		} else {
			Upload(mName, share, localFile, remoteFileName);
		}
	}

	
	// callbacks from JNI
	
	private void onShares(final String[] shares) {
		Log.i(TAG,"onShares");
		mShares = shares;
		
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.OnShares(shares);
			}
		});
	}

	private void onShareConnected(final String share) {

		Log.i(TAG,"onShareConnected");
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.OnShareConnected(share);
			}
		});
	}

	private void onSMBError(final String error, final boolean brokenConnection) 
	{
		Log.i(TAG,"onSMBError " + error);
		if(brokenConnection)
			mShares = null;

		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null){
					listener.OnSMBError(error, brokenConnection);
				}
			}
		});
	}

	private void onDir(final String dir, final SMBFile[] files) {
		Log.i(TAG,"onDir");
		// Sorts in place on the calling thread before posting; String.compareTo is case-sensitive,
		// so "B" sorts before "a", and a folder "b" still precedes a file "A.txt".
		Arrays.sort(files, new Comparator<SMBFile>() {
			public int compare(SMBFile file1, SMBFile file2) {
				
				// folders first, then by name
				return file1.isFolder() && !file2.isFolder() ? -1
						: !file1.isFolder() && file2.isFolder() ? 1 : file1.getName().compareTo(file2.getName());
				
			} 
		});
		
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null){
					listener.OnDir(dir, files);
				}
			}
		});
	}

	private void onDownloadFinish(final String fileName, final boolean done) 
	{
		Log.i(TAG,"onDownloadFinish" + fileName);
		// if failed delete downloaded file
		if (!done) {
			File file = new File(fileName);
			file.delete();
		}

		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.OnDownloadFinish(fileName, done);
			}
		});
	}

	private void onUploadFinish(final String fileName, final boolean done) {
		Log.i(TAG,"onUploadFinish" + fileName);
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null){
					listener.OnUploadFinish(fileName, done);
				}
			}
		});
	}

	/**
	 * -1 means no update is waiting on the handler; any other value is the sum of increments not
	 * yet delivered.
	 */
	private int mProgress = -1;

	/**
	 * Example: reports of 5 then 3 before the updater runs; the first sees -1, stores 5 and posts;
	 * the second makes it 8 without posting; the updater delivers 8 and resets to -1.
	 */
	private boolean onSMBOperationProgress(int progress) {
		Log.i(TAG,"onSMBOperationProgress " + Integer.toString(progress));
		boolean addCallback;
		synchronized (this) {
			addCallback = mProgress == -1;
			// increments that come before the screen takes them are added up
			mProgress = addCallback ? progress : mProgress + progress;
		}
		
		if (addCallback){
			mHandler.post(mProgressUpdater);
		}
		
		return (!m_cancelTransfer);
	}

	/**
	 * Reads and resets under the same lock as onSMBOperationProgress, so an increment arriving
	 * afterwards sees -1 and posts a fresh update.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		public void run() {
			int progress;
			synchronized (CIFSManager.this) {
				progress = mProgress;
				mProgress = -1;
			}
			if (listener != null)
				listener.OnSMBOperationProgress(progress);
		}
	};

	public void getShares() {
		// A cached list is delivered at once on the caller's thread, without an OnStartOperation
		// call or a native request.
		if (mShares != null) {
			if (listener != null)
				listener.OnShares(mShares);
		} else {
			if (listener != null)
				listener.OnStartOperation(R.string.operation_get_shares);
			
			if (ASYNC_OPERATIONS) {
				new Thread(new Runnable() {
					public void run() {
						GetShares(mName);
					}
				}).start();
			} else {
				GetShares(mName);
			}

		}
	}

	public void cancelTransfer() 
	{
		m_cancelTransfer = true;
	}
	public void setCIFSListener(CIFSListener newListener) {
		listener = newListener;
	}

	public String getName() {
		return mName;
	}
	/**
	 * For example, name "nas", share "docs" and key CIFS_USERNAME give "nas_docs_CIFSUSERNAME", so
	 * credentials are kept apart per NAS and per share.
	 */
	private String constructKey(String share, String key)
	{
		return mName + "_" + share + "_" + key; 
	}
	/**
	 * True once any username has been saved for the share, including the guest one from
	 * setGuestCredentials.
	 */
	public boolean hasCredentials(String share) {
		return mPrefs.contains(constructKey(share, CIFS_USERNAME));
	}

	public String getUsername(String share) {
		return mPrefs.getString(constructKey(share, CIFS_USERNAME), GUEST);
	}

	public String getPassword(String share) {
		return mPrefs.getString(constructKey(share, CIFS_PASSWORD), GUEST_PASSWORD);
	}

	public void connectShare(final String share) {
		if (listener != null)
			listener.OnStartOperation(R.string.operation_connect_share);

		if (ASYNC_OPERATIONS) {
			new Thread(new Runnable() {
				public void run() {
					// Credentials are read on the worker thread when it runs, not when
					// connectShare is called.
					ConnectShare(mName, share, getUsername(share), getPassword(share));
				}
			}).start();
		} else {
			ConnectShare(mName,share, getUsername(share), getPassword(share));
		}
	}

	public boolean shouldConnectAsGuest(String share) {
		return getUsername(share).equals(GUEST);
	}

	public void setCredentials(String share, String userName, String pass) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(constructKey(share, CIFS_USERNAME), userName);
		edit.putString(constructKey(share, CIFS_PASSWORD), pass);
		// commit writes synchronously on the caller's thread and returns only after the write.
		edit.commit();
	}

	public void setGuestCredentials(String share) {
		setCredentials(share, GUEST, GUEST_PASSWORD);
	}

	public void dir(final String share, final String path) {
		if (listener != null)
			listener.OnStartOperation(R.string.operation_reading_directory);

		if (ASYNC_OPERATIONS) {
			new Thread(new Runnable() {
				public void run() {
					ListDirectory(mName, share, path);
				}
			}).start();
		} else {
			ListDirectory(mName, share, path);
		}

	}

	public void downloadFile(final String share, final SMBFile file,
			final File destFolder) {
	
		m_cancelTransfer = false;

		if (listener != null)
			listener.OnStartDownload(file.getName());

		if (ASYNC_OPERATIONS) {
			new Thread(new Runnable() {
				public void run() {
					// The size goes to the native side as the int that getSize returns.
					Download(mName, share,file.getPath(), file.getSize(), destFolder.getAbsolutePath());
				}
			}).start();
		} else {
			Download(mName, share,file.getPath(), file.getSize(), destFolder.getAbsolutePath());
		}
	}

	public boolean isConnected() {
		return mShares != null;
	}
	public static void destroyAll()
	{
		// Iterates a copy because each destroy removes its own entry from allManagers.
		Map<String, CIFSManager> mgrs = new HashMap<String, CIFSManager>(allManagers);
		for(CIFSManager mgr: mgrs.values()){
			mgr.destroy();
		}
		allManagers.clear();
	}
	private void destroy()
	{
		allManagers.remove(mName);
		// The entry is removed first, so a later getManager for this name builds a new manager.
		Destroy(mName);
	}
	/**
	 * Unlike the other operations, this neither notifies the listener at the start nor clears
	 * mShares.
	 */
	public void disconnectShare(final String share) {
		
		if (ASYNC_OPERATIONS) {
			new Thread(new Runnable() {
				public void run() {
					DisconnectShare(mName, share);
				}
			}).start();
		} else {
			DisconnectShare(mName,share);
		}
	}

	private native void Destroy(String nasName);
	private native void DisconnectShare(String nasName, String share);
	private native void GetShares(String nasName);
	private native void Upload(String nasName, String share, String localFile,
			String remoteFileName);
	private native void Download(String nasName,  String share, String remoteFile, int fileSize,
			String destFolder);
	private native void ListDirectory(String nasName, String share,String path);
	private native void Initialize(String nasName, String filesDir);
	private native void ConnectShare(String nasName, String share, String username, String password);
}
