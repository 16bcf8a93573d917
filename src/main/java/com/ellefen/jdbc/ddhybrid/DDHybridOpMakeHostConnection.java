package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybrid.base.BaseMessages;
import com.ellefen.opc.HttpHead;
import com.ellefen.opc.WebSocketFrameSocket;
import com.progress.interfaces.DDHybridOPConnectionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

/**
 * Handles one accepted socket from the on-premises host. It completes the TLS handshake as the
 * server, reads the request headers, and then either hands the socket to a waiting client or
 * answers and closes it.
 */
public class DDHybridOpMakeHostConnection implements Runnable
{
	private Socket hostSocket;
	static final String keyWaitingCount = "x-datadirect-opas-waiting-count";
	
	static class Pool
	{		
		static int maxListSize = 50;
		
		public static void setMaxListSize(int newSize) {
			maxListSize = newSize;
		}
		
		public static DDHybridOpMakeHostConnection get() {
			return new DDHybridOpMakeHostConnection(); 
		}
		
		public static void put(DDHybridOpMakeHostConnection connection) {
 		}		
	}
	
    private static final Logger logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");

    public DDHybridOpMakeHostConnection() {}
    
    public DDHybridOpMakeHostConnection(Socket socket)
    {
    	this.hostSocket = socket;
    }
 
    public void setSocket(Socket socket) 
    {
    	this.hostSocket = socket;
    }
 
    public void run()
    {
        final String sourceMethod = "run"; 

        try
        {
            // Plain sockets skip the handshake.
            if (hostSocket instanceof SSLSocket)
            {
                SSLSocket sslSocket = (SSLSocket)hostSocket;
                sslSocket.setUseClientMode(false); // this is the server half of the connection
                // A handshake failure goes to the IOException handler, which closes the socket
                // without logging the cause.
                sslSocket.startHandshake();
        	}
            makeHostConnection( hostSocket );
		}
        catch (IOException e)
        {
            try
            {
                // Failed to handshake socket, just close it and be done with it.
                if (!(hostSocket.isClosed()))
                {
                    hostSocket.close();
                }
                hostSocket = null;
            }
            catch (IOException e2)
            {
                if (logger.isLoggable(Level.WARNING))
                {
                    logger.logp(Level.WARNING,logger.getName(),sourceMethod,"IOException closing socket after handshake error, "+e.getMessage());
                }
            }
        }
    }
    
	public void makeHostConnection( final Socket socket ) 
	{
		if (logger.isLoggable(Level.FINEST))
			logger.logp( Level.FINEST, logger.getName(), "makeHostConnection", "On-Premise host is responding to connection request.");
		// Stays true unless the socket was handed to a waiting client. The finally block then
		// closes it on every other path, including the early return and health probes.
		boolean closeSocket = true;
		try {
			if (!socket.isConnected()) {
				if (logger.isLoggable(Level.INFO))
					logger.logp( Level.INFO, logger.getName(), "makeHostConnection", "On-Premise host client socket is disconnected [remote-address=" +
						socket.getRemoteSocketAddress().toString() + "][remote-port=" + socket.getPort() + "]");
				return;
			}
			String headers = HttpHead.readHead(socket);
			Map<String, String> headerMap = HttpHead.parseHead( headers );
			// A HealthProbe header with any value gets a bare 200, and the socket is then closed.
			if (null != headerMap.get("HealthProbe")) {
        		socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes("UTF8"));
			} else {

				if (logger.isLoggable(Level.INFO))
					logger.logp( Level.INFO, logger.getName(), "makeHostConnection", "HTTP headers from on-premise host initial connection, " + headers.replace("\r\n", "<CRLF>"));
	
				String hostId = headerMap.get("X-DataDirect-OPAS-HostId");
				String opHostServiceRequested = headerMap.get("opDasService");
				// An empty opDasService counts as absent, so the default message text is used
				// later.
				if (null != opHostServiceRequested &&  0 == opHostServiceRequested.length()) {
					opHostServiceRequested = null;
				}
				if (logger.isLoggable(Level.FINE))
					logger.logp( Level.FINE, logger.getName(), "makeHostConnection", "On-Premise [connectorId="+hostId+"[connector-name="+(null == opHostServiceRequested ? "null" : opHostServiceRequested)+"]");

				/*
				 * A waiting client is only connected when the on-premise host reports HTTPSTATUS 200.
				 */
				String httpStatus = headerMap.get("HTTPSTATUS");
				// Only the exact string "200" counts as success.
				boolean goodStatus = "200".equals(httpStatus);
				// A 200 with a host id and a waiting client keeps the socket open. A 200 with a
				// host id but no client, or a failed write, gets 400 with a waiting count of 0. A
				// non-200 with a non-empty host id fails the waiting client below. Anything else
				// is only logged.
				if ( null != hostId  &&  goodStatus  && connectWaitingClient( socket, hostId,headerMap.get("opDataHostService"),headerMap ) ) {
					closeSocket = false;
				} else if ( goodStatus && null != hostId ) {
					socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nx-datadirect-opas-waiting-count:0\r\n\r\n".getBytes("UTF8"));
				} else if ( !goodStatus && (null != hostId) && !hostId.isEmpty() ) {
					if(logger.isLoggable(Level.INFO))
					{
						logger.logp( Level.INFO, logger.getName(), "makeHostConnection","On-Premise Host does not support this request or could not connect to the OPDAS"
								     + "[host-device-id=" + hostId + "]"
								     + "[host-address=" + socket.getInetAddress().toString() + ":" + socket.getPort() +"]");
					}
					// The client is removed before it is signalled, so it receives this error
					// once. No error is sent when no client is waiting.
					DDHybridOpWaitingConnection opWaitingConn = DDHybridOpWaitingConnections.removeWaitingClient(hostId);
					if (null != opWaitingConn)
					{
						if (null == opHostServiceRequested) {
							 opHostServiceRequested = opWaitingConn.messages().getMessage(DDHybridOpConnectionSocketFactory.isD2C() ? 18019 : 18023, null, false);
						}
						opWaitingConn.signalError(18011, 404, 18016, new String[] { hostId, opHostServiceRequested });
					}
				} else if (logger.isLoggable(Level.INFO))
					logger.logp( Level.INFO, logger.getName(), "makeHostConnection",   "Invalid response header was received from on premise host, [remote-socket=" + socket.getRemoteSocketAddress().toString() + "]");
			}
		} catch (SocketException e) {
			if (logger.isLoggable(Level.INFO))
				logger.logp( Level.INFO, logger.getName(), "makeHostConnection", "SocketException reading HTTP header from remote connection [remote-socket=" + socket.getRemoteSocketAddress().toString() + "][exception=" + e.toString() + "]");
		} catch (IOException e) {
			if (logger.isLoggable(Level.INFO))
				logger.logp( Level.INFO, logger.getName(), "makeHostConnection", "IOException reading HTTP headers from remote connection " + socket.getRemoteSocketAddress().toString() + ", " + e.toString());
		} finally {
			if ( closeSocket && !socket.isClosed() ) {
				try { socket.close(); } catch( IOException e ) { }
			}
		}
	}

	/**
	 * 
	 * This method is called when a connection is received from a remote
	 * On-Premise server. The first thing we do is look for a waiting local
	 * client connection request with a matching host device id. If we find 
	 * a waiting On-Premise client with a matching host device id, the 
	 * remote socket and the waiting local client connection 
	 * (com.ellefen.jdbc.ddhybrid.DDHybridOpWaitingConnection) are associated 
	 * together and the local client connection request is notified that it can resume 
	 * processing. The socket given to the waiting client is either a TLS/TCP
	 * socket or a wrapped TLS/TCP socket (WebSockets), depending on whether or 
	 * not a Websocket connection was requested.
	 * <p>
	 * If we don't find a waiting local client connection with a matching host
	 * device id, we err out and return false.
	 * <p>
	 * @param socket - the TLS/TCP socket connected to the remote On-Premise server
	 * @param hostDeviceId - the host device id from the remote On-Premise server
	 * @return- true if we are able to associate the waiting local On-Premise
	 *          client and the remote On-Premise server, false if we can't find 
	 *          a matching local On-Premise client or the response can't be sent
	 */
	static boolean connectWaitingClient( final Socket socket, final String hostDeviceId,final String opConnectorServiceRequested, final Map<String,String> requestHeaders ) 
	{
		if(logger.isLoggable(Level.INFO))
			logger.logp( Level.INFO, logger.getName(), "connectWaitingClient", "Attempting to connect waiting On-Premise Client to On-Premise Host ID " + hostDeviceId );
		// The client is taken off the waiting list before any response is written. If a later step
		// fails, it is signalled with an error rather than put back.
		DDHybridOpWaitingConnection opWaitingConn = DDHybridOpWaitingConnections.removeWaitingClient(hostDeviceId);
		if (null != opWaitingConn)
		{
			boolean isWebSocketConnection = (null != requestHeaders.get("X-DataDirect-OPC-Host"));
			String webSocketKey = requestHeaders.get("Sec-WebSocket-Key");
			
			// Log through the waiting connection's logger from here on
			DDHybridOPConnectionInfo connInfo = opWaitingConn.getOPConnectionInfo();
		    Logger logger = connInfo.getLogger();
		    
		    String msg;
		    // This count is read after the client was removed from the waiting list.
		    int newWaitingCount = DDHybridOpWaitingConnections.getWaitingCount(hostDeviceId);
		    // Without a WebSocket key, answer 101 Switching Protocols when the X-DataDirect-OPC-Host header is present
			if(null != webSocketKey)
			{
				// If the response cannot be built, returning false makes the caller answer 400.
				try {
					msg = HttpHead.webSocketAnswer(webSocketKey, newWaitingCount);
				}
				catch (NoSuchAlgorithmException e1)
				{
					logger.logp(Level.SEVERE,logger.getName(),connInfo.getSessionToken(),"NoSuchAlgorithmException encounterd attempting to generate WebSocket response, [connectorId= " + hostDeviceId + "][obj-id=" + opWaitingConn.getObjectIdentifier() + "]");
					return false;
				}
			} else {
				// Example: with no key, no X-DataDirect-OPC-Host header and 2 waiting, msg is
				// "HTTP/1.1 200 OK\r\nx-datadirect-opas-waiting-count:2\r\n\r\n".
				msg = "HTTP/1.1 " + (isWebSocketConnection ? "101  Switching Protocols" : "200 OK") + "\r\n" + keyWaitingCount +  ":" + newWaitingCount + "\r\n" + '\r' + '\n';
			}
    		if(logger.isLoggable(Level.INFO))
    		    logger.logp( Level.INFO, logger.getName(), connInfo.getSessionToken(), "Returning HTTP status to OP connector, [connectorId= " + hostDeviceId + "][host-result=" + msg.replace("\r\n", "<CRLF>") + "][obj-id=" + opWaitingConn.getObjectIdentifier() + "]");
			try { // Write response back to remote On-Premise host
				OutputStream os = socket.getOutputStream();
				os.write(msg.getBytes("UTF8"));
				os.flush();
			} catch (IOException e) {
				// A failed write fails the waiting client and returns false. The caller then tries
				// to write 400 on the same socket.
				BaseMessages messages = opWaitingConn.messages();
				String connectorName = opConnectorServiceRequested;
				if (null == connectorName) {
					connectorName = messages.getMessage(DDHybridOpConnectionSocketFactory.isD2C() ? 18020 : 18024, null, false);
				}
				if(logger.isLoggable(Level.INFO))
					logger.logp( Level.INFO, logger.getName(), connInfo.getSessionToken(), "IOException writing HTTP response to remote connection [access-server=" + connectorName + "][remote-address=" + socket.getRemoteSocketAddress().toString() + "][exception=" + e.toString() + "][obj-id=" + opWaitingConn.getObjectIdentifier() + "]");
				opWaitingConn.signalError(18009, 500, 18015, new String[] {"1",messages.getMessage(DDHybridOpConnectionSocketFactory.isD2C() ? 18025 : 18026, null, false), hostDeviceId, connectorName});
				return false;
			}
			// Create the appropriate socket and give it to the waiting local On-Premise client 
			if(null != webSocketKey)
				opWaitingConn.signalConnected(new WebSocketFrameSocket(socket,false), socket instanceof SSLSocket);
			else
				opWaitingConn.signalConnected(socket, socket instanceof SSLSocket);
			// The socket now belongs to the waiting client; true stops makeHostConnection from
			// closing it.
			return true;
		}
		// There isn't a waiting local On-Premise client
		if (logger.isLoggable(Level.INFO))
			logger.logp( Level.INFO, logger.getName(), "connectWaitingClient", "No On-Premise Client waiting to connect to On-Premise Host [connectorId=" + hostDeviceId + "][remote-address=" + socket.getRemoteSocketAddress().toString() + "]");
		// False here leads the caller to answer 400 with a waiting count of 0.
		return false;
	}
	
	

}
