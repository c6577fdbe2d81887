package com.torvilor.remote;

import android.app.Application;

/**
 * Holds the one P2PService of the process, so that every screen shares the same connection.
 */
public class RemoteApplication extends Application {
	private P2PService mP2PService;

	public P2PService getP2PService() {
		return mP2PService;
	}

	public void setP2PService(P2PService service) {
		mP2PService = service;
	}
}
