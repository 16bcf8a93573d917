/*
 * Checks the portal's OAuth and schema routes. It starts a service whose data source holds two
 * tables linked by a foreign key, a portal server with auth mode 1 over the driver, and a local
 * OAuth server that knows the client "tool" with its secret and callback. The portal must start
 * before the OAuth server is built, because the registered redirect address contains the portal's
 * port. The OAuth test walks the authorization-code round trip by hand through the portal, the
 * OAuth server and back. The schema test posts the JDBC URL, schema and table to each route and
 * checks the JSON answers.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import cloudsql.CloudSqlService;
import com.ellefen.jdbc.ddhybrid.DDHybridDriver;
import com.ellefen.portal.api.Caller;
import com.sun.net.httpserver.HttpServer;
import oauth.OAuthServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Set;

import static com.ellefen.jdbc.ddhybrid.portal.impl.config.PortalTest.enc;
import static org.junit.jupiter.api.Assertions.*;

class OAuthSchemaTest
{
  static CloudSqlService service;
  static OAuthServer oauth;
  static HttpServer tool;
  static String base, authorizationServer, url;
  static final HttpClient client = HttpClient.newHttpClient();

  @BeforeAll
  static void start() throws Exception
  {
    service = new CloudSqlService(13, Map.of("alice", "wonder"), Map.of(), Set.of("schema"));
    String jdbc = "jdbc:datadirect:ddhybrid://127.0.0.1:" + service.start(0) + ";EncryptionMethod=noEncryption;user=alice;password=wonder;databaseName=schema";
    // Form prefix for the schema routes; each request appends the entity name after "entity=".
    url = "url=" + enc(jdbc) + "&schema=PUBLIC&entity=";
    RequestRouter router = new RequestRouter(new DDHybridDriver(), Caller.JDBC);
    router.setAuthMode(1);
    tool = PortalServer.start(0, router);
    base = "http://localhost:" + tool.getAddress().getPort();
    // The client's registered callback is built from base, so the callback the portal sends must
    // match it exactly.
    oauth = new OAuthServer(Map.of("tool", new String[] { "s3cret", base + "/callback" }));
    authorizationServer = "http://127.0.0.1:" + oauth.start(0);
    try (Connection connection = DriverManager.getConnection(jdbc))
    {
      connection.createStatement().execute("CREATE TABLE parent (id INTEGER PRIMARY KEY, name VARCHAR(10))");
      // The REFERENCES clause gives CHILD.PARENT_ID a foreign key to PARENT.ID, which is what
      // entityRelations is expected to report.
      connection.createStatement().execute("CREATE TABLE child (id INTEGER, parent_id INTEGER REFERENCES parent(id))");
      connection.createStatement().execute("INSERT INTO parent VALUES (1, 'one')");
    }
  }

  @AfterAll
  static void stop()
  {
    tool.stop(0);
    oauth.stop();
    service.stop();
  }

  static HttpResponse<String> send(String address, String form) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address));
    // A null form sends a GET, and any other form a POST. HttpClient does not follow redirects by
    // default, so 302 answers and their Location headers reach the caller.
    return client.send(form == null ? request.build() : request.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Runs the flow with the secret; answers the callback address and the tool's answer to it. */
  static String[] flow(String secret) throws Exception
  {
    // Sends the client credentials, scope and callback together with the OAuth server's authorize
    // and token endpoints; the secret is the only part that differs between calls.
    String form = "client_id=tool&client_secret=" + secret + "&scope=read&redirect_uri=" + enc(base + "/callback")
        + "&authorize_url=" + enc(authorizationServer + "/authorize") + "&token_url=" + enc(authorizationServer + "/token");
    String authorize = new JSONObject(send(base + "/oauth2", form).body()).getString("url");
    // A bodiless GET to the same route is expected to redirect to the address the POST returned,
    // so the portal has to keep the flow between these two calls.
    HttpResponse<String> redirect = send(base + "/oauth2", null);
    assertEquals(302, redirect.statusCode());
    assertEquals(authorize, redirect.headers().firstValue("Location").orElseThrow());
    // Following the authorize address by hand returns the callback address in Location; calling it
    // hands the code to the portal, whose body is the token answer.
    String callback = send(authorize, null).headers().firstValue("Location").orElseThrow();
    return new String[] { callback, send(callback, null).body() };
  }

  @Test
  void oauthFlowEndsWithAnAccessTokenOrTheServersError() throws Exception
  {
    String[] granted = flow("s3cret");
    assertFalse(new JSONObject(granted[1]).getString("access_token").isEmpty());
    // Calling the same callback again reuses an authorization code that was already exchanged,
    // which the OAuth server is expected to reject as invalid_grant.
    assertEquals("invalid_grant", new JSONObject(send(granted[0], null).body()).getJSONObject("error").getString("error"));
    // A wrong client secret gets through authorization but is expected to fail at the token
    // exchange with invalid_client.
    assertEquals("invalid_client", new JSONObject(flow("wrong")[1]).getJSONObject("error").getString("error"));
  }

  @Test
  void schemaRoutesAnswerForTheTestsTables() throws Exception
  {
    // The tables were created with unquoted names, which the database folds to upper case, so the
    // routes are called with PARENT and CHILD. Sample values come back as strings.
    JSONObject sample = new JSONObject(send(base + "/sample", url + "PARENT").body());
    assertEquals("[\"ID\",\"NAME\"]", sample.getJSONArray("names").toString());
    assertEquals("[[\"1\",\"one\"]]", sample.getJSONArray("rows").toString());
    JSONObject details = new JSONObject(send(base + "/entityDetails", url + "CHILD").body());
    // Index 1 is the second column of CHILD, the one that carries the foreign key.
    assertEquals("PARENT_ID", details.getJSONArray("columns").getJSONObject(1).getString("name"));
    JSONObject relations = new JSONObject(send(base + "/entityRelations", url + "PARENT").body());
    assertEquals("CHILD.PARENT_ID", relations.getJSONArray("relations").getJSONObject(0).getString("from"));
    assertEquals("PARENT.ID", relations.getJSONArray("relations").getJSONObject(0).getString("to"));
    // An unknown table gives an error field in the JSON rather than a failed HTTP status.
    assertTrue(new JSONObject(send(base + "/sample", url + "NOSUCH").body()).getString("error").contains("does not exist"));
  }
}
