/*
 * Callbacks through which P2PService reports connect start, connect result, disconnect start and
 * disconnection.
 */
package com.torvilor.remote;

public interface P2PConnectionListener {
	void OnConnected(boolean result);
	void OnDisconnected(boolean result, String description);
	void OnStartConnecting();
	void OnStartDisconnect();
}
