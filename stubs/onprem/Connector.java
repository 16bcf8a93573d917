package onprem;

import cloudsql.CloudSqlService;
import com.ellefen.opc.HttpHead;
import com.ellefen.opc.WebSocketFrameSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.SSLSocketFactory;

/**
 * STAND-IN for the on-premises connector, for tests and trying on-premises access by hand; not
 * part of the driver. On a notification ("OPAS\nIP\nhost\nport", with "\nssl" for a TLS listener)
 * it connects to the listener the notification names and announces itself with a status line and
 * its host id (the raw connector id followed by its user), as a WebSocket request when asked.
 * When the listener answers 200 or 101 it serves the HTTP requests that arrive on that socket,
 * handing each POST's path and body to the CloudSql stand-in. TLS uses the JVM's default trust.
 */
public class Connector
{
  final String user;
  final String status;
  final boolean webSocket;
  final CloudSqlService service;

  /** status follows "HTTP/1.1 " in the connector's status line: "200 OK" when it serves. */
  public Connector(String user, String status, boolean webSocket, CloudSqlService service)
  {
    this.user = user;
    this.status = status;
    this.webSocket = webSocket;
    this.service = service;
  }

  /** The notifier the listener's host hands each notification to. */
  public void notification(String message, String rawConnectorId)
  {
    String[] address = message.split("\n");
    new Thread(() -> {
      try
      {
        connect(address[2], Integer.parseInt(address[3]), address.length > 4, rawConnectorId + user);
      }
      catch (IOException failed)
      {
        failed.printStackTrace();
      }
    }).start();
  }

  /** Connects and announces hostId; answers the listener's reply head. */
  public String connect(String host, int port, boolean tls, String hostId) throws IOException
  {
    Socket socket = open(host, port, tls);
    String head = "HTTP/1.1 " + status + "\r\nX-DataDirect-OPAS-HostId: " + hostId + "\r\n";
    if (webSocket)
    {
      byte[] key = new byte[16];
      new SecureRandom().nextBytes(key);
      head += "X-DataDirect-OPC-Host: " + host + "\r\nSec-WebSocket-Key: " + Base64.getEncoder().encodeToString(key) + "\r\n";
    }
    socket.getOutputStream().write((head + "\r\n").getBytes(StandardCharsets.UTF_8));
    String answer = HttpHead.readHead(socket);
    String code = HttpHead.parseHead(answer).get("HTTPSTATUS");
    if ("200".equals(code) || "101".equals(code))
      new Thread(() -> serve(webSocket ? new WebSocketFrameSocket(socket, true) : socket)).start();
    else
      socket.close();
    return answer;
  }

  static Socket open(String host, int port, boolean tls) throws IOException
  {
    return tls ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
  }

  /** Answers each request on the socket through the CloudSql service until the driver closes it. */
  void serve(Socket socket)
  {
    try (socket)
    {
      for (String head; !(head = HttpHead.readHead(socket)).isEmpty(); )
      {
        byte[] body = socket.getInputStream().readNBytes(Integer.parseInt(HttpHead.parseHead(head).getOrDefault("Content-Length", "0")));
        byte[] answer = service.answer(head.split(" ")[1], body);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        response.write(answer);
        response.writeTo(socket.getOutputStream());
        socket.getOutputStream().flush();
      }
    }
    catch (IOException ended)
    {
    }
  }
}
