/*
 * Keeps the parent's single managed connection and changes only the state that a released
 * connection is stored with.
 */
package com.ellefen.jdbc.ddhybrid;

import org.apache.http.HttpClientConnection;
import org.apache.http.config.Registry;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.util.concurrent.TimeUnit;

public class DDHybridOpHttpClientConnectionManager extends BasicHttpClientConnectionManager {

	public DDHybridOpHttpClientConnectionManager(
			Registry<ConnectionSocketFactory> socketFactoryRegistry) {
		super(socketFactoryRegistry);
	}

	@Override
	public synchronized void releaseConnection (HttpClientConnection conn,Object newState,long validDuration,TimeUnit timeUnit)
	{
		// With null stored state, a later request with null state reuses the connection rather
		// than closing it on a state mismatch.
		super.releaseConnection(conn,null /*newState*/,validDuration,timeUnit);
	}

}
