/*
 * Exercises the portal's HTTP routes against one service and one portal server shared by all
 * tests: static and informational GET pages, property validation, test connections, explorer
 * operations on cached connections, and the ping, goodbye and file routes and their error
 * statuses. The same connection data is prepared in two forms. login gives host and port as
 * separate fields; url gives a JDBC URL. Both carry the same remaining fields. Two tests call
 * RequestRouter.handle directly with a driver subclass that overrides one method, skipping HTTP.
 * Tables created in one test stay in the shared data source.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import cloudsql.CloudSqlService;
import com.ellefen.jdbc.ddhybrid.DDHybridDriver;
import com.ellefen.portal.api.Caller;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PortalTest
{
  static CloudSqlService service;
  static HttpServer tool;
  static String base, login, url;
  /**
   * Connection and per-request timeouts make a hung route fail the test instead of blocking the
   * run.
   */
  static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  @BeforeAll
  static void start() throws Exception
  {
    service = new CloudSqlService(13, Map.of("alice", "wonder"), Map.of(), Set.of("portal"));
    int port = service.start(0);
    // Joined with & because these are form fields, unlike the semicolon-separated properties
    // inside a JDBC URL.
    String values = "&EncryptionMethod=noEncryption&user=alice&password=wonder&databaseName=portal";
    login = "serverName=127.0.0.1&portNumber=" + port + values;
    // Only host and port go into the URL; user, password and the other properties still travel as
    // form fields.
    url = "url=" + enc("jdbc:datadirect:ddhybrid://127.0.0.1:" + port) + values;
    tool = PortalServer.start(0, new RequestRouter(new DDHybridDriver(), Caller.JDBC));
    base = "http://localhost:" + tool.getAddress().getPort();
  }

  @AfterAll
  static void stop()
  {
    tool.stop(0);
    service.stop();
  }

  static HttpResponse<String> get(String path) throws Exception
  {
    return client.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
  }

  static HttpResponse<String> post(String path, String form) throws Exception
  {
    return client.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(30))
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
  }

  static JSONObject json(String path, String form) throws Exception
  {
    HttpResponse<String> response = post(path, form);
    // The body becomes the failure message, so a non-200 answer shows what the portal returned.
    assertEquals(200, response.statusCode(), response.body());
    return new JSONObject(response.body());
  }

  static String enc(String value)
  {
    // Form-URL-encodes in UTF-8, so spaces become plus signs. OAuthSchemaTest imports this
    // statically.
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  @Test
  void getRoutesAnswerFromTheirHandlers() throws Exception
  {
    // Pairs of path and an expected body fragment. The relay entry points at the portal's own
    // /about, so its body is expected to match /about.
    String[][] routes = { { "/jdbc.html", "JDBC driver" }, { "/odbc", "ODBC driver" }, { "/ddhybrid", "JDBC driver" },
        { "/form", "action=\"/connect\"" }, { "/help/", "<h1>Help" }, { "/about", "\"driver\":\"ddhybrid\"" },
        { "/diags", "\"java.version\"" }, { "/types", "\"INTEGER\":4" }, { "/logo.svg", "<svg" },
        { "/relay?url=" + enc(base + "/about"), "\"driver\":\"ddhybrid\"" } };
    for (String[] route : routes)
    {
      HttpResponse<String> response = get(route[0]);
      assertEquals(200, response.statusCode(), route[0]);
      assertTrue(response.body().contains(route[1]), route[0] + ": " + response.body());
      // Every answer here, and every 404 below, is expected to carry the same branding header.
      assertEquals("datadirect", response.headers().firstValue("X-Branded-Name").orElse(null), route[0]);
    }
    // For the icon only the content type is checked, since the body is binary.
    assertEquals("image/x-icon", get("/favicon.ico").headers().firstValue("Content-Type").orElse(null));
    for (String missing : new String[] { "/nowhere", "/missing.png", "/help/missing.html" })
    {
      HttpResponse<String> response = get(missing);
      assertEquals(404, response.statusCode(), missing);
      assertEquals("datadirect", response.headers().firstValue("X-Branded-Name").orElse(null), missing);
    }
  }

  @Test
  void validateListsThePropertyInfos() throws Exception
  {
    // Validating a bare URL is expected to list every property with its default or parsed value;
    // host and port come from the dv URL itself.
    JSONObject infos = json("/validate", "dv=" + enc("jdbc:datadirect:ddhybrid://example.com:8443"));
    assertEquals("120000", infos.getJSONObject("wstimeout").getString("value"));
    assertEquals("Ignore", infos.getJSONObject("transactionmode").getJSONArray("choices").getString(2));
    assertEquals("example.com", infos.getJSONObject("serverName").getString("value"));
    assertEquals("8443", infos.getJSONObject("portNumber").getString("value"));
  }

  @Test
  void connectAnswersErrorForABadConnection() throws Exception
  {
    // Only the password contains "wonder", so this swaps in a wrong password and keeps everything
    // else.
    JSONObject answer = json("/connect", login.replace("wonder", "wrong") + "&sql=" + enc("VALUES 1"));
    assertTrue(answer.has("error"), answer.toString());
    assertFalse(answer.has("rows"), answer.toString());
  }

  @Test
  void connectRunsTheSqlTheTestQueryOrTheListTablesQuery() throws Exception
  {
    // A DDL statement reports an update count, so 0 affected rows is expected.
    String update = json("/connect", login + "&sql=" + enc("CREATE TABLE C1 (ID INT, NAME VARCHAR(10))")).getString("information");
    assertEquals("Statement executed successfully. The number of affected rows was 0.", update);
    assertTrue(json("/connect", login + "&sql=" + enc("INSERT INTO C1 VALUES (1, 'a'), (2, 'b'), (3, 'c')")).getString("information").endsWith("was 3."));
    // top=2 is expected to cut the three ordered rows to the first two.
    JSONObject select = json("/connect", login + "&top=2&sql=" + enc("SELECT ID, NAME FROM C1 ORDER BY ID"));
    assertEquals("[\"ID\",\"NAME\"]", select.getJSONArray("names").toString());
    assertEquals("VARCHAR(10)", select.getJSONArray("types").getString(1));
    assertEquals("[[\"1\",\"a\"],[\"2\",\"b\"]]", select.getJSONArray("rows").toString());
    // With no sql field the route runs a listing of tables, expected to include the PUBLIC.C1 row
    // created above.
    assertTrue(json("/connect", login).getJSONArray("rows").toString().contains("[\"PUBLIC\",\"C1\"]"));
    assertTrue(json("/connect", login + "&sql=" + enc("SELECT NOPE FROM C1")).has("error"));

    // Overriding getUITestConnectQuery with a fixed query checks that a connect without SQL runs
    // the driver's test query instead of the table listing, so the single row 42 is expected.
    RequestRouter tested = new RequestRouter(new DDHybridDriver()
    {
      @Override
      public String getUITestConnectQuery()
      {
        return "VALUES 42";
      }
    }, Caller.JDBC);
    // handle takes the raw form body and returns a response whose body bytes are decoded here as
    // UTF-8.
    JSONObject answer = new JSONObject(new String(tested.handle("/connect", login.getBytes(StandardCharsets.UTF_8)).body, StandardCharsets.UTF_8));
    assertEquals("[[\"42\"]]", answer.getJSONArray("rows").toString());
  }

  @Test
  void executeRunsSqlAndTheExplorerOperationsOnTheCachedConnection() throws Exception
  {
    for (String sql : new String[] { "CREATE TABLE E1 (ID INT PRIMARY KEY, NAME VARCHAR(10))", "CREATE VIEW EV AS SELECT ID FROM E1",
        "CREATE PROCEDURE EP(IN A INT, OUT B INT) BEGIN ATOMIC SET B = A + 1; END", "INSERT INTO E1 VALUES (1, 'a'), (2, 'b'), (3, 'c')" })
      assertFalse(json("/execute", login + "&sql=" + enc(sql)).has("error"), sql);
    // offset=1 and limit=1 select only the second of the ordered rows, ID 2. Here the ID comes
    // back as a JSON number, unlike the strings the connect route returns.
    JSONObject page = json("/execute", login + "&offset=1&limit=1&sql=" + enc("SELECT ID, NAME FROM E1 ORDER BY ID"));
    assertEquals("[[2,\"b\"]]", page.getJSONArray("rows").toString());
    // Triples of operation, extra form fields and expected fragment; QUERYEXECUTION with start=2
    // is expected to skip two rows and return only ID 3.
    String[][] operations = { { "DATABASE", "", "\"TABLE_SCHEM\":\"PUBLIC\"" }, { "ROOT", "", "\"root\":[\"TABLES\"" },
        { "TABLES", "", "\"TABLE_NAME\":\"E1\"" }, { "VIEWS", "", "\"TABLE_NAME\":\"EV\"" }, { "SYNONYMS", "", "\"synonyms\":[]" },
        { "PROCEDURES", "", "\"PROCEDURE_NAME\":\"EP\"" }, { "PROCEDURES", "&node=EP", "\"COLUMN_NAME\":\"B\"" },
        { "COLUMNS", "&node=E1", "\"COLUMN_NAME\":\"NAME\"" },
        { "QUERYEXECUTION", "&start=2&sqlquery=" + enc("SELECT ID FROM E1 ORDER BY ID"), "\"rows\":[[\"3\"]]" } };
    for (String[] operation : operations)
    {
      JSONObject answer = json("/execute", login + "&schemaName=PUBLIC&operation=" + operation[0] + operation[1]);
      assertTrue(answer.toString().contains(operation[2]), answer.toString());
      // Every operation is expected to report the connid of the page query, showing that the same
      // cached connection was reused.
      assertEquals(page.getInt("connid"), answer.getInt("connid"), operation[0]);
    }
    // reopen=true is expected to replace the cached connection, so the id must change.
    int reopened = json("/execute", login + "&reopen=true&operation=ROOT").getInt("connid");
    assertNotEquals(page.getInt("connid"), reopened);
    JSONObject byUrl = json("/execute", url + "&operation=TABLES&schemaName=PUBLIC");
    assertTrue(byUrl.toString().contains("\"TABLE_NAME\":\"E1\""), byUrl.toString());
    // The same database reached through the url form is expected to get a connection id other than
    // the reopened one.
    assertNotEquals(reopened, byUrl.getInt("connid"));

    RequestRouter uncached = new RequestRouter(new DDHybridDriver()
    {
      @Override
      public com.ellefen.portal.api.CachedConnectionAPI getCachedConnection()
      {
        // With no cached-connection support, the route has to open and close its own connection
        // for each request.
        return null;
      }
    }, Caller.JDBC);
    // Compares the service's open sessions before and after, so a connection left open by the
    // uncached request would fail the test.
    int sessions = service.sessionConnections().size();
    String answer = new String(uncached.handle("/execute", (login + "&operation=TABLES&schemaName=PUBLIC").getBytes(StandardCharsets.UTF_8)).body, StandardCharsets.UTF_8);
    assertTrue(answer.contains("\"TABLE_NAME\":\"E1\""), answer);
    assertEquals(sessions, service.sessionConnections().size());
  }

  @Test
  void pingGoodbyeFileNotImplementedAndThrowingRoutes(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
  {
    assertEquals("{\"success\":true}", post("/ping", "").body());
    assertTrue(post("/goodbye", "").body().contains("may be closed"));
    // Written under target, relative to the working directory, which is inside the folder the file
    // route is expected to allow.
    java.nio.file.Path file = java.nio.file.Files.writeString(java.nio.file.Paths.get("target", "a.txt"), "hello");
    assertEquals("hello", json("/file", "path=" + enc(file.toString())).getString("file"));
    assertTrue(json("/file", "path=" + enc("target/none.txt")).getString("error").contains("does not exist"));
    // A file in the JUnit temporary folder lies outside that allowed folder, so reading it is
    // expected to be refused with an error.
    java.nio.file.Path outside = java.nio.file.Files.writeString(dir.resolve("b.txt"), "hidden");
    assertTrue(json("/file", "path=" + enc(outside.toString())).getString("error").contains("is outside the folder"));
    // An unknown POST route is expected to answer 501, unlike unknown GET paths, which answer 404.
    assertEquals(501, post("/unheard", "a=1").statusCode());
    // A relay address without a scheme throws inside the handler; the portal is expected to answer
    // 500 with the exception's stack trace as the body.
    HttpResponse<String> thrown = get("/relay?url=nowhere");
    assertEquals(500, thrown.statusCode());
    assertTrue(thrown.body().startsWith("java.net.MalformedURLException"), thrown.body());
    assertTrue(thrown.body().contains("at com.ellefen.jdbc.ddhybrid.portal.impl.config.RelayHandler.serve"), thrown.body());
  }
}
