package com.ellefen.opc;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * The HTTP head of a connector's connection to the listener.
 */
public class e
{
  public static String b(Socket socket) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  public static Map<String, String> dV(String head)
  {
    throw new UnsupportedOperationException();
  }

  public static String l(String webSocketKey, int waitingCount) throws NoSuchAlgorithmException
  {
    throw new UnsupportedOperationException();
  }
}
