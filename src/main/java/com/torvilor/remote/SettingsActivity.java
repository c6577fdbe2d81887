/*
 * Sign-in screen for the P2P service. It fills the username, password and two checkboxes from the
 * default shared preferences, and it writes them back on pause and before each connect. The
 * connect button works as a toggle: it disconnects if the service is connected, and otherwise
 * connects with the typed credentials. Between onStart and onStop the activity is registered as a
 * connection listener. Every connection callback except OnStartDisconnect refreshes the button and
 * progress bar, and a successful connect closes the screen.
 */
package com.torvilor.remote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SettingsActivity extends Activity implements P2PConnectionListener {

	private static final String TAG = "SettingsActivity";

	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private CheckBox  mRememberPassCheck;
	private CheckBox mKeepSigning;
	private Button mConnectBtn;
	
	public static final String REMEMBER_PASSWORD = "Remember_Password";
	public static final String AUTOCONNECT = "Autoconnect";
	public static final String USERNAME = "Username";
	public static final String PASSWORD = "Password";
	
	/**
	 * Both checkbox states are always written. The credentials are stored only while
	 * remember-password is checked; otherwise they are removed, so unchecking it clears a password
	 * saved earlier. commit writes synchronously before returning.
	 */
	private void saveSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(REMEMBER_PASSWORD, mRememberPassCheck.isChecked());
		editor.putBoolean(AUTOCONNECT, mKeepSigning.isChecked());
		if (mRememberPassCheck.isChecked()) {
			editor.putString(USERNAME, mUsernameEdit.getText().toString());
			editor.putString(PASSWORD, mPasswordEdit.getText().toString());
		} else {
			editor.remove(USERNAME);
			editor.remove(PASSWORD);
		}
		editor.commit();
	}
	
	private void connect() {
		// Saving comes first, so the typed values persist whichever way the connection attempt
		// goes.
		saveSettings();
		P2PService serv = ((RemoteApplication) getApplication()).getP2PService();
		
		if (serv.isConnected()) {
			serv.disconnectFromLeaf();
		} else {
			serv.connect(mUsernameEdit.getText().toString(),
				mPasswordEdit.getText().toString());
		}
	}
	
	/**
	 * While a connection attempt is running, the button is disabled so a second connect cannot be
	 * started. INVISIBLE rather than GONE keeps the progress bar's layout space.
	 */
	private void updateUI() {
		P2PService serv = ((RemoteApplication) getApplication()).getP2PService();
		ProgressBar prb = (ProgressBar) findViewById(R.id.progressBar1);
		if (serv.isConnecting()) {
			mConnectBtn.setEnabled(false);
			prb.setVisibility(View.VISIBLE);
		} else {
			mConnectBtn.setEnabled(true);
			prb.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		mUsernameEdit = (EditText) findViewById(R.id.editUsername);
		// Missing keys give empty fields. Both checkboxes default to checked, so on first launch
		// remember-password and autoconnect are on.
		mUsernameEdit.setText(prefs.getString(USERNAME, ""));
		mPasswordEdit = (EditText) findViewById(R.id.editPassword);
		mPasswordEdit.setText(prefs.getString(PASSWORD, ""));
		
		mRememberPassCheck= (CheckBox) findViewById(R.id.chkRememberPassword);
		mRememberPassCheck.setChecked(prefs.getBoolean(REMEMBER_PASSWORD, true));
		
		mKeepSigning= (CheckBox) findViewById(R.id.chkAutoconnect);
		mKeepSigning.setChecked(prefs.getBoolean(AUTOCONNECT, true));
		
		mConnectBtn = (Button) findViewById(R.id.btnConnect);
		mConnectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connect();
			}
		});
		
		// If the package lookup fails, version stays empty, and the label is still formatted with
		// an empty version.
		String version = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView txtVersion =(TextView) findViewById(R.id.txtVersion);
		txtVersion.setText(getString(R.string.settings_version, version));
    }
    
	@Override
	protected void onStart() {
		super.onStart();
	    ((RemoteApplication) getApplication()).getP2PService().addP2PConnectionListener(this);	    
	    updateUI();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    ((RemoteApplication) getApplication()).getP2PService().removeP2PConnectionListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Edits are kept even when the user leaves the screen without pressing connect.
		saveSettings();
	}
	
	@Override
	public void OnStartConnecting() {
		Log.i(TAG, "OnStartConnecting");
		updateUI();
	}

	@Override
	public void OnStartDisconnect() { }

	@Override
	public void OnConnected(boolean success) {
		Log.i(TAG, "OnConnected");
		// A failed login keeps the sign-in screen, ready for another try.
		if (success) {
			finish();
		} else {
			updateUI();
		}
	}

	@Override
	public void OnDisconnected(boolean wasConnected, String description) {
		Log.i(TAG, "OnDisconnected " + description);
		updateUI();
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	Log.d(TAG,"onPrepareOptionsMenu");
        // Returning true lets the menu show; no items are added or changed here.
        return true;
    }
}
