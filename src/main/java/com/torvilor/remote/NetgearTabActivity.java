/*
 * Tab container whose first child is the device list; Back goes to the tab group only while the
 * P2P service is connected, otherwise the whole container finishes.
 */
package com.torvilor.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NetgearTabActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  final Context context = this;
	  Intent intent = new Intent(context, NetgearActivity.class);
	  
	  startChildActivity("NetgearActivity", intent);
	}
	
	@Override
	public void onBackPressed() {
		P2PService serv = ((RemoteApplication)getApplication()).getP2PService();
		if (serv.isConnected()) {
			super.onBackPressed();
		} else {
			finish();
		}
	}
}
