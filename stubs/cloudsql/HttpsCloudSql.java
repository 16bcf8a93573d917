package cloudsql;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the CloudSql service over HTTPS, for tests and trying the driver's TLS options by
 * hand; not part of the driver. It serves a CloudSqlService with the key pair of the key store it
 * is given (made with keytool, see README).
 */
public class HttpsCloudSql
{
  /** Serves service over HTTPS on the port (0 for any free one) and answers the port. */
  public static int start(CloudSqlService service, int port, String keyStore, String password) throws Exception
  {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(KeyStore.getInstance(new File(keyStore), password.toCharArray()), password.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    return service.serve(server);
  }

  /**
   * Arguments: port, key store, its password, then those of CloudSqlService.main after its port:
   * highest protocol version, then any of user=NAME:PASSWORD, token=TOKEN:USER, datasource=NAME.
   */
  public static void main(String[] args) throws Exception
  {
    System.out.println("CloudSql HTTPS stand-in on port " + start(CloudSqlService.fromArguments(args, 3), Integer.parseInt(args[0]), args[1], args[2]));
  }
}
