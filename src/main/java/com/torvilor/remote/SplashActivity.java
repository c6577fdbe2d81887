/*
 * Splash screen that leads to MainActivity. On a fresh start, when the application has no P2P
 * service yet, a background thread keeps the splash up until it is tapped, or until the display
 * time has passed and the license flags are set. When the service already exists, it goes straight
 * to MainActivity. The market dialog's buttons both mark the license as checked but not granted,
 * which ends the wait without opening MainActivity.
 */
package com.torvilor.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class SplashActivity extends Activity {
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final String TAG = "SplashActivity";
	// Generate your own 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	
	/**
	 * Cleared by a tap on the splash image to end the wait early.
	 */
	protected boolean _active = true;
	/**
	 * Read by the splash thread; set by that thread, the dialog buttons and the license callback.
	 */
	protected boolean mLicenseChecked = false;
	protected boolean mLicensed = false;
	protected int _splashTime = 1500; // time to display the splash screen in ms
	
	private static final int ANDROID_MARKET_DIALOG = 1;
	

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case ANDROID_MARKET_DIALOG:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.unlicensed_dialog_title)
			.setMessage(R.string.unlicensed_dialog_body)
			.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent = new Intent(
							Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=" + getPackageName()));
					startActivity(marketIntent);
					// The splash thread then finishes this activity without starting MainActivity.
					mLicensed = false;
					mLicenseChecked = true;
				}
			})
			.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mLicensed = false;
					mLicenseChecked = true;
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		ImageView iv = (ImageView) findViewById(R.id.splashImage);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_active = false;
			}
		});
		RemoteApplication theApp = ((RemoteApplication) getApplication());
		// A null service means the application has just started.
		if (theApp.getP2PService() == null) {
			Thread splashTread = new Thread() {
				@Override
				public void run() {
					// Both flags are set before the loop, so the wait depends only on _active and
					// the elapsed time.
					mLicensed = true;
					mLicenseChecked = true;
					int waited = 0;
					try {
						// Each pass sleeps 100 ms and adds 100 to waited, so with no tap the loop
						// ends after 15 passes, about 1500 ms.
						while (_active && (waited < _splashTime || !mLicenseChecked)) {
							sleep(100);
							if (_active || !mLicenseChecked)
								waited += 100;
						}
					} catch (InterruptedException e) {
						
					} finally {
						// The finally block also runs after an interrupt. The splash always
						// closes, and MainActivity opens only if mLicensed is set.
						finish();
						if (mLicensed)
							startActivity(new Intent(SplashActivity.this,MainActivity.class));
					}
				}
			};
			splashTread.start();
		} else {
			// the app is already started, so we don't need to check the permissions again.
			finish();
		    startActivity(new Intent(this,MainActivity.class));
		}
	}

	/**
	 * Reports a license result. Both methods do nothing once the activity is finishing.
	 */
	private class MyLicenseCheckerCallback {

		public void allow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Should allow user access.
			mLicensed = true;
			// Together with mLicensed, this lets the splash loop end and MainActivity start.
			mLicenseChecked = true;
		}

		public void dontAllow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Asks the user to buy the app or quit; either choice stops MainActivity from opening.
			showDialog(ANDROID_MARKET_DIALOG);
		}
	}

}
