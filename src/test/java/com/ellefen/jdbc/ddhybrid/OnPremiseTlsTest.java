/*
 * Generates a self-signed key store and makes it both key store and trust store through the
 * platform's SSL system properties. It then starts a TLS hosting server that excludes protocols
 * and cipher suites by pattern. A direct TLS probe checks what gets negotiated, and a JDBC
 * connection through the connector shows the server still serves clients. The finally block shuts
 * everything down and clears the properties.
 */
package com.ellefen.jdbc.ddhybrid;

import cloudsql.CloudSqlService;
import onprem.Connector;
import onprem.HostingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.jupiter.api.Assertions.*;

class OnPremiseTlsTest
{
  @Test
  void tlsListenerDropsTheBadProtocolsAndCiphersAndTheConnectorStillConnects(@TempDir File dir) throws Exception
  {
    String store = new File(dir, "listener.p12").getPath();
    // keytool must exit with 0. The key pair is RSA with CN=localhost and is valid for two days.
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "listener", "-keyalg", "RSA",
        "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret1")
        .inheritIO().start().waitFor());
    // The same PKCS12 file serves as trust store so that the default socket factory accepts the
    // server's self-signed certificate. The properties take effect only if the default SSL context
    // has not yet been created in this JVM.
    for (String kind : new String[] { "keyStore", "trustStore" })
    {
      System.setProperty("javax.net.ssl." + kind, store);
      System.setProperty("javax.net.ssl." + kind + "Password", "secret1");
    }
    Connector connector = new Connector("alice", "200 OK", false, new CloudSqlService(13, Map.of("alice", "wonder"), Map.of(), Set.of("sales")));
    int port = HostingServer.freePort();
    // The pattern arrays are regular expressions, hence the escaped dot. The connector instance is
    // the target on which notification is called.
    ExecutorService executor = HostingServer.start(port, true, new String[] { "TLSv1\\.3" }, new String[] { ".*_AES_256_.*" }, 10, 5, connector,
        Connector.class.getMethod("notification", String.class, String.class));
    try (SSLSocket probe = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", port))
    {
      probe.startHandshake();
      // With TLSv1.3 excluded, the probe settles on TLSv1.2, and no 256-bit AES suite may be
      // chosen.
      assertEquals("TLSv1.2", probe.getSession().getProtocol());
      assertFalse(probe.getSession().getCipherSuite().contains("_AES_256_"), probe.getSession().getCipherSuite());
    }
    try (Connection connection = DriverManager.getConnection("jdbc:datadirect:ddhybrid://127.0.0.1:" + port
        + ";EncryptionMethod=noEncryption;user=alice;password=wonder;databaseName=sales;connectorID=" + UUID.randomUUID()))
    {
      assertEquals("PUBLIC", connection.getCatalog());
    }
    finally
    {
      DDHybridOpConnectionSocketFactory.shutdownServer();
      executor.shutdown();
      // Cleared so that later tests in the same JVM don't pick up this temporary store.
      for (String kind : new String[] { "keyStore", "trustStore" })
      {
        System.clearProperty("javax.net.ssl." + kind);
        System.clearProperty("javax.net.ssl." + kind + "Password");
      }
    }
  }
}
