/*
 * Shows the devices reported by the shared P2PService as a list and opens a file browser for the
 * one tapped, using SMB or FTP according to a stored per-device preference. The activity registers
 * as a connection listener in onCreate and unregisters in onDestroy, and every connection callback
 * rebuilds the list through updateUI. While connected, updateUI shows the devices; otherwise it
 * clears the list and, inside a tab group, pushes the settings screen. A long press opens a
 * context menu whose item id carries the list position and whose order selects the action, and
 * onContextItemSelected decodes both. When the activity is not hosted in a tab group, browsers are
 * started for a result and this activity finishes once they return.
 */
package com.torvilor.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetgearActivity extends Activity implements P2PConnectionListener , AdapterView.OnItemClickListener{
	private static final String TAG = "NetgearActivity";
	
	/**
	 * Request codes for browsers that onItemClick starts standalone; onActivityResult finishes on
	 * either one.
	 */
	private static final int CIFSACTIVITY_CODE = 1;
	private static final int FTPACTIVITY_CODE = 2;
	private ListView mListView;
	/**
	 * Taken from the application in onCreate and nulled in onDestroy after this activity
	 * unregisters as a listener.
	 */
	private P2PService mP2PService;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes are handled the same way; any other request code is ignored.
		switch (requestCode) {
	    case CIFSACTIVITY_CODE:
	    	// when the CIFS browser returns, finish immediately
			finish();
			break;
	    case FTPACTIVITY_CODE:
	    	// when the FTP browser returns, finish immediately
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mP2PService = ((RemoteApplication)getApplication()).getP2PService();
        // Paired with the removal in onDestroy; the service keeps its listeners in a list and
        // calls each one on every state change.
        mP2PService.addP2PConnectionListener(this);

        // allow title to spin when connecting
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        setContentView(R.layout.remote);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
        
        // Initial fill: shows the devices if already connected, otherwise may redirect to
        // settings.
        updateUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        mP2PService.removeP2PConnectionListener(this);
        mP2PService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      case R.id.exit:
	      	// disconnectFromLeaf clears isConnected before it calls OnStartDisconnect on
	      	// listeners, so this activity's updateUI then empties the list.
	      	P2PService serv = ((RemoteApplication)getApplication()).getP2PService();
	      	serv.disconnectFromLeaf();
	    	  break;
	      }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG,"onPrepareOptionsMenu");
		// The menu is inflated again each time it is about to show, so clearing first avoids
		// duplicate items.
		menu.clear();
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.remote_menu, menu);
		return true;
	}

	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == mListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            
            ReadyNASAdapter adapter = (ReadyNASAdapter)mListView.getAdapter();
            String deviceName = adapter.getItem(info.position);
            
            menu.setHeaderTitle(P2PService.getPeerDisplayName(deviceName));
            // Each item's id is the row position, and its order (0 SMB, 1 FTP, 2 leave) is what
            // onContextItemSelected switches on; for example, a long press on the third row makes
            // three items with id 2.
            MenuItem itemSMB = menu.add(0, info.position, 0, R.string.titleBrowseSMB);
            itemSMB.setCheckable(true);
            itemSMB.setChecked(shouldUseSMB(deviceName));
            MenuItem itemFTP = menu.add(0, info.position, 1, R.string.titleBrowseFTP);
            itemFTP.setCheckable(true);
            // The two checks are always opposite, mirroring the single stored choice.
            itemFTP.setChecked(!itemSMB.isChecked());
            menu.add(0, info.position, 2, R.string.titleLeaveNetwork );
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }
    
    private boolean shouldUseSMB(String deviceName) {
    	// read preference if we should use SMB or FTP
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	// The key is the raw device name plus a suffix, e.g. "nas1_FTP_OR_SMB"; with no stored
    	// value the device defaults to SMB.
    	String ftpOrSmb = settings.getString(deviceName + "_" + FTP_OR_SMB,"SMB");
    	return ftpOrSmb.equals("SMB");
    }

    private void setUseSMB(String deviceName, boolean  isSMB) {
    	// store preference if we should use SMB or FTP
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(deviceName+"_"+FTP_OR_SMB, isSMB?"SMB":"FTP");
        // commit writes before returning, so the next shouldUseSMB call for this device reads the
        // new value.
        edit.commit();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final ReadyNASAdapter adapter = (ReadyNASAdapter)mListView.getAdapter();
        // The item id holds the adapter position set in onCreateContextMenu.
        final String name = adapter.getItem(item.getItemId());
        switch (item.getOrder()) {
        case 0:  // SMB
        	setUseSMB(name,true);
        	break;
        case 1: // FTP
        	setUseSMB(name,false);
        	// show FTP settings screen
			Intent intent = new Intent(this, FTPSettingsActivity.class);
			intent.putExtra("name", name);
			// getParent is null when the activity is not embedded, so the settings screen is then
			// started as a normal activity.
			TabGroupActivity parentActivity = (TabGroupActivity) getParent();
			if (parentActivity != null) {
				parentActivity.startChildActivity("FTPSettingsActivity", intent);
			} else {
				startActivity(intent);
			}
        	break;
        case 2: // Leave Network
        	// Removing from the adapter first drops the row at once; this works because updateUI
        	// backs the adapter with a resizable ArrayList.
        	adapter.remove(name);
        	mP2PService.leaveNetwork(name);
        	break;
        }
        return true;
    }


	private static final String FTP_OR_SMB = "FTP_OR_SMB";

	/**
	 * Row adapter over raw device names; each row shows the display name and an icon for whether
	 * the chosen protocol's manager reports a connection.
	 */
	class ReadyNASAdapter extends ArrayAdapter<String> {

		public ReadyNASAdapter(Context context, List<String> objects) {
			super(context, R.layout.readynas_item, R.id.nasName, objects);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses the passed row view and inflates one only when none is given.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.readynas_item, parent, false);
			}
			String name = getItem(position);

			ImageView img = (ImageView) view.findViewById(R.id.iconView);
			TextView nasName = (TextView) view.findViewById(R.id.nasName);
			nasName.setText(P2PService.getPeerDisplayName(name));
			
			if (shouldUseSMB(name)) {
				// A null manager is shown the same as a disconnected one.
				CIFSManager mgr = CIFSManager.getManager(name, NetgearActivity.this);
				if (mgr != null && mgr.isConnected()) {
					img.setImageResource(R.drawable.readynas_connected);
				} else {
					img.setImageResource(R.drawable.readynas_disconnected);
				}
			} else {
				FTPManager mgr = FTPManager.getManager(name);
				if (mgr != null && mgr.isConnected()) {
					img.setImageResource(R.drawable.readynas_connected);
				} else {
					img.setImageResource(R.drawable.readynas_disconnected);
				}
			}
			return view;
		}
	}


	private void updateUI() {
		if (mP2PService.isConnected()) {
			String[] peers = mP2PService.getListOfDevices();
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that
			// ArrayAdapter.remove can shrink.
			mListView.setAdapter(new ReadyNASAdapter(this, new ArrayList<String>(Arrays.asList(peers))));
	        mListView.setTextFilterEnabled(true);
		} else {
			mListView.setAdapter(null);

			
			TabGroupActivity parent = (TabGroupActivity) getParent();
			// Skipped when getLastID already returns "SettingsActivity", the same ID this branch
			// pushes, so repeated disconnected updates do not push it again.
			if (parent != null && !parent.getLastID().equals("SettingsActivity")) {
				Intent intent = new Intent(this, SettingsActivity.class);
				parent.startChildActivity("SettingsActivity", intent);
			}
		}
	}


	@Override
	public void OnConnected(boolean result) {
		Log.i(TAG, "OnConnected");
		updateUI();
	}


	@Override
	public void OnDisconnected(boolean result, String description) {
		Log.i(TAG, "OnDisconnected " + description);
		// The list is updated first; a toast appears only when a description is given.
		updateUI();
		if (description != null) {
			Toast.makeText(this, description, Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void OnStartConnecting() {
		Log.i(TAG, "OnStartConnecting ");
		updateUI();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View item, int pos, long id) {
		// show activity to choose files/directories
		String name = (String)parent.getItemAtPosition(pos);
		if (shouldUseSMB(name)) {
			Intent intent = new Intent(this, CIFSActivity.class);
			intent.putExtra("name", name);
			TabGroupActivity parentActivity = (TabGroupActivity) getParent();
			if (parentActivity != null) {
				parentActivity.startChildActivity("CIFSActivity", intent);
			} else {
				// Standalone launch: forwards this activity's own "file" extra to the browser and
				// waits for its result so that onActivityResult can finish.
				intent.putExtra("file", getIntent().getStringExtra("file"));
				startActivityForResult(intent, CIFSACTIVITY_CODE);
			}
		} else {
			Intent intent = new Intent(this, FTPActivity.class);				
			intent.putExtra("name", name);
			TabGroupActivity parentActivity = (TabGroupActivity) getParent();
			if (parentActivity != null) {
				parentActivity.startChildActivity("FTPActivity", intent);
			} else {
				intent.putExtra("file", getIntent().getStringExtra("file"));
				startActivityForResult(intent, FTPACTIVITY_CODE);
			}
		}
	}


	@Override
	public void OnStartDisconnect() {
		// isConnected is already false here, so this clears the list.
		updateUI();
	}

}
