package com.torvilor.remote;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import java.util.List;

/**
 * Hosts the remote tab, the local files tab and a gallery button. It keeps the shared P2PService
 * on the application object and auto-connects on start when credentials are stored.
 */
public class MainActivity extends TabActivity implements P2PConnectionListener {
	private static final String TAG = "MainActivity";

	private P2PService mP2PService;

	private static final int REQUEST_PHOTOS_CODE = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// The picked image becomes a file path handed to NetgearActivity in the same "file"
			// extra the file browser's upload uses.
			case REQUEST_PHOTOS_CODE:
			{
	            Uri imageURI = data.getData();                
	            String file = getRealPathFromURI(imageURI);
	            if (file == null) {
	            	// The picked image has no file path to upload.
	            	Toast.makeText(this, R.string.error_file_does_not_exists, Toast.LENGTH_LONG).show();
	            	break;
	            }
	            
				Log.d(TAG, "File choosen " + file);
				Intent i = new Intent(this, NetgearActivity.class);
				i.putExtra("file", file);
				startActivity(i);				
				break;
			}
			default:
				break;
			}
		}
	}

	private String getRealPathFromURI(Uri contentUri) {
		// The MediaStore DATA column holds the file path for the content URI. Only the first row
		// is read. No cursor, no such column or no row gives null.
		String [] proj={MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery( contentUri, proj, null, null,null);
		if (cursor == null) {
			return null;
		}
		int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (columnIndex < 0 || !cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(columnIndex);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RemoteApplication	theApp = (RemoteApplication)getApplication(); 
		mP2PService = theApp.getP2PService();
		// The service lives on the application object, so it is created once and outlives this
		// activity.
		if(mP2PService == null)
		{
			mP2PService = new P2PService();
			theApp.setP2PService(mP2PService);
		}
		
		// Removed again in onDestroy so the service holds no reference to a destroyed activity.
		mP2PService.addP2PConnectionListener(this);
		
		setContentView(R.layout.main);

		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, NetgearTabActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("remote").setIndicator(
				getString(R.string.titleRemote),
				res.getDrawable(R.drawable.tab_remote)).setContent(intent);

		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, MyFilesTabActivity.class);
		spec = tabHost.newTabSpec("local").setIndicator(
				getString(R.string.titleLocalFiles),
				res.getDrawable(R.drawable.tab_local)).setContent(intent);

		tabHost.addTab(spec);

		ImageButton imgButton = new PhotosImageButton(this);

		imgButton.setImageResource(android.R.drawable.ic_menu_gallery);
		imgButton.setClickable(true);
		
		TabWidget tabWidget = getTabWidget();
		
		// Added to the tab strip beside the tabs, not as a tab of its own.
		tabWidget.addView(imgButton);
		
		// Do auto-connect login, if connection is not already in place 
		SharedPreferences prefs              = PreferenceManager.getDefaultSharedPreferences(this);
    	
		// 'Autoconnect' operation makes sense only if 'Remember password' option is 'ON"
		if(prefs.getBoolean("Autoconnect", true) && prefs.getBoolean("Remember_Password", true))
		{
			String user = prefs.getString("Username", "");
			String pass = prefs.getString("Password", "");
			// Empty strings mean nothing is stored, and no connection is tried.
			if(user.length() > 0 && pass.length() > 0)
			{
				if(!mP2PService.isConnected())
				{
					mP2PService.connect(user, pass);
				}
			}
		}
		
		updateTab();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mP2PService.removeP2PConnectionListener(this);
		mP2PService = null;
	}		

	public void OnStartConnecting() {
		updateTab();
	}

	public void OnStartDisconnect() {}
	
	public void OnConnected(boolean isConnected) {
	}
	
	public void OnDisconnected(boolean isDisconnected, String errorMessage) {}
	
	// Switches to the remote tab
	void updateTab() {
		// Index 0 is the remote tab, added first.
		getTabHost().setCurrentTab(0);
	}
	
	class PhotosImageButton extends ImageButton {

		public PhotosImageButton(Context context) {
			super(context);
		}
		
		@Override
		public boolean performClick() {
    		Log.i(TAG, "Start Gallery Activity");

    		PackageManager pm = getPackageManager();
        	
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            
            List<ResolveInfo> lri = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String packageName = null;
            String className = null;
            if(lri != null && lri.size() > 0) 
            {
            	// The first activity that can pick images is used.
            	ResolveInfo ri = lri.get(0);
            	packageName = ri.activityInfo.packageName;
            	className = ri.activityInfo.name;
            }
            if (packageName == null) {
            	// No app can pick an image.
            	Toast.makeText(MainActivity.this, R.string.application_not_available, Toast.LENGTH_LONG).show();
            	return true;
            }

            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // Naming the class explicitly opens that handler directly instead of a chooser.
            pickIntent.setClassName(packageName, className);
            pickIntent.setType("image/*");
            
            startActivityForResult(pickIntent, REQUEST_PHOTOS_CODE);

			return true;
		}		
	}
}
