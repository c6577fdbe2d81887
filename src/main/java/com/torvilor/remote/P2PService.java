/*
 * Wraps a native P2P library: Java methods start login, disconnect or leaving a device natively,
 * and results come back through private callbacks that set two state flags and notify the
 * registered listeners. connect and disconnectFromLeaf notify listeners synchronously on the
 * caller's thread. Connection results are posted through a Handler to the thread that built the
 * service. Listener lists are copied before iteration, so callbacks may register or unregister
 * listeners.
 */
package com.torvilor.remote;

import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P2PService {
	static {
		// A load Error is printed rather than rethrown, so the class still loads.
		try {
		    System.loadLibrary("gnustl_shared");
			System.loadLibrary("adapter");
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	private static final String TAG = "P2PService";

	private List<P2PConnectionListener> mListeners = new Vector<P2PConnectionListener>();

	private boolean isConnected = false;
	private boolean isConnecting = false;

	private Handler mHandler;
	
	private String mUser;
	
	private native void initialize();
	private native void login(String user,String passwd);
	private native void disconnect();
	private native boolean connectToDevice(String deviceName);
	private native void leaveDevice(String deviceName);
	
    public native String[] getListOfDevices();
    
	static String getPeerDisplayName(String peerName) {
		// strip a trailing '_' plus 12-character suffix, if present
		Pattern pattern = Pattern.compile(".+_[^_]{12}");
		Matcher matcher = pattern.matcher(peerName);
		if (matcher.matches()) {
			// The 12-character suffix contains no underscore, so the last one is the separator:
			// "nas_0123456789ab" becomes "nas" and "a_b_0123456789ab" becomes "a_b", while
			// "nas_short" is returned unchanged.
			int end = peerName.lastIndexOf('_');
			peerName = peerName.substring(0, end);
		}
		return peerName;
	}

	public P2PService() {
		// The no-argument Handler binds to the constructing thread's Looper, so the service must
		// be built on a thread that has one, and posted callbacks run there.
		mHandler = new Handler();
		initialize();
	}

	private List<P2PConnectionListener> getListeners() {
		// return copy!
		return new Vector<P2PConnectionListener>(mListeners);
	}
	
	public void addP2PConnectionListener(P2PConnectionListener listener) {
		mListeners.add(listener);
	}

	public void removeP2PConnectionListener(P2PConnectionListener listener) {
		mListeners.remove(listener);
	}

	public void connect(final String userName, final String password) {
		// isConnecting stays true until a result callback clears it.
		isConnecting = true;
		mUser = userName;
		
		for (P2PConnectionListener listener : getListeners()) {
			listener.OnStartConnecting();
		}
		
		login(userName, password);
		
	}
	
	String getUser() {
		return mUser;
	}

	public void disconnectFromLeaf() {
		// isConnected is cleared before listeners are told, so their isConnected checks already
		// return false.
		isConnected = false;
		isConnecting = true;
		
		for (P2PConnectionListener listener : getListeners()) {
			listener.OnStartDisconnect();
		}
		
		disconnect();
	}

	private void onInitialized(final boolean result) {
		// A failed login also ends here, with result false.
		isConnected = result;
		isConnecting = false;
		Log.i(TAG, "onInitialized");
		final List<P2PConnectionListener> listeners = getListeners();
		 
		 // The flags are already set when OnConnected runs, so isConnected() returns the result
		 // inside it.
		 mHandler.post(new Runnable() {
	         public void run() {
	        	 for (P2PConnectionListener listener :listeners) {
	        		 listener.OnConnected(result);
	        	 }
	         }
	      });

	}

	private void onUnitialized(final boolean result, final String text) {
		isConnected = false;
		isConnecting = false;
		Log.i(TAG, "onUnitialized "+text);
		
		// Unlike onInitialized, this copies the listener list when the runnable runs, so listeners
		// added after the post are also notified.
		mHandler.post(new Runnable() {
	         public void run() {
	        	 // copy the list, listeners may add or remove themselves while it is iterated
	        	 List<P2PConnectionListener> l = new Vector<P2PConnectionListener>(mListeners);
	        	 for (P2PConnectionListener listener :l) {
	        		 listener.OnDisconnected(result, text);
	        	 }
	         }
	      });
	}

	private void onDisconnectedFromPeer(String peerName) {
		Log.i(TAG, "onDisconnectedFromPeer "+peerName);
	}

	private void onShutdown() {
		Log.i(TAG, "onShutdown");
		CIFSManager.destroyAll();
	}

	public final boolean isConnecting() {
		return isConnecting;
	}

	public final boolean isConnected() {
		return isConnected;
	}

	public void leaveNetwork(String name) {
		leaveDevice(name);
	}
}
