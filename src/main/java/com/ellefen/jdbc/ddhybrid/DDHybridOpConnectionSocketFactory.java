package com.ellefen.jdbc.ddhybrid;

import com.progress.interfaces.AuthUserLookup;
import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * The socket factory of a connection with a connector id: its sockets come from the on-premises
 * connector through the listener.
 * <p>
 * The server that hosts the listener starts it, with the waiting connections' cleanup thread, by
 * startServer and stops both by shutdownServer.
 */
public class DDHybridOpConnectionSocketFactory implements ConnectionSocketFactory
{
  /**
   * The listener's address as the notifications name it to connectors; a literal backslash-n in
   * it stands for a line break.
   */
  public static String opaAddress;
  private static boolean d2c;
  private static Object notifier;
  private static Method notifyMethod;
  private static DDHybridOpWaitingConnections waitingConnections;
  private static DDHybridOpHostListener hostListener;

  private final DDHybridImplConnection connection;

  public DDHybridOpConnectionSocketFactory(DDHybridImplConnection connection)
  {
    this.connection = connection;
  }

  /**
   * Runs the cleanup thread of the waiting connections and the listener on executor. Each
   * notification to a connector is handed to notifyMethod, invoked on notifier (null for a static
   * method) with the message and the raw connector id.
   */
  public static synchronized void startServer(ExecutorService executor, int port, boolean usingSSL, String[] badProtocols, String[] badCiphers,
      int retryDelaySeconds, int maxRetries, AuthUserLookup authUserLookup, String opaAddress, boolean d2c, Object notifier, Method notifyMethod)
  {
    DDHybridOpConnectionSocketFactory.opaAddress = opaAddress;
    DDHybridOpConnectionSocketFactory.d2c = d2c;
    DDHybridOpConnectionSocketFactory.notifier = notifier;
    DDHybridOpConnectionSocketFactory.notifyMethod = notifyMethod;
    waitingConnections = new DDHybridOpWaitingConnections(executor, retryDelaySeconds, maxRetries, authUserLookup);
    hostListener = new DDHybridOpHostListener(executor, port, usingSSL, badCiphers, badProtocols);
    executor.execute(waitingConnections);
    executor.execute(hostListener);
  }

  /** Stops the listener and the cleanup thread; connections still waiting are cancelled. */
  public static synchronized void shutdownServer()
  {
    hostListener.shutdownServer();
    waitingConnections.shutdownServer();
  }

  public static boolean isD2C()
  {
    return d2c;
  }

  public static void postMessage(String message, String rawConnectorId) throws IllegalAccessException, InvocationTargetException
  {
    notifyMethod.invoke(notifier, message, rawConnectorId);
  }

  @Override
  public Socket createSocket(HttpContext context) throws IOException
  {
    return new Socket();
  }

  /** Waits on the calling thread for the connector's socket; the unconnected socket is closed unused. */
  @Override
  public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException
  {
    socket.close();
    return new DDHybridOpWaitingConnection(connection).connectSocket();
  }
}
