package proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

/**
 * STAND-IN for a forwarding HTTP proxy that requires Basic proxy credentials, for tests and
 * trying the driver's proxy options by hand; not part of the driver. It forwards plain HTTP
 * requests in absolute-URI form and answers 407 with Proxy-Authenticate to a request without the
 * right Proxy-Authorization. It has no CONNECT tunnels (no HTTPS through it).
 */
public class ForwardingProxy
{
  static final Set<String> HOP_BY_HOP = Set.of("proxy-authorization", "proxy-connection", "connection", "keep-alive", "transfer-encoding", "content-length", "host");

  private final String credentials;
  private HttpServer server;

  public ForwardingProxy(String user, String password)
  {
    credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /** Arguments: port, user, password. */
  public static void main(String[] args) throws IOException
  {
    System.out.println("Proxy stand-in on port " + new ForwardingProxy(args[1], args[2]).start(Integer.parseInt(args[0])));
  }

  /** Listens on the port (0 for any free one) and answers the port. */
  public int start(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::forward);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  private void forward(HttpExchange exchange) throws IOException
  {
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (!credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization")))
    {
      exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
      exchange.sendResponseHeaders(407, -1);
      exchange.close();
      return;
    }
    HttpURLConnection connection = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(exchange.getRequestMethod());
    exchange.getRequestHeaders().forEach((name, values) -> {
      if (!HOP_BY_HOP.contains(name.toLowerCase()))
        values.forEach(value -> connection.addRequestProperty(name, value));
    });
    if (body.length > 0)
    {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body);
    }
    int status = connection.getResponseCode();
    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    byte[] answer = in == null ? new byte[0] : in.readAllBytes();
    connection.getHeaderFields().forEach((name, values) -> {
      if (name != null && !HOP_BY_HOP.contains(name.toLowerCase()))
        exchange.getResponseHeaders().put(name, values);
    });
    exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }
}
