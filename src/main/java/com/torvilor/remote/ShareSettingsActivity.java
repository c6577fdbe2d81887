/*
 * Edits the credentials for one share on one device. The device and share names arrive as intent
 * extras, and CIFSManager supplies the current username, password and guest flag for that share.
 * The guest toggle and the username field track each other: checking guest puts CIFSManager.GUEST
 * in the field, and typing that exact text checks the toggle. Save stores either guest or typed
 * credentials and returns the share name with RESULT_OK.
 */
package com.torvilor.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

public class ShareSettingsActivity extends Activity {
	private CIFSManager mCIFSManager;
	private String mShareName;
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private ToggleButton mGuestButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_settings);
		
		Intent i = getIntent();
		// The intent must carry extras, since getExtras is dereferenced without a check.
		String nasName = i.getExtras().getString("device");
		mShareName = i.getExtras().getString("share");

		mCIFSManager = CIFSManager.getManager(nasName, this);
		
		EditText edServer = (EditText) findViewById(R.id.editServer);
		// Shown as the peer's display name and the share joined by a slash.
		edServer.setText(P2PService.getPeerDisplayName(nasName)+"/"+mShareName);
		
		mUsernameEdit = (EditText) findViewById(R.id.editUsername);
		mUsernameEdit.setText(mCIFSManager.getUsername(mShareName));
		// The watcher is attached after the initial setText, so it does not fire before
		// mGuestButton is assigned further down.
		mUsernameEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				// Only an exact match with GUEST checks the toggle; any other text unchecks it.
				if (s.toString().equals(CIFSManager.GUEST))
					mGuestButton.setChecked(true);
				else
					mGuestButton.setChecked(false);
				}
			});
		
		mPasswordEdit = (EditText) findViewById(R.id.editPassword);
		mPasswordEdit.setText(mCIFSManager.getPassword(mShareName));
		
		mGuestButton = (ToggleButton) findViewById(R.id.btnGuest);
		// The starting state comes from the manager's guest setting, not from the username text.
		mGuestButton.setChecked(mCIFSManager.shouldConnectAsGuest(mShareName));
		
		mGuestButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking leaves the username as it is. Checking writes GUEST, which fires the
				// watcher and leaves the toggle checked.
				if (isChecked) {
					mUsernameEdit.setText(CIFSManager.GUEST);
				}
			} });
		
        Button saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The toggle alone decides the save; in guest mode the typed password is ignored.
				boolean guest = mGuestButton.isChecked();
				if (guest)
					mCIFSManager.setGuestCredentials(mShareName);
				else
					mCIFSManager.setCredentials(mShareName, mUsernameEdit.getText().toString(), mPasswordEdit.getText().toString());
				Intent data = new Intent();
				data.putExtra("share", mShareName);
				setResult(RESULT_OK, data);
				finish();
			}
		});
        
	}
}
