/*
 * Callback run when the set of connections changes.
 */
package com.ixtavik.hraa.audio.source.tcp;

public interface ConnectionsListener {
	void onConnectionsChanged();
}
