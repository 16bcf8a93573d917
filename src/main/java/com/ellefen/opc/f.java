package com.ellefen.opc;

import java.net.Socket;

/**
 * A socket whose streams carry WebSocket frames.
 */
public class f extends Socket
{
  public f(Socket socket, boolean mask)
  {
    throw new UnsupportedOperationException();
  }
}
