/*
 * Issues one-use codes from GET /authorize into the shared codes map and redeems them at POST
 * /token, which removes the code before checking the client, so a request that fails still spends
 * its code.
 */
package oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for an OAuth 2 authorization server, for tests and trying the configuration tool's
 * OAuth flow by hand; not part of the driver. GET /authorize issues a code for a known client and
 * its redirect address; POST /token exchanges a code once for an access token when the client
 * secret matches, and refuses otherwise.
 */
public class OAuthServer
{
  /** Client id to { secret, redirect address }. */
  final Map<String, String[]> clients;
  /** Code to { client id, redirect address }, until it is used. */
  final Map<String, String[]> codes = new ConcurrentHashMap<>();
  private HttpServer server;

  public OAuthServer(Map<String, String[]> clients)
  {
    this.clients = clients;
  }

  /** Arguments: port, then ID:SECRET:REDIRECT for each client. */
  public static void main(String[] args) throws IOException
  {
    Map<String, String[]> clients = new HashMap<>();
    for (int i = 1; i < args.length; i++)
    {
      String[] client = args[i].split(":", 3);
      clients.put(client[0], new String[] { client[1], client[2] });
    }
    System.out.println("OAuth 2 stand-in on port " + new OAuthServer(clients).start(Integer.parseInt(args[0])));
  }

  public int start(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/authorize", this::authorize);
    server.createContext("/token", this::token);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  private static Map<String, String> form(String text)
  {
    Map<String, String> form = new HashMap<>();
    for (NameValuePair pair : URLEncodedUtils.parse(text == null ? "" : text, StandardCharsets.UTF_8))
      form.put(pair.getName(), pair.getValue());
    return form;
  }

  private void authorize(HttpExchange exchange) throws IOException
  {
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
    String[] client = clients.get(query.get("client_id"));
    // Every failure here gets a 400 JSON answer, while OAuth 2 sends errors such as a wrong
    // response_type to a valid redirect address as an error parameter.
    if (client == null || !client[1].equals(query.get("redirect_uri")) || !"code".equals(query.get("response_type")))
    {
      answer(exchange, 400, new JSONObject().put("error", "unauthorized_client"));
      return;
    }
    String code = UUID.randomUUID().toString();
    codes.put(code, new String[] { query.get("client_id"), client[1] });
    try
    {
      URIBuilder redirect = new URIBuilder(client[1]).addParameter("code", code);
      if (query.get("state") != null)
        redirect.addParameter("state", query.get("state"));
      exchange.getResponseHeaders().set("Location", redirect.build().toString());
    }
    catch (URISyntaxException e)
    {
      throw new IOException(e);
    }
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  private void token(HttpExchange exchange) throws IOException
  {
    Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String[] client = clients.get(form.get("client_id"));
    String[] issued = form.get("code") == null ? null : codes.remove(form.get("code"));
    if (client == null || !client[0].equals(form.get("client_secret")))
      answer(exchange, 401, new JSONObject().put("error", "invalid_client"));
    else if (!"authorization_code".equals(form.get("grant_type")) || issued == null || !issued[0].equals(form.get("client_id")) || !issued[1].equals(form.get("redirect_uri")))
      answer(exchange, 400, new JSONObject().put("error", "invalid_grant"));
    else
      answer(exchange, 200, new JSONObject().put("access_token", UUID.randomUUID().toString()).put("token_type", "Bearer").put("expires_in", 3600));
  }

  private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException
  {
    byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }
}
