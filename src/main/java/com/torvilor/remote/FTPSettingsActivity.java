/*
 * Lets the user view and edit the FTP login stored for one peer, named by the "name" intent extra.
 * The username field and the anonymous toggle keep each other in step, and Save writes the result
 * through FTPManager.save before closing.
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

public class FTPSettingsActivity extends Activity {
	
	FTPManager mFTPManager;
	
	EditText mUsernameEdit;
	EditText mPasswordEdit;
	ToggleButton mAnonButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftp_settings);
		
		Intent intent = getIntent();
		
		String nasName = intent.getExtras().getString("name");

		mFTPManager = FTPManager.getManager(nasName, this);
		
		
		EditText edServer = (EditText)findViewById( R.id.editServer );
		edServer.setText( P2PService.getPeerDisplayName(nasName) );
		

		mUsernameEdit = (EditText)findViewById( R.id.editUsername );
		mUsernameEdit.setText( mFTPManager.getUsername() );
		// Added after the initial setText, so filling in the stored name does not touch
		// mAnonButton, which is assigned only further down.
		mUsernameEdit.addTextChangedListener( new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Exactly "anonymous" turns the toggle on and any other text turns it off.
				if( s.toString().equals(FTPManager.ANONYMOUS) ){
					mAnonButton.setChecked( true );
				}
				else{
					mAnonButton.setChecked( false );
				}
			}		
		});
		
		
		mPasswordEdit = (EditText)findViewById( R.id.editPassword );
		mPasswordEdit.setText( mFTPManager.getPassword() );
		
		mAnonButton = (ToggleButton)findViewById( R.id.btnAnonymous );
		mAnonButton.setChecked( mFTPManager.isAnonymous() );
		
		mAnonButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning on fills in "anonymous", which re-runs the watcher with the same result;
				// turning off leaves the username unchanged.
				if( isChecked ){
					mUsernameEdit.setText(FTPManager.ANONYMOUS);
				}
			}
		});
			
		Button saveButton = (Button) findViewById(R.id.btnSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				boolean anon = mAnonButton.isChecked();
				// With anonymous on, the typed password is ignored and the fixed anonymous
				// credentials are saved.
				if( anon ){
					mFTPManager.setAnonymous( true );
				}
				else{
					mFTPManager.setUsername( mUsernameEdit.getText().toString() );
					mFTPManager.setPassword( mPasswordEdit.getText().toString() );
				}		
				mFTPManager.save();
				
				FTPSettingsActivity.this.finish();
			}
		});
		
	}
	
	protected void onStop() {
	    super.onStop();
	    
	    // Runs even if Save was never pressed, so the manager stops reporting itself as new
	    // without changing stored preferences.
	    mFTPManager.clearNew();
	}

}
