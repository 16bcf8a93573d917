/*
 * Accepts inbound TCP or TLS connections on one port in its own thread and hands each accepted
 * socket to an executor as a DDHybridOpMakeHostConnection task. run loops: initListenerSocket
 * binds the server socket, and for TLS getSslServerSocket first disables enabled protocols and
 * cipher suites that match the configured patterns. A failed bind is retried every five seconds,
 * and a bound socket is drained by an accept loop. shutdownServer, called from another thread,
 * sets the flag, interrupts the listener and closes the socket under syncObject so that run can
 * exit.
 */
package com.ellefen.jdbc.ddhybrid;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class DDHybridOpHostListener extends Thread 
{  
	/**
	 * Set only by shutdownServer and checked by every loop in run; it also silences the warnings
	 * for exceptions that closing the socket causes.
	 */
	boolean shutdown = false;
	/**
	 * Recorded by run so shutdownServer can interrupt the listener; being static, it holds the
	 * most recently started listener.
	 */
	static Thread	thread = null;
	final int port;
	SSLServerSocketFactory  sslServerSocketFactory = null;
	final boolean usingSSL;
	private ServerSocket serverSocket;
	/**
	 * Lock held whenever serverSocket is closed or reassigned, so shutdownServer and the listener
	 * thread never do this at the same time.
	 */
	private Object  syncObject = new Object();
	static final int CONNECT_RETRY_WAIT_SECS = 5;
	private ExecutorService executorService;
	private final Logger logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");
	final String runningInfo;
	final String connectedInfo;
	final String waitingInfo;
	/**
	 * Regular expressions: an enabled protocol or cipher suite that fully matches any one of them
	 * is disabled on the TLS server socket.
	 */
	String[] badProtocols;
	String[] badCiphers;
	
	public DDHybridOpHostListener(ExecutorService executorService,
						  int port,
						  boolean usingSSL,
						  String[] badCiphers,
						  String[] badProtocols) 
	{
		super();
		this.port = port;
		this.executorService  = executorService;
		this.usingSSL = usingSSL;
		this.badCiphers  = badCiphers;
		this.badProtocols = badProtocols;
		// The three log messages depend only on constructor arguments, so they are built once here
		// and reused on every pass of run's retry loop.
		StringBuilder sb = new StringBuilder("OnPremiseHostListener.run() creating server socket [port=");
		sb.append(port).append("][usingSSL=").append(usingSSL).append(']');
		runningInfo = sb.toString();
		sb.setLength(0);
		sb.append("OnPremiseHostListener.run() bound server socket and begining to accept connections [port=");
		sb.append(port).append("][usingSSL=").append(usingSSL).append(']');
		connectedInfo =  sb.toString();
		sb.setLength(0);
		sb.append("OnPremiseHostListener.run() could not bind to On-Premises port ").append(port).append(", waiting ").append(CONNECT_RETRY_WAIT_SECS).append(" seconds before retrying to bind");
		waitingInfo = sb.toString();
	}
	
	public void shutdownServer() 
	{
		if (logger.isLoggable(Level.INFO)) {
			logger.info("DDHybridOpHostListener shutdownServer called");
		}
		shutdown = true;
		// Wakes the listener if it is sleeping between bind attempts; this expects run to have
		// started already, since run is what sets thread.
		thread.interrupt();
		// Closing the socket makes a blocked accept throw, so the inner loop in run sees the flag
		// and leaves.
		synchronized (syncObject) {
			if (null != serverSocket) {
				try {
					serverSocket.close();
				} catch (IOException e) { 
				}
			}
		}
	}

	public void run() 
	{
		thread = this;
		// Fetched before the first bind because getSslServerSocket dereferences this factory.
		if (usingSSL)
			sslServerSocketFactory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
		while (!shutdown) {
			if (logger.isLoggable(Level.INFO))
				logger.log(Level.INFO, runningInfo );
			initListenerSocket();
			// initListenerSocket leaves serverSocket null when binding fails, for example when the
			// port is already in use.
			if (!shutdown && null == serverSocket) {
				if (logger.isLoggable(Level.INFO))
					logger.log(Level.INFO, waitingInfo );
				try {
					// 5 * 1000 = 5000 ms; an interrupt from shutdownServer ends the sleep early,
					// and the outer loop condition then stops the thread.
					Thread.sleep(CONNECT_RETRY_WAIT_SECS*1000); 
				} catch (InterruptedException e1) {
				}
				continue;
			}
			if (logger.isLoggable(Level.INFO))
				logger.log( Level.INFO, connectedInfo );
			while (!shutdown && !serverSocket.isClosed() && serverSocket.isBound()) {
				if (logger.isLoggable(Level.FINE))
					logger.log( Level.FINE,"Starting accept");
				try {
					Socket s = serverSocket.accept();
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, "Socket accepted, starting new OnPremiseMakeHostConnection thread");
					try {
						// Pool.get creates a new task object, so each accepted socket gets its own
						// task.
						DDHybridOpMakeHostConnection connection = DDHybridOpMakeHostConnection.Pool.get(); 
						connection.setSocket(s);
						executorService.execute(connection);
					} catch (RejectedExecutionException e) {
						if (!shutdown && logger.isLoggable(Level.WARNING))
							logger.log(Level.WARNING,"RejectedExecutionException calling Main.executorService.execute(ddCloudOpMakeHostConnection)", e);
						try {
							s.close();
						} catch (IOException e2) {
						}
					}
				} catch (IOException e) {
					// After shutdownServer closes the socket, accept fails as expected, so the
					// failure is logged only while still running; other accept errors just start
					// the loop again while the socket stays open and bound.
					if (!shutdown && logger.isLoggable(Level.WARNING))
						logger.log(Level.WARNING,"IoException in OnPremiseHostListener.run() calling SSLSocket.accept()", e);
				}
			}			
			// An open socket is closed and nulled so the next outer pass binds a new one; a socket
			// that is already closed is left for initListenerSocket to discard.
			synchronized (syncObject) {
				if (null != serverSocket && !serverSocket.isClosed()) {
					try {
						serverSocket.close();
					} catch (IOException e) {
					}
					serverSocket = null;
				}
			}
		}
		if (logger.isLoggable(Level.INFO))
			logger.info("DDHybridOpHostListener thread has ended" );
	}
	
	/**
	 * Discards any previous socket before binding, and on failure leaves serverSocket null, which
	 * is how run tells a failed bind from a good one.
	 */
	void initListenerSocket() 
	{
		if (null != serverSocket) {
			if (logger.isLoggable(Level.WARNING))
				logger.log( Level.WARNING, "DDHybridOpHostListener.initSocketListener() serverSocket is not null so cleaning it up." );
		}
		synchronized (syncObject) {
			if (null != serverSocket) {
				if (!serverSocket.isClosed()) {
					try {
						serverSocket.close();
					} catch (IOException e) {
					}
				}
				serverSocket = null;
			}
			try {
				// The TLS socket is created and filtered before it is assigned to the field.
				serverSocket =  usingSSL ? 
						getSslServerSocket(port) :
						new ServerSocket(port);
			} catch (IOException e) {
				if (!shutdown && logger.isLoggable(Level.SEVERE))
					logger.log(Level.SEVERE,"IOException in OnPremiseHostListener.run()", e);
				if (null != serverSocket) {
					if (!serverSocket.isClosed()) {
						try {
							serverSocket.close();
						} catch (IOException e2) {
						}
					}
					serverSocket = null;
				}
			}
		}
	}

	ServerSocket getSslServerSocket(final int port) 
			throws IOException
	{
		// Needs sslServerSocketFactory, which run sets when usingSSL is true; filtering happens
		// here, before any accept.
		SSLServerSocket ss = (SSLServerSocket)sslServerSocketFactory.createServerSocket(port);
		disbleBadProtocolsAndCiphers(ss);
		if(logger.isLoggable(Level.INFO))
		{
			StringBuilder message=new StringBuilder();
			message.append("Enabled CipherSuites - OPAS -> ");
			String[] enabledCSArray = ss.getEnabledCipherSuites();
			for(String cs : enabledCSArray)
			{
				message.append(cs);
				message.append(" ");
			}
			logger.log(Level.INFO, message.toString());
			message=new StringBuilder();
			message.append("Supported Cipher Suites - OPAS -> ");
			String[] supportedCSArray = ss.getSupportedCipherSuites();
			for(String scs : supportedCSArray)
			{
				message.append(scs);
				message.append(" ");
			}
			logger.log(Level.INFO, message.toString());
			
		}
		return ss;
	}
	
	/**
	 * Protocols are filtered first, then cipher suites, in the same way, and a list is rewritten
	 * only when at least one entry was removed. Example: enabled TLSv1 and TLSv1.2 with the bad
	 * pattern "TLSv1" gives count 1 and leaves only TLSv1.2, because matching is against the whole
	 * string.
	 */
	void disbleBadProtocolsAndCiphers(SSLServerSocket ss) 
	{
		String[] protocols =  ss.getEnabledProtocols();
		logProtocols("getEnabledProtocols()", protocols);
		List<String> goodProtocols = removeStringsIfExists(protocols, badProtocols);
		
		int count = protocols.length - goodProtocols.size();		
		if ( 0 != count ) {
			if (logger.isLoggable(Level.INFO))
				logger.log(Level.INFO, "Found " + count + " bad protocols that will be removed from enabled protocols");
			String[] array  = new String[goodProtocols.size()];
			ss.setEnabledProtocols(goodProtocols.toArray(array));
			String[] newProtocols =  ss.getEnabledProtocols();
			logProtocols("getEnabledProtocols()", newProtocols);
			logRemovedProtocols(protocols, newProtocols);
		}	
		String[] ciphers =  ss.getEnabledCipherSuites(); 
		logProtocols("getEnabledCipherSuites()", ciphers);
		List<String> goodCiphers = removeStringsIfExists(ciphers, badCiphers);
		count = ciphers.length - goodCiphers.size();		
		if ( 0 != count ) {
			if (logger.isLoggable(Level.INFO))
				logger.log(Level.INFO, "Found " + count + " bad ciphers that will be removed from the enabled cipher suites");
			String[] array  = new String[goodCiphers.size()];
			ss.setEnabledCipherSuites(goodCiphers.toArray(array));
			String[] newCiphers =  ss.getEnabledCipherSuites(); 
			logProtocols("getEnabledCipherSuites()", newCiphers);
			logRemovedProtocols(ciphers, newCiphers);
		}
	}
	
	/**
	 * Keeps candidates in their original order and drops each one whose entire text matches any
	 * pattern; an empty pattern array keeps all of them, and "TLS_RSA_.*" drops every suite that
	 * starts with TLS_RSA_.
	 */
	List<String> removeStringsIfExists(final String[] candidates, final String[] bad_patterns) 
	{
		List<String> good_goods = new ArrayList<String>();
		for ( String candidate : candidates ) {
			boolean add = true;
			for ( String bad_pattern : bad_patterns ) {
				if (candidate.matches(bad_pattern)) {
					add = false;
					break;
				}
			}
			if (add) {
				good_goods.add(candidate);
			}
		}
		return good_goods;
	}
	
	/**
	 * Logs the array as "prefix returned [protocols=a,b,c]"; cipher suites use it too and keep the
	 * protocols label.
	 */
	void logProtocols(final String prefix, final String[] protocols) 
	{
		if(logger.isLoggable(Level.INFO)) {
			StringBuilder sb = new StringBuilder(prefix);
			sb.append(" returned [protocols=");
			boolean multiple = false;
			for ( String protocol : protocols ) {
				if (multiple) {
					sb.append(',');
				} else {
					multiple = true;
				}
				sb.append(protocol);
			}
			sb.append(']');
			logger.log(Level.INFO, sb.toString() );
		}
	}
	
	/**
	 * Lists each old entry that is absent from the new array, using a set of the new entries for
	 * the lookups.
	 */
	public void logRemovedProtocols(final String[] existingProtocols, final String[] goodProtocols) 
	{
		HashSet<String> validProtocols = new HashSet<String>(goodProtocols.length);
		for ( String goodProtocol : goodProtocols) {
			validProtocols.add(goodProtocol);
		}
		StringBuilder sb = new StringBuilder("Removed [protocols=");
		boolean multiple = false;
		for ( String existingProtocol : existingProtocols ) {
			if (!validProtocols.contains(existingProtocol)) {
				if (multiple) {
					sb.append(',');
				} else {
					multiple = true;
				}
				sb.append(existingProtocol);
			}
		}
		sb.append(']');
		logger.log(Level.INFO, sb.toString() );
	}
}
