/*
 * Starts two in-process services once for the whole class and runs the driver's transport options
 * against them. One service speaks plain HTTP; the other speaks HTTPS with a self-signed key that
 * keytool generates into a JUnit temporary folder. The three keytool steps in start must finish
 * before the HTTPS service loads its keystore. Each test opens a connection through DriverManager
 * using the shared login plus its own properties, and then either expects it to open and close or
 * checks the SQLException that refuses it. The properties cover certificate validation, trust
 * stores, host names, a proxy, redirects, and timeouts with retries.
 */
package com.ellefen.jdbc.ddhybrid;

import cloudsql.CloudSqlService;
import cloudsql.HttpsCloudSql;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import proxy.ForwardingProxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class TransportTest
{
  /**
   * Goes after host and port in every test URL, so each test's extra properties must be empty or
   * start with a semicolon.
   */
  static final String LOGIN = ";user=alice;password=wonder;databaseName=sales";
  @TempDir
  static Path dir;
  static CloudSqlService plain, secure;
  static int plainPort, securePort;
  static String trustStore;

  @BeforeAll
  static void start() throws Exception
  {
    // The user, password and data source here match LOGIN, so only the properties a test adds
    // decide whether a connection opens; port 0 lets the system pick a free port.
    plain = new CloudSqlService(13, Map.of("alice", "wonder"), Map.of(), Set.of("sales"));
    plainPort = plain.start(0);
    String keyStore = dir.resolve("cloudsql.p12").toString(), certificate = dir.resolve("cloudsql.pem").toString();
    trustStore = dir.resolve("trust.p12").toString();
    keytool("-genkeypair", "-alias", "cloudsql", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "secret");
    keytool("-exportcert", "-rfc", "-alias", "cloudsql", "-keystore", keyStore, "-storepass", "secret", "-file", certificate);
    // Only the exported certificate goes into the trust store, not the private key;
    // trustStoreAndHostNameInCertificate hands this store to the driver.
    keytool("-importcert", "-noprompt", "-alias", "cloudsql", "-file", certificate, "-storetype", "PKCS12", "-keystore", trustStore, "-storepass", "secret");
    // The HTTPS endpoint gets its own instance with the same login data, separate from the plain
    // one.
    secure = new CloudSqlService(13, Map.of("alice", "wonder"), Map.of(), Set.of("sales"));
    securePort = HttpsCloudSql.start(secure, 0, keyStore, "secret");
  }

  @AfterAll
  static void stop()
  {
    plain.stop();
    secure.stop();
  }

  static void keytool(String... args) throws Exception
  {
    // Runs keytool from the running JVM's own java.home, so no keytool is needed on the PATH.
    // inheritIO puts its output in the test log, and a nonzero exit code fails setup.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(List.of(args));
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  static void connect(int port, String more) throws SQLException
  {
    // The connection is closed at once because only opening it is under test; any failure reaches
    // the caller as SQLException.
    DriverManager.getConnection("jdbc:datadirect:ddhybrid://127.0.0.1:" + port + LOGIN + more).close();
  }

  static SQLException refusal(int port, String more)
  {
    // Fails the test if the connection opens, and otherwise returns the exception so callers can
    // check its message or SQL state.
    return assertThrows(SQLException.class, () -> connect(port, more));
  }

  @Test
  void connectsOverTlsToASelfSignedServiceWithoutValidation() throws SQLException
  {
    connect(securePort, ";ValidateServerCertificate=false");
    // The same service without ValidateServerCertificate=false is expected to be refused, because
    // the self-signed certificate is in no default trust store.
    refusal(securePort, "");
  }

  @Test
  void trustStoreAndHostNameInCertificate() throws SQLException
  {
    String trust = ";TrustStore=" + trustStore + ";TrustStorePassword=secret";
    connect(securePort, trust);
    connect(securePort, trust + ";HostNameInCertificate=localhost");
    // A HostNameInCertificate that the certificate's SAN does not list is expected to fail, with
    // the requested name shown in angle brackets in the message.
    String message = refusal(securePort, trust + ";HostNameInCertificate=other.example").getMessage();
    assertTrue(message.contains("<other.example>"), message);
  }

  @Test
  void connectsThroughTheProxyOnlyWithItsPassword() throws Exception
  {
    ForwardingProxy proxy = new ForwardingProxy("bob", "builder");
    // The proxy password is left for last so the same prefix serves both the right and the wrong
    // password; noEncryption is needed because the target is the plain HTTP service.
    String through = ";EncryptionMethod=noEncryption;proxyhost=127.0.0.1;proxyport=" + proxy.start(0) + ";proxyuser=bob;proxypassword=";
    try
    {
      connect(plainPort, through + "builder");
      String message = refusal(plainPort, through + "wrong").getMessage();
      // 407 is HTTP's Proxy Authentication Required, so the driver is expected to pass the proxy's
      // status into its message.
      assertTrue(message.contains("407"), message);
    }
    finally
    {
      proxy.stop();
    }
  }

  @Test
  void followsARedirectedLoginOnlyWithFollowRedirects() throws Exception
  {
    HttpServer redirector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    redirector.createContext("/", exchange -> {
      // Every path is sent to the same path and query on the plain service. A 307, unlike a 302,
      // keeps the method and body, so a followed redirect replays the POSTed login.
      exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + plainPort + exchange.getRequestURI());
      // A length of -1 tells HttpServer that the response has no body.
      exchange.sendResponseHeaders(307, -1);
      exchange.close();
    });
    redirector.start();
    int port = redirector.getAddress().getPort();
    try
    {
      connect(port, ";EncryptionMethod=noEncryption;followRedirects=true");
      // Without followRedirects the driver is expected to stop at the 307 and name that status in
      // its error.
      String message = refusal(port, ";EncryptionMethod=noEncryption").getMessage();
      assertTrue(message.contains("307"), message);
    }
    finally
    {
      redirector.stop(0);
    }
  }

  @Test
  void aSilentServiceTimesOutAfterTheRetries() throws Exception
  {
    // Copy-on-write because the acceptor thread adds sockets while the test thread reads the size
    // and closes them.
    List<Socket> accepted = new CopyOnWriteArrayList<>();
    // Accepts connections but never reads or answers, so every driver request waits until its
    // timeout.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
    {
      Thread acceptor = new Thread(() -> {
        try
        {
          // The loop ends only when try-with-resources closes the server socket, which makes
          // accept throw; the empty catch then lets the thread finish.
          for (;;)
            accepted.add(silent.accept());
        }
        catch (IOException e)
        {
        }
      });
      // Daemon, so a still-blocked acceptor cannot keep the JVM alive.
      acceptor.setDaemon(true);
      acceptor.start();
      long start = System.nanoTime();
      // With wstimeout=300 and wsretrycount=1 there are two attempts of 300 ms each, so at least
      // 600 ms pass; 3000 ms leaves slack for a slow machine.
      SQLException timeout = refusal(silent.getLocalPort(), ";EncryptionMethod=noEncryption;wstimeout=300;wsretrycount=1");
      long millis = (System.nanoTime() - start) / 1000000;
      assertEquals("HYT01", timeout.getSQLState(), timeout.getMessage());
      // Two sockets mean the first request plus exactly one retry, each on a new connection.
      assertEquals(2, accepted.size(), "the request and one retry");
      assertTrue(millis >= 600 && millis < 3000, millis + " ms");
    }
    finally
    {
      // Runs after the listening socket has closed, so the acceptor can no longer add sockets
      // while this loop closes them.
      for (Socket socket : accepted)
        socket.close();
    }
  }
}
