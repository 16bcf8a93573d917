package com.ellefen.jdbc.ddhybrid;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The socket factory of a connection with a connector id: its sockets come from the on-premises
 * connector through the listener.
 */
public class DDHybridOpConnectionSocketFactory implements ConnectionSocketFactory
{
  public static String opaAddress;

  public DDHybridOpConnectionSocketFactory(DDHybridImplConnection connection)
  {
    throw new UnsupportedOperationException();
  }

  public static boolean isD2C()
  {
    throw new UnsupportedOperationException();
  }

  public static void postMessage(String message, String rawConnectorId) throws IllegalAccessException, InvocationTargetException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Socket createSocket(HttpContext context) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException
  {
    throw new UnsupportedOperationException();
  }
}
