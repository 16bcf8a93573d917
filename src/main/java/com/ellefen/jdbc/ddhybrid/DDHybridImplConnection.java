/*
 * Implements a JDBC connection that sends a binary message protocol over HTTP or HTTPS to a remote
 * SQL service, either directly or, when a connector ID is configured, through a local connector
 * socket. connectInternal parses the connection properties, builds the base URL and target host,
 * and then calls login. login creates the HTTP client, posts a ConnectRequest and reads back the
 * session token, the protocol settings and the negotiated protocol version. Later requests go
 * through executeRequest or executeRequestInternal; on connection-lost, session-expired or
 * failover errors these log in again once through handleFailover and retry. The transaction
 * methods move transactionState between AUTO, MANUAL, MANUAL_PENDING, IN_TRANSACTION and CANCELED,
 * and readErrors and buildSQLException turn server error records into chained SQLExceptions.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageInput;
import com.ellefen.cloud.message.ServiceWarning;
import com.ellefen.cloud.message.SimpleMessage;
import com.ellefen.cloud.message.ConnectRequest;
import com.ellefen.cloud.message.IsolationLevelMessage;
import com.ellefen.cloud.message.TransactionModeMessage;
import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.cloud.message.Message;
import com.ellefen.cloud.message.StringMessage;
import com.ellefen.cloud.message.ProtocolSettings;
import com.ellefen.jdbc.ddhybrid.base.BaseDriverPropertyInfos;
import com.ellefen.jdbc.ddhybrid.base.BaseExceptions;
import com.ellefen.jdbc.ddhybrid.base.BaseData;
import com.ellefen.jdbc.ddhybrid.base.BaseColumnInfo;
import com.ellefen.jdbc.ddhybrid.base.BaseImplConnection;
import com.ellefen.jdbc.ddhybrid.base.BaseImplDatabaseMetaData;
import com.ellefen.jdbc.ddhybrid.base.BaseImplStatement;
import com.ellefen.jdbc.ddhybrid.base.BaseTypeInfo;
import com.ellefen.jdbc.ddhybrid.base.BaseTypeInfos;
import com.ellefen.jdbc.ddhybrid.base.BaseWarnings;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.PairLogger;
import com.ellefen.jdbc.ddhybrid.util.DecodeException;
import com.ellefen.jdbc.ddhybrid.util.PropertiesResource;
import com.ellefen.jdbc.ddhybrid.util.Codec;
import com.ellefen.jdbc.ddhybrid.util.DefaultCodec;
import com.ellefen.opc.ConnectorProperties;
import com.progress.interfaces.DDHybridOPConnectionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class DDHybridImplConnection
  extends BaseImplConnection
  implements DDHybridOPConnectionInfo
{
  /**
   * Connection property whose value login copies unchanged into the connect request as its input
   * REST file.
   */
  private static final String INPUT_REST_FILE_KEY = "inputRestFile";
  /**
   * Port used as the advertised default and also when portNumber is absent at connect time.
   */
  private static final String DEFAULT_PORT_NUMBER = "443";
  public static final String CLOUD_SQL_PATH = "/cloudservice/CloudSql";
  /**
   * Length of CLOUD_SQL_PATH: 13 characters for the first segment plus 9 for the second.
   * urlBuilder is cut back to this length before an endpoint such as /login or /logout is
   * appended.
   */
  public static final int CLOUD_SQL_PATH_LENGTH = 22;
  /**
   * Error codes for which handleFailover performs one re-login. Session-expired and failover keep
   * the session token and pending catalog; connection-lost discards them.
   */
  public static final int ERROR_CODE_CONNECTION_LOST = 222206013;
  public static final int ERROR_CODE_SESSION_EXPIRED = 222206026;
  /**
   * readErrors moves the transaction state to CANCELED when it sees this code, and
   * createCanceledException uses the same code.
   */
  public static final int ERROR_CODE_CANCELED = 222206137;
  public static final int ERROR_CODE_FAILOVER = 222206002;
  /**
   * Standard SQLSTATE values. toSQLException and buildSQLException use the timeout,
   * connection-failure and general-error states as literals.
   */
  public static final String SQLSTATE_CONNECTION_FAILURE = "08S01";
  public static final String SQLSTATE_GENERAL_ERROR = "HY000";
  public static final String SQLSTATE_TIMEOUT = "HYT00";
  public static final String SQLSTATE_COMMUNICATION_TIMEOUT = "HYT01";
  public static final String SQLSTATE_INVALID_AUTHORIZATION = "28000";
  public static final String SQLSTATE_INTEGRITY_VIOLATION = "23000";
  public static final String SQLSTATE_CONNECTION_REJECTED = "08004";
  public static final String SQLSTATE_NUMERIC_OUT_OF_RANGE = "22003";
  public static final String SQLSTATE_STRING_TRUNCATION = "22001";
  /**
   * Proxy property keys read by createHttpClient. A proxy is configured only when both host and
   * port are non-empty.
   */
  public static final String PROXY_HOST_KEY = "proxyhost";
  public static final String PROXY_PASSWORD_KEY = "proxypassword";
  public static final String PROXY_PORT_KEY = "proxyport";
  public static final String PROXY_USER_KEY = "proxyuser";
  public static final String DATASTORE_USER_ID_KEY = "datasourceUserId";
  public static final String DATASTORE_PASSWORD_KEY = "datasourcePassword";
  public static final String AUTHENTICATION_METHOD_KEY = "authenticationMethod";
  public static final String ENCRYPTION_METHOD_KEY = "encryptionMethod";
  public static final String HOSTNAME_IN_CERTIFICATE_KEY = "HOSTNAMEINCERTIFICATE";
  public static final String TRUSTSTORE_PASSWORD_KEY = "TRUSTSTOREPASSWORD";
  public static final String TRUSTSTORE_KEY = "TRUSTSTORE";
  public static final String VALIDATE_SERVER_CERTIFICATE_KEY = "VALIDATESERVERCERTIFICATE";
  public static final String WS_RETRY_COUNT_KEY = "wsretrycount";
  public static final String WS_TIMEOUT_KEY = "wstimeout";
  public static final String TRANSACTION_MODE_KEY = "transactionmode";
  public static final String TRANSACTION_MODE_IGNORE = "Ignore";
  public static final String TRANSACTION_MODE_NO_TRANSACTIONS = "NoTransactions";
  public static final String TRANSACTION_MODE_TRANSACTIONS = "Transactions";
  public static final String TRANSACTION_MODE_DEFAULT = "Transactions";
  public static final String CANCEL_TESTING_KEY = "canceltesting";
  public static final String EXTENDED_PROPERTIES_KEY = "extendedProperties";
  public static final String CONNECTOR_ID_KEY = "connectorID";
  public static final String CONNECTOR_VERSION_KEY = "connectorVersion";
  public static final String DATA_SOURCE_LIMITS_KEY = "dataSourceLimits";
  public static final String FOLLOW_REDIRECTS_KEY = "followRedirects";
  public static final String FALSE_VALUE = "false";
  /**
   * Default web service timeout in milliseconds (120 seconds). createHttpClient applies it as both
   * the connect timeout and the socket timeout of the direct HTTP client.
   */
  public static final int DEFAULT_WS_TIMEOUT = 120000;
  public static final int DEFAULT_WS_RETRY_COUNT = 3;
  /**
   * Overwritten in connectInternal from the wstimeout and wsretrycount properties; negative values
   * are rejected there.
   */
  public int wsTimeout = DEFAULT_WS_TIMEOUT;
  public int wsRetryCount = DEFAULT_WS_RETRY_COUNT;
  /**
   * A positive value turns on the shared timeout logger and records the process name.
   */
  public int debugTimeout = 0;
  /**
   * Shared by every connection in the JVM. It is created at most once, under TIMEOUT_LOGGER_LOCK,
   * by the first connection opened with a positive debugTimeout.
   */
  private static PairLogger timeoutLogger;
  /**
   * String constant used only as the monitor for that one-time creation of timeoutLogger.
   */
  private static final String TIMEOUT_LOGGER_LOCK = "used to synchronize initialization of timeoutLogger";
  private String processName;
  public int failoverCount = 0;
  /**
   * Count of re-logins during the current request. It is reset to 0 at the start of each
   * executeRequest or executeRequestInternal, and handleFailover refuses a second re-login.
   */
  public int loginRetryCount = 0;
  static final int REQUEST_TYPE_SQL = 1;
  /**
   * TRANSACTION_NONE means the property was empty, and login then chooses a mode from the protocol
   * version and server settings. The other three values match the Ignore, NoTransactions and
   * Transactions property values.
   */
  static final int TRANSACTION_NONE = 0;
  static final int TRANSACTION_IGNORE = 1;
  static final int TRANSACTION_NO_TRANSACTIONS = 2;
  static final int TRANSACTION_TRANSACTIONS = 3;
  /**
   * HTTP methods for which redirects are followed. The list is empty unless followRedirects is
   * true, in which case it becomes redirectMethodList.
   */
  public String[] redirectMethods = new String[0];
  static final String[] redirectMethodList = { "GET", "HEAD", "POST", "DELETE", "PUT" };
  Logger logger;
  /**
   * Session token from the last login. It is null before login, after close, and during a login
   * that does not keep the session.
   */
  String sessionToken;
  private String baseUrl;
  private boolean useSsl;
  /**
   * The main client is rebuilt on each login. cancelHttpClient is a second client created on
   * demand for cancel calls and discarded on each login and on close.
   */
  private CloseableHttpClient httpClient;
  private CloseableHttpClient cancelHttpClient;
  /**
   * Shared by every direct-path client built here, so cookies survive client rebuilds until login
   * clears the store.
   */
  BasicCookieStore cookieStore = new BasicCookieStore();
  private DDHybridHttpRequest httpRequest;
  /**
   * Holds one of the TRANSACTION_ constants; connectInternal sets it and login may adjust it.
   */
  private int transactionMode;
  /**
   * Becomes false when the negotiated protocol version is below 12, which makes setCatalog fail.
   */
  private boolean supportsCatalog = true;
  /**
   * The catalog last set successfully. A login that keeps the session sends it again; a login that
   * does not keep the session clears it.
   */
  private String pendingCatalog = null;
  private int statementCounter = 0;
  /**
   * Created lazily. request carries executeRequest messages, and requestAlt carries
   * executeRequestInternal messages such as setCatalog.
   */
  private DDHybridRequest request;
  private DDHybridRequest requestAlt;
  /**
   * Starts in auto-commit. The transaction methods, readErrors and login move it through MANUAL,
   * MANUAL_PENDING, IN_TRANSACTION and CANCELED.
   */
  DDHybridTransactionState transactionState = DDHybridTransactionState.AUTO;
  
  @Override
  protected BaseImplDatabaseMetaData getImplDatabaseMetaData()
    throws SQLException
  {
    // Assigned by connectInternal after a successful login and null before that.
    return this.databaseMetaData;
  }
  
  @Override
  protected boolean isSessionAware()
  {
    return true;
  }
  
  /**
   * Request object used only for the login and logout posts. login refreshes its logger on every
   * call.
   */
  private final DDHybridHttpRequest loginHttpRequest = new DDHybridHttpRequest(this, 1024, 2048);
  final Codec codec = new DefaultCodec();
  /**
   * Filled from the login response. Other methods later query it for limits, isolation level,
   * server name and flags, and setCatalog and setTransactionIsolation update it.
   */
  final ProtocolSettings protocolSettings = new ProtocolSettings(false, 13);
  /**
   * Reused URL buffer. After connect it holds only the CloudSql path, and each endpoint call
   * truncates it back to that prefix before appending.
   */
  final StringBuilder urlBuilder = new StringBuilder(256);
  private static final String DD_CLOUD_OP_NAME = "DD Cloud OP";
  /**
   * Placeholder vendor ID. While its bracketed content is still the two marker characters, login
   * sends a null vendor ID.
   */
  private static final String VENDOR_ID_PLACEHOLDER = "[##]";
  /**
   * Upper-case zone IDs that login reports to the server as GMT.
   */
  private static final String[] UTC_ZONE_NAMES = { "ETC/GMT", "ETC/GMT+0", "ETC/UCT", "ETC/UTC", "ETC/UNIVERSAL", "ETC/ZULU", "GMT0", "GREENWICH", "UCT", "UTC", "UNIVERSAL", "ZULU", "ETC/GMT-0", "ETC/GMT0", "ETC/GREENWICH" };
  public static final HashSet<String> utcZoneIds = new HashSet<String>();
  
  /**
   * Copies the zone names into utcZoneIds once, when the class loads, so login can look them up.
   */
  static
  {
    for (int index = 0; index < UTC_ZONE_NAMES.length; index++) {
      utcZoneIds.add(UTC_ZONE_NAMES[index]);
    }
  }
  
  /**
   * The host name last passed to the custom host name verifier. toSQLException swaps it for the
   * configured certificate host name in peer-unverified messages.
   */
  private String verifiedHostName;
  /**
   * Set through setOnpremiseException and cleared by createHttpClient. When present, login
   * rethrows it in place of the error it caught.
   */
  SQLException onPremiseException;
  /**
   * Target host for requests. With a connector ID, the server name is resolved to an address
   * during connect.
   */
  HttpHost target;
  private BaseImplDatabaseMetaData databaseMetaData;
  public BaseTypeInfos dataTypeInfos;
  /**
   * Map type names and type codes to the one-based typeIndex from the type info list; a typeIndex
   * of 0 is stored as 1. Both maps are filled only after login.
   */
  public HashMap<String, Short> typeNameToIndex;
  public HashMap<Short, Short> typeCodeToIndex;
  /**
   * Derived from the server's type info list after login. They record the tinyint signedness
   * combination and whether unsigned smallint or integer exists.
   */
  boolean onlySignedTinyint = false;
  boolean signedAndUnsignedTinyint = false;
  boolean hasUnsignedSmallint = false;
  boolean hasUnsignedInteger = false;
  private String extendedProperties;
  public String connectorId;
  public String connectorVersion;
  /**
   * Parsed from the dataSourceLimits property, only when a connector ID is present, and sent with
   * every login.
   */
  Collection<Map.Entry<Integer, Long>> dataSourceLimits;
  /**
   * Bit 0 of the OnPremiseTraceOptions value creates traceCalendar in UTC and traceBuffer.
   */
  public int traceOptions;
  public Calendar traceCalendar;
  public StringBuilder traceBuffer;
  /**
   * clientCalendar is set when clientTimezone is given. Otherwise defaultCalendar follows the JVM
   * default zone; see getCalendar.
   */
  private Calendar clientCalendar;
  private Calendar defaultCalendar;
  private TimeZone defaultTimeZone;
  public static final int LOG_LEVEL_DEFAULT = 1;
  /**
   * Precision limits above which createDataObject picks the long binary or long string holder.
   * Both default to 32768.
   */
  public int varbinaryToLongThreshold;
  public int varcharToLongThreshold;
  public boolean requestD2CInfo;
  /**
   * Limits taken from the server's protocol settings. After connect, the first two entries are
   * zeroed when the metadata reports that limits are unsupported.
   */
  public int[] serverLimits;
  /**
   * Negotiated protocol version. login starts it at 13, lowers it on a protocol version error, and
   * takes the server's value from token 60.
   */
  public int protocolVersion;
  public boolean cancelTimeoutEnabled;
  /**
   * initException records a failure found while building the driver properties; connectInternal
   * throws it before doing anything else.
   */
  boolean loginFailed;
  SQLException initException;
  /**
   * When true, login sets the top bit of the connect flags.
   */
  public boolean cancelTesting;
  
  public DDHybridImplConnection() {}
  
  @Override
  protected void addDriverProperties(BaseDriverPropertyInfos infos)
  {
    // Cleared first so that connectInternal later throws only a failure from this call.
    this.initException = null;
    Class thisClass = getClass();
    String className = thisClass.getName();
    // Finds the install directory from this class's own .class resource. For example, class name
    // a.b.C gives simple name C and resource C.class.
    String simpleName = className.substring(className.lastIndexOf('.') + 1);
    String installDirectory = resolveInstallDirectory(thisClass.getResource(simpleName + ".class").getPath());
    // resolveInstallDirectory may have set initException; in that case the method stops without
    // adding any properties.
    if (this.initException != null) {
      return;
    }
    String trustStore = null;
    // A trust store file in the SSLCertificates folder beside the install directory becomes the
    // default TRUSTSTORE value. Otherwise the default is null.
    String trustStorePath = installDirectory + File.separator + ".." + File.separator + "SSLCertificates" + File.separator + "trustStore.jks";
    if (new File(trustStorePath).exists()) {
      trustStore = trustStorePath;
    }
    String serverName = null;
    String portNumber = DEFAULT_PORT_NUMBER;
    String encryptionMethod = null;
    // Optional defaults file one level above the install directory. Keys are matched
    // case-insensitively, so serverName, SERVERNAME and ServerName all set the server name.
    String defaultsPath = installDirectory + File.separator + ".." + File.separator + "hybridDefaults.properties";
    File defaultsFile = new File(defaultsPath);
    if (defaultsFile.exists()) {
      try
      {
        Properties properties = new Properties();
        try (FileInputStream stream = new FileInputStream(defaultsFile))
        {
          properties.load(stream);
        }
        for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();)
        {
          String key = (String)iterator.next();
          String upperKey = key.toUpperCase();
          if (upperKey.equals("SERVERNAME")) {
            serverName = properties.getProperty(key);
          } else if (upperKey.equals("PORTNUMBER")) {
            portNumber = properties.getProperty(key);
          } else if (upperKey.equals("ENCRYPTIONMETHOD")) {
            encryptionMethod = properties.getProperty(key);
          }
        }
      }
      catch (Exception e)
      {
        // Any read or parse failure is kept in initException, and no properties are added.
        this.initException = new SQLException("Error with " + defaultsPath + " : " + e.getMessage(), "HY000");
        return;
      }
    }
    // Defaults advertised for the driver; only portNumber is marked required. connectInternal
    // later parses values such as wstimeout and wsretrycount as integers.
    infos.add("user", "user ID", "", null, false);
    infos.add("password", "Password", "", null, false);
    infos.add("portNumber", "Port Number", portNumber, null, true);
    infos.add("databaseName", "Database Name", "", null, false);
    infos.add("datasourceUserId", "Data Store User Id", "", null, false);
    infos.add("datasourcePassword", "Data Store Password", "", null, false);
    infos.add("serverName", "Server Name", serverName, null, false);
    infos.add("proxyhost", "Proxy Host", "", null, false);
    infos.add("proxyport", "Proxy Port", "", null, false);
    infos.add("proxyuser", "Proxy User", "", null, false);
    infos.add("proxypassword", "Proxy Password", "", null, false);
    infos.add("loginTimeout", "Login Timeout", "0", null, false);
    infos.add("wstimeout", "Web Service Timeout", Integer.toString(DEFAULT_WS_TIMEOUT), null, false);
    infos.add("wsretrycount", "Web Service Retry Count", Integer.toString(DEFAULT_WS_RETRY_COUNT), null, false);
    infos.add("transactionmode", "Transaction Mode", "Transactions", new String[] { "Transactions", "NoTransactions", "Ignore" }, false);
    infos.add("logconfigfile", "Log Config File", "ddhybridlogging.properties", null, false);
    // The encryption choice is advertised only when the defaults file names one. connectInternal
    // treats a missing value as SSL.
    if (encryptionMethod != null) {
      infos.add("encryptionMethod", "Encryption Method", encryptionMethod, new String[] { "noEncryption", "SSL" }, false);
    }
    infos.add("TRUSTSTORE", "The location of the trust store used for SSL server authentication", trustStore, null, false);
    infos.add("TRUSTSTOREPASSWORD", "The password needed to access the contents of the trust store", null, null, false);
    infos.add("HOSTNAMEINCERTIFICATE", "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.", null, null, false);
    infos.add("VALIDATESERVERCERTIFICATE", "Specifies whether the driver will validate the server certificate returned by the database server.", "true", null, false);
    infos.add("bulkLoadBatchSize", "Specifies the number of rows that the driver sends to the database at a time during bulk operations.", "10000", null, false);
    infos.add("followRedirects", "Controls whether driver connection follows redirects", "false", new String[] { "false", "true" }, false);
  }
  
  /**
   * Turns a class resource path into the directory that holds it, after decoding URL escapes such
   * as %20. For a jar, file:/opt/drv/lib/x.jar!/p/C.class loses the scheme, the part from '!'
   * onward and the last segment, giving /opt/drv/lib. For a plain class file,
   * /opt/classes/p/C.class gives /opt/classes/p.
   */
  private String resolveInstallDirectory(String resourcePath)
  {
    String directory = null;
    try
    {
      directory = URLDecoder.decode(resourcePath, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {}
    
    if (directory.startsWith("file:")) {
      directory = directory.substring(5);
    }
    // strip the entry part of a jar URL
    int bangIndex;
    if ((bangIndex = directory.indexOf('!')) > 0) {
      directory = directory.substring(0, bangIndex);
    }
    int slashIndex;
    if ((slashIndex = directory.lastIndexOf('/')) > 0) {
      directory = directory.substring(0, slashIndex);
    }
    // If the directory is not on disk, the path is still accepted as long as the resource itself
    // can be opened. initException is set only when it cannot. The directory string is returned in
    // every case.
    if (!new File(directory).exists())
    {
      boolean missing = false;
      try (InputStream stream = getClass().getResourceAsStream(resourcePath))
      {
        if (stream == null) {
          missing = true;
        }
      }
      catch (IOException e)
      {
        missing = true;
      }
      if (missing) {
        this.initException = new SQLException("Unable to determine installation directory: " + directory + " [" + resourcePath + "]", "HY000");
      }
    }
    return directory;
  }
  
  @Override
  public int getDefaultIsolationLevel()
  {
    // 4 is the JDBC value of Connection.TRANSACTION_REPEATABLE_READ.
    return 4;
  }
  
  /**
   * Created on first use. Its buffer is sized at the server's maximum request size plus 1024, a
   * value login reads into protocolSettings.
   */
  public DDHybridHttpRequest getHttpRequest()
  {
    if (this.httpRequest == null) {
      this.httpRequest = new DDHybridHttpRequest(this, 0, this.protocolSettings.getInt(ProtocolSettings.MAX_REQUEST_SIZE) + 1024);
    }
    return this.httpRequest;
  }
  
  @Override
  public void connectInternal()
    throws SQLException
  {
    // A failure recorded by addDriverProperties surfaces here, before any property is read.
    if (this.initException != null) {
      throw this.initException;
    }
    this.extendedProperties = getPropertyOrDefault("extendedProperties", null);
    int length;
    // Strips one pair of enclosing parentheses, so (a=1;b=2) becomes a=1;b=2. A value without both
    // parentheses is kept as is.
    if ((this.extendedProperties != null) && ((length = this.extendedProperties.length()) > 0) && (this.extendedProperties.charAt(0) == '(') && (this.extendedProperties.charAt(length - 1) == ')')) {
      this.extendedProperties = this.extendedProperties.substring(1, length - 1);
    }
    // A connector ID selects the connector path. The ID gets the OPowner property as a suffix or,
    // if that is absent, the user name; for example, ID abc with owner bob gives abcbob. Only then
    // are the connector version and data source limits read.
    if ((this.connectorId = getPropertyOrDefault("connectorID", null)) != null)
    {
      String owner;
      if ((owner = connectProperties.get("OPowner")) != null)
      {
        StringBuilder builder = new StringBuilder(this.connectorId.length() + owner.length());
        builder.append(this.connectorId);
        builder.append(owner);
        this.connectorId = builder.toString();
      }
      else
      {
        char[] user;
        if ((user = connectProperties.getUser()) != null)
        {
          StringBuilder builder = new StringBuilder(this.connectorId.length() + user.length);
          builder.append(this.connectorId);
          builder.append(user);
          this.connectorId = builder.toString();
        }
      }
      this.connectorVersion = getPropertyOrDefault("connectorVersion", "4.0.0.0");
      
      String limits = getPropertyOrDefault("dataSourceLimits", null);
      if (limits != null) {
        this.dataSourceLimits = ConnectorProperties.parseDataSourceLimits(limits);
      }
    }
    // Boolean.parseBoolean returns false for a missing value.
    this.cancelTimeoutEnabled = Boolean.parseBoolean(connectProperties.get("enableCancelTimeout"));
    
    // getPropertyOrDefault treats an empty value as missing, so an empty transactionmode leaves
    // the choice to login. Unknown values fail with SQLSTATE 08001.
    String transactionModeValue = getPropertyOrDefault("transactionmode", null);
    if (transactionModeValue == null)
    {
      this.transactionMode = TRANSACTION_NONE;
    }
    else if (transactionModeValue.equalsIgnoreCase("Ignore"))
    {
      this.transactionMode = TRANSACTION_IGNORE;
    }
    else if (transactionModeValue.equalsIgnoreCase("NoTransactions"))
    {
      this.transactionMode = TRANSACTION_NO_TRANSACTIONS;
    }
    else
    {
      if (!transactionModeValue.equalsIgnoreCase("Transactions"))
      {
        String[] arguments = { "TransactionMode=" + transactionModeValue };
        throw this.exceptions.newException(6103, arguments, "08001");
      }
      this.transactionMode = TRANSACTION_TRANSACTIONS;
    }
    // A missing EncryptionMethod means HTTPS. Only noEncryption and SSL are accepted,
    // case-insensitively.
    String encryptionMethod = connectProperties.get("EncryptionMethod");
    if (encryptionMethod != null)
    {
      if (encryptionMethod.equalsIgnoreCase("noEncryption"))
      {
        this.useSsl = false;
      }
      else if (encryptionMethod.equalsIgnoreCase("SSL"))
      {
        this.useSsl = true;
      }
      else
      {
        String[] arguments = { "EncryptionMethod=" + encryptionMethod };
        throw this.exceptions.newException(6103, arguments, "08001");
      }
    }
    else {
      this.useSsl = true;
    }
    String traceOptionsValue = connectProperties.get("OnPremiseTraceOptions");
    if (traceOptionsValue != null)
    {
      // Parsed as a decimal integer; bit 0 turns on timestamped tracing.
      this.traceOptions = Integer.parseInt(traceOptionsValue);
      if ((this.traceOptions & 0x1) != 0)
      {
        this.traceCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        this.traceBuffer = new StringBuilder(32);
      }
    }
    else
    {
      this.traceOptions = 0;
    }
    String varcharThreshold = connectProperties.get("varcharToLongThreshold");
    if (varcharThreshold != null) {
      this.varcharToLongThreshold = Integer.parseInt(varcharThreshold);
    } else {
      this.varcharToLongThreshold = 32768;
    }
    String varbinaryThreshold = connectProperties.get("varbinaryToLongThreshold");
    if (varbinaryThreshold != null) {
      this.varbinaryToLongThreshold = Integer.parseInt(varbinaryThreshold);
    } else {
      this.varbinaryToLongThreshold = 32768;
    }
    String requestD2CInfoValue = connectProperties.get("requestD2Cinfo");
    if (requestD2CInfoValue != null) {
      this.requestD2CInfo = Boolean.parseBoolean(requestD2CInfoValue);
    } else {
      this.requestD2CInfo = false;
    }
    String serverName = connectProperties.get("serverName");
    String portNumber = connectProperties.get("portNumber");
    
    // Both values must parse as integers. Negative values are rejected with 08001, while 0 is
    // accepted.
    this.wsTimeout = Integer.parseInt(connectProperties.get("wstimeout"));
    if (this.wsTimeout < 0)
    {
      throw this.exceptions.newException(6103, new String[] { "wstimeout" }, "08001");
    }
    this.wsRetryCount = Integer.parseInt(connectProperties.get("wsretrycount"));
    if (this.wsRetryCount < 0)
    {
      throw this.exceptions.newException(6103, new String[] { "wsretrycount" }, "08001");
    }
    // A positive debugTimeout turns on the shared timeout logger and writes an opening record of
    // the three timing settings.
    String debugTimeoutValue = connectProperties.get("debugTimeout");
    this.debugTimeout = (debugTimeoutValue != null ? Integer.parseInt(debugTimeoutValue) : 0);
    if (this.debugTimeout > 0)
    {
      this.processName = ManagementFactory.getRuntimeMXBean().getName();
      synchronized (TIMEOUT_LOGGER_LOCK)
      {
        if (null == timeoutLogger)
        {
          timeoutLogger = new PairLogger(Logger.getLogger("datadirect.jdbc.ddhybrid"));
        }
      }
      logTimeoutWithPairs("open()", new String[][] { { "debugTimeout", Integer.toString(this.debugTimeout) }, { "wsTimeout", Integer.toString(this.wsTimeout) }, { "wsRetryCount", Integer.toString(this.wsRetryCount) } });
    }
    // Any value other than true, compared case-insensitively, leaves redirects off.
    String followRedirects = connectProperties.get("followRedirects");
    if ((followRedirects != null) && (followRedirects.equalsIgnoreCase("true"))) {
      this.redirectMethods = redirectMethodList;
    }
    this.urlBuilder.setLength(0);
    if (this.useSsl) {
      this.urlBuilder.append("https://");
    } else {
      this.urlBuilder.append("http://");
    }
    // A missing server name fails with message 6202 before any host is built.
    if (serverName == null) {
      throw this.exceptions.newException(6202);
    }
    if (portNumber == null) {
      portNumber = DEFAULT_PORT_NUMBER;
    }
    this.urlBuilder.append(serverName);
    this.urlBuilder.append(":");
    this.urlBuilder.append(portNumber);
    this.urlBuilder.append(CLOUD_SQL_PATH);
    
    this.baseUrl = this.urlBuilder.toString();
    String scheme = this.useSsl ? "https" : "http";
    // With a connector ID, the host is resolved immediately so the HttpHost carries an address,
    // and an unknown host fails the connect here.
    if (this.connectorId != null) {
      try
      {
        InetAddress address = InetAddress.getByName(serverName);
        this.target = new HttpHost(address, Integer.parseInt(portNumber), scheme);
      }
      catch (UnknownHostException e)
      {
        throw new SQLException("unknown host: " + serverName, e);
      }
    } else {
      this.target = new HttpHost(serverName, Integer.parseInt(portNumber), scheme);
    }
    // From here on, urlBuilder starts with the CloudSql path only. Endpoint calls truncate it back
    // to CLOUD_SQL_PATH_LENGTH and append their suffix.
    this.urlBuilder.setLength(0);
    this.urlBuilder.append(CLOUD_SQL_PATH);
    
    this.cancelTesting = "true".equalsIgnoreCase(connectProperties.get("canceltesting"));
    try
    {
      // Login must happen first, because the metadata and type info below depend on the new
      // session.
      login(false);
      
      this.typeNameToIndex = new HashMap<String, Short>();
      this.typeCodeToIndex = new HashMap<Short, Short>();
      
      this.databaseMetaData = new DDHybridImplDatabaseMetaData(this);
      this.dataTypeInfos = ((DDHybridImplDatabaseMetaData)this.databaseMetaData).getTypeInfos();
      
      boolean hasUnsignedTinyint = false;
      boolean hasSignedTinyint = false;
      // Records which integer types the server offers as unsigned; codes -6, 5 and 4 are
      // java.sql.Types TINYINT, SMALLINT and INTEGER. Types without a typeIndex are left out of
      // both maps.
      for (int index = 0; index < this.dataTypeInfos.size(); index++)
      {
        BaseTypeInfo typeInfo = this.dataTypeInfos.get(index);
        if (typeInfo.typeIndex != null)
        {
          this.typeNameToIndex.put(typeInfo.typeName, (short)(typeInfo.typeIndex.shortValue() + 1));
          this.typeCodeToIndex.put(typeInfo.dataType, (short)(typeInfo.typeIndex.shortValue() + 1));
        }
        if (typeInfo.dataType.shortValue() == -6)
        {
          if ((typeInfo.unsignedAttribute != null) && (typeInfo.unsignedAttribute.booleanValue())) {
            hasUnsignedTinyint = true;
          } else {
            hasSignedTinyint = true;
          }
        }
        else if (typeInfo.dataType.shortValue() == 5)
        {
          if ((typeInfo.unsignedAttribute != null) && (typeInfo.unsignedAttribute.booleanValue())) {
            this.hasUnsignedSmallint = true;
          }
        }
        else if ((typeInfo.dataType.shortValue() == 4) && (typeInfo.unsignedAttribute != null) && (typeInfo.unsignedAttribute.booleanValue())) {
          this.hasUnsignedInteger = true;
        }
      }
      // Signed and unsigned tinyint together set signedAndUnsignedTinyint. No unsigned tinyint,
      // including no tinyint at all, sets onlySignedTinyint. Unsigned tinyint alone sets neither
      // flag.
      if (hasSignedTinyint && hasUnsignedTinyint)
      {
        this.signedAndUnsignedTinyint = true;
      }
      else if (!hasUnsignedTinyint)
      {
        this.onlySignedTinyint = true;
      }
      // When the metadata reports limits as unsupported, the first two server limits are zeroed in
      // place. The length checks guard against arrays shorter than two.
      if ((this.serverLimits != null) && (!this.databaseMetaData.limitsSupported))
      {
        if (this.serverLimits.length > 0) {
          this.serverLimits[0] = 0;
        }
        if (this.serverLimits.length > 1) {
          this.serverLimits[1] = 0;
        }
      }
      // The server setting and option flag come from the protocol settings read at login. An
      // option value of 1 disables serverOptionEnabled.
      applyServerSetting(this.protocolSettings.getInt(ProtocolSettings.SERVER_SETTING));
      this.serverOptionEnabled = (this.protocolSettings.getInt(ProtocolSettings.SERVER_OPTION) != 1);
    }
    catch (SQLException e)
    {
      // On any failure after the client exists, the main client is closed and dropped before the
      // exception is rethrown.
      if (this.httpClient != null)
      {
        closeQuietly(this.httpClient);
        this.httpClient = null;
      }
      throw e;
    }
  }
  
  @Override
  public boolean supportsSessionReuse()
  {
    return true;
  }
  
  int getTransactionMode()
  {
    return this.transactionMode;
  }
  
  /**
   * Reads a system property inside AccessController.doPrivileged, so the lookup runs with this
   * code's own permissions when a security manager is installed.
   */
  static String getSystemProperty(final String name)
  {
    return (String)AccessController.doPrivileged(new PrivilegedAction()
    {
      public String readProperty()
      {
        return System.getProperty(name);
      }
      
      @Override
      public Object run()
      {
        return readProperty();
      }
    });
  }
  
  /**
   * Builds the exception thrown when a transaction is lost: error code ERROR_CODE_CANCELED,
   * message 18027, SQLSTATE HYT00 and driver origin. It goes through buildSQLException for logging
   * and origin mapping.
   */
  SQLException createCanceledException()
  {
    ServiceWarning warning = new ServiceWarning(DDHybridRequest.TOKEN_ERROR);
    warning.setErrorCode(ERROR_CODE_CANCELED);
    warning.setMessage(this.exceptions.getMessages().getMessage(18027, null, true));
    warning.setSqlState("HYT00");
    warning.setOrigin(ServiceWarning.ORIGIN_DRIVER);
    return buildSQLException(warning);
  }
  
  /**
   * Opens a new server session. With keepSession true, the current session token and pending
   * catalog carry over to the new login; with false, both are cleared. It replaces the HTTP
   * clients, updates transactionState, sends the connect request and reads the reply tokens. A
   * failure cached in onPremiseException is thrown in place of the one caught.
   */
  void login(boolean keepSession)
    throws SQLException
  {
    String authToken = connectProperties.getProperty("AUTHTOKEN");
    // Requires either a user with a non-empty password or, with no user, a non-empty AUTHTOKEN.
    // Otherwise message 6097 names the missing item, with SQLSTATE 08001.
    String user = String.valueOf(connectProperties.getUser());
    String password = String.valueOf(connectProperties.getPassword());
    if (!isNullOrEmpty(user))
    {
      if (isNullOrEmpty(password)) {
        throw this.exceptions.newException(6097, new String[] { "password" }, "08001");
      }
    }
    else if (isNullOrEmpty(authToken)) {
      throw this.exceptions.newException(6097, new String[] { "user" }, "08001");
    }
    // The data source name comes from the first of four property keys that is present.
    String dataSource = connectProperties.get("HYBRIDDATAPIPELINEDATASOURCE");
    if (dataSource == null) {
      dataSource = connectProperties.get("DDHYBRIDDDATASOURCE");
    }
    if (dataSource == null) {
      dataSource = connectProperties.get("DATABASENAME");
    }
    if (dataSource == null) {
      dataSource = connectProperties.get("DATABASE");
    }
    // Without a connector ID, a data source is required and the logger is named after the user and
    // data source; user u and source s give datadirect.jdbc.ddhybrid.u.s.
    if (null != this.connectorId)
    {
      this.logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");
    }
    else
    {
      if (isNullOrEmpty(dataSource)) {
        throw this.exceptions.newException(6097, new String[] { "HybridDataPipelineDataSource" }, "08001");
      }
      this.logger = Logger.getLogger("datadirect.jdbc.ddhybrid." + user + "." + dataSource);
    }
    // The old main client is closed and its cookies cleared before a fresh client is built. Any
    // cancel client is discarded and is recreated on demand.
    if (this.httpClient != null)
    {
      closeQuietly(this.httpClient);
      this.cookieStore.clear();
    }
    this.httpClient = createHttpClient();
    if (this.cancelHttpClient != null)
    {
      closeQuietly(this.cancelHttpClient);
      this.cancelHttpClient = null;
    }
    this.loginHttpRequest.logger = this.logger;
    if (!keepSession)
    {
      this.sessionToken = null;
      this.pendingCatalog = null;
    }
    // A login during an open transaction loses it: the state becomes CANCELED and the canceled
    // exception is thrown before the server is contacted. A manual-commit connection with no open
    // work becomes MANUAL_PENDING, so ensureTransactionStarted sends manual commit again before
    // the next commit, isolation change or end.
    if (this.transactionState == DDHybridTransactionState.IN_TRANSACTION)
    {
      this.transactionState = DDHybridTransactionState.CANCELED;
      throw createCanceledException();
    }
    if (this.transactionState == DDHybridTransactionState.MANUAL) {
      this.transactionState = DDHybridTransactionState.MANUAL_PENDING;
    }
    MessageOutput writer = this.loginHttpRequest.getMessageWriter();
    try
    {
      ConnectRequest connectRequest = new ConnectRequest();
      
      // Offers version 13 with 9 as the minimum. The server may answer with another version
      // through token 60 or through a protocol error.
      this.protocolVersion = 13;
      connectRequest.setVersion(13);
      connectRequest.setMinVersion(9);
      connectRequest.setDataSource(dataSource);
      connectRequest.setUserName(user);
      connectRequest.setPassword(password);
      connectRequest.setAuthToken(authToken);
      
      connectRequest.setDataStoreUserId(connectProperties.get("datasourceUserId"));
      connectRequest.setDataStorePassword(connectProperties.get("datasourcePassword"));
      
      connectRequest.setExtendedProperties(this.extendedProperties);
      
      connectRequest.setInputRestFile(connectProperties.get("inputRestFile"));
      // Extended properties may override the data store credentials set above; see
      // applyExtendedProperties.
      if (null != this.extendedProperties) {
        applyExtendedProperties(connectRequest, this.extendedProperties);
      }
      connectRequest.setDataSourceLimits(this.dataSourceLimits);
      
      // Strips the brackets from the placeholder. While it still holds the marker characters, no
      // vendor ID is sent.
      String vendorId = VENDOR_ID_PLACEHOLDER.substring(1, VENDOR_ID_PLACEHOLDER.length() - 1);
      connectRequest.setVendorId(vendorId.toUpperCase().equals("##") ? null : vendorId);
      connectRequest.setClientId(DD_CLOUD_OP_NAME + " JDBC (" + getDriverVersion() + ")");
      
      String timezone;
      // Without clientTimezone, the JVM default zone is sent and cached for getCalendar, and UTC
      // aliases are normalized. For example, Etc/UTC upper-cases to ETC/UTC, which is in
      // utcZoneIds, so GMT is sent.
      if ((timezone = connectProperties.get("clientTimezone")) == null)
      {
        this.defaultTimeZone = TimeZone.getDefault();
        this.defaultCalendar = Calendar.getInstance(this.defaultTimeZone);
        
        timezone = this.defaultTimeZone.getID();
        if (utcZoneIds.contains(timezone.toUpperCase())) {
          timezone = "GMT";
        }
      }
      else
      {
        // An explicit zone is sent as given, and clientCalendar then takes precedence over the
        // default in getCalendar.
        this.clientCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
      }
      connectRequest.setTimezone(timezone);
      
      String authenticationMethod = connectProperties.get("authenticationMethod");
      
      // Flags start at 3 for one specific authentication method value and at 1 otherwise;
      // requestD2CInfo adds 8. cancelTesting subtracts Integer.MIN_VALUE, which in int arithmetic
      // sets the sign bit: 1 becomes -2147483647, that is bit 31 set with the low bits unchanged.
      int flags = (authenticationMethod != null) && (authenticationMethod.equalsIgnoreCase("internalProgressID")) ? 3 : 1;
      if (this.requestD2CInfo) {
        flags += 8;
      }
      if (this.cancelTesting) {
        flags -= Integer.MIN_VALUE;
      }
      connectRequest.setFlags(flags);
      
      // Allows one resend of the request at a lower version named by the server.
      boolean allowVersionRetry = true;
      sendLogin:
      for (;;)
      {
        // Each pass writes the whole connect request followed by the end token.
        connectRequest.write(writer);
        writer.writeRawByte(DDHybridRequest.TOKEN_END);
        
        // keep only the CloudSql path prefix
        this.urlBuilder.setLength(CLOUD_SQL_PATH_LENGTH);
        this.urlBuilder.append("/login");
        
        MessageInput input = this.loginHttpRequest.send(this.urlBuilder.toString(), false);
        
        // The request sequence restarts at 0 for the new session.
        this.requestSequence = 0;
        // Reads tokens until END. Token 1 carries the session token, 3 the protocol settings and
        // limits, and 60 the protocol version. Error and warning tokens are handled below, and any
        // other token fails with message 18001.
        for (int token = input.readUnsignedByte(); token != DDHybridRequest.TOKEN_END; token = input.readUnsignedByte()) {
          switch (token)
          {
          case 1: 
            this.sessionToken = input.readString();
            break;
          case 3: 
            this.protocolSettings.setRequestD2CInfo(this.requestD2CInfo);
            this.protocolSettings.read(input);
            this.serverLimits = this.protocolSettings.getLimits();
            break;
          // Collects consecutive error records into one chain through setNextException and throws
          // the first. A read failure while checking for another record ends the chain.
          case DDHybridRequest.TOKEN_ERROR: 
          {
            SQLException first = null;
            SQLException previous = null;
            ServiceWarning warning = new ServiceWarning(DDHybridRequest.TOKEN_ERROR);
            for (;;)
            {
              warning.read(input);
              SQLException current = buildSQLException(warning);
              // the server names the highest protocol it supports; retry once with it
              if ((warning.getErrorCode() == 0) && (allowVersionRetry) && (warning.getMessage().contains("Protocol")))
              {
                // A message ending in, for example, up to 11. is parsed by taking the text after
                // "up to " without its last character, giving 11. The request is then resent at
                // that version. If the number does not parse, the error stays in the chain.
                String message = warning.getMessage();
                int index = message.indexOf("up to ");
                if (index > -1)
                {
                  try
                  {
                    this.protocolVersion = Integer.parseInt(message.substring(index + 6, message.length() - 1));
                    connectRequest.setVersion(this.protocolVersion);
                    // The writer is fetched again before the request is rewritten for the retry.
                    writer = this.loginHttpRequest.getMessageWriter();
                    allowVersionRetry = false;
                    continue sendLogin;
                  }
                  catch (NumberFormatException e) {}
                }
              }
              if (first == null) {
                first = current;
              } else {
                previous.setNextException(current);
              }
              boolean moreErrors = false;
              try
              {
                moreErrors = input.readUnsignedByte() == DDHybridRequest.TOKEN_ERROR;
              }
              catch (Throwable e) {}
              if (!moreErrors) {
                throw first;
              }
              previous = current;
            }
          }
          case DDHybridRequest.TOKEN_WARNING: 
            readServerMessage(input);
            break;
          case 60: 
            this.protocolVersion = input.readPackedInt();
            break;
          default: 
            throw this.exceptions.newException(18001);
          }
        }
        // A reply without a session token is treated as a protocol failure.
        if (this.sessionToken == null) {
          throw this.exceptions.newException(18001);
        }
        // An unset mode becomes Transactions only when the protocol is 11 or higher and the server
        // reports transaction support. An explicit Transactions mode is downgraded below protocol
        // 11. Ignore and NoTransactions stay as set.
        if (this.transactionMode == TRANSACTION_NONE)
        {
          if (this.protocolVersion < 11) {
            this.transactionMode = TRANSACTION_NO_TRANSACTIONS;
          } else {
            this.transactionMode = ((this.protocolSettings != null) && (this.protocolSettings.getBoolean(ProtocolSettings.SUPPORTS_TRANSACTIONS)) ? TRANSACTION_TRANSACTIONS : TRANSACTION_NO_TRANSACTIONS);
          }
        }
        else if ((this.transactionMode == TRANSACTION_TRANSACTIONS) && (this.protocolVersion < 11)) {
          this.transactionMode = TRANSACTION_NO_TRANSACTIONS;
        }
        // Catalog support needs protocol 12 or higher. A catalog kept from before a
        // session-keeping login is sent again.
        this.supportsCatalog = (this.protocolVersion >= 12);
        if ((this.supportsCatalog) && (this.pendingCatalog != null)) {
          setCatalog(this.pendingCatalog);
        }
        return;
      }
    }
    catch (IOException e)
    {
      // IO failures map through toSQLException(e, true), which gives HYT01 for timeouts, unless an
      // on-premise error was recorded.
      throw null != this.onPremiseException ? this.onPremiseException : toSQLException(e, true);
    }
    catch (SQLException e)
    {
      throw null != this.onPremiseException ? this.onPremiseException : e;
    }
  }
  
  /**
   * Parses the extended properties string. Only when it yields a data store password are the
   * password, the user ID if given, and the remaining extended properties replaced on the request.
   */
  void applyExtendedProperties(ConnectRequest connectRequest, String value)
    throws IOException
  {
    ConnectorProperties.ExtendedProperties parsed = new ConnectorProperties.ExtendedProperties(value);
    if (null != parsed.dataStorePassword)
    {
      connectRequest.setDataStorePassword(parsed.dataStorePassword);
      if (null != parsed.dataStoreUserId) {
        connectRequest.setDataStoreUserId(parsed.dataStoreUserId);
      }
      connectRequest.setExtendedProperties(parsed.extendedProperties);
    }
  }
  
  private static boolean isNullOrEmpty(String value)
  {
    return (value == null) || (value.length() == 0);
  }
  
  /**
   * Builds a client for one of two paths. The connector path uses plain http through a local
   * socket factory and connection manager, bound to the loopback address, with a fixed keep-alive.
   * The direct path uses a redirect strategy, TLS trust setup, an optional proxy, wsTimeout and
   * the shared cookie store. IOExceptions become SQLExceptions with timeout state HYT00, and
   * anything else is wrapped.
   */
  public CloseableHttpClient createHttpClient()
    throws SQLException
  {
    try
    {
      // Cleared so that an earlier connector error is not reported for this new client.
      this.onPremiseException = null;
      
      CloseableHttpClient client;
      if (hasConnectorId())
      {
        DDHybridOpConnectionSocketFactory socketFactory = new DDHybridOpConnectionSocketFactory(this);
        RequestConfig.Builder configBuilder = RequestConfig.custom();
        configBuilder.setLocalAddress(InetAddress.getLoopbackAddress());
        RequestConfig requestConfig = configBuilder.build();
        
        // Only the http scheme is registered on the connector path.
        Registry registry = RegistryBuilder.create().register("http", socketFactory).build();
        
        DDHybridOpHttpClientConnectionManager connectionManager = new DDHybridOpHttpClientConnectionManager(registry);
        
        client = HttpClients.custom().setConnectionManager(connectionManager).setDefaultRequestConfig(requestConfig).setKeepAliveStrategy(keepAliveStrategy).build();
      }
      else
      {
        SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
        
        HttpClientBuilder clientBuilder = HttpClients.custom();
        
        clientBuilder.setRedirectStrategy(new DDHybridRedirectStrategy(this));
        // A VALIDATESERVERCERTIFICATE value of false, in any case, accepts self-signed certificate
        // chains and skips host name checks. Any other value keeps validation on.
        if (connectProperties.getProperty("VALIDATESERVERCERTIFICATE", "true").equalsIgnoreCase("false"))
        {
          sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
          clientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContextBuilder.build(), new NoopHostnameVerifier()));
        }
        else
        {
          // A configured trust store supplies the trust material. An empty TRUSTSTOREPASSWORD
          // falls back to the javax.net.ssl.trustStorePassword system property, and a null
          // password is passed as null.
          String trustStore = connectProperties.getProperty("TRUSTSTORE");
          if (trustStore != null)
          {
            String trustStorePassword = connectProperties.getProperty("TRUSTSTOREPASSWORD");
            if ((trustStorePassword == null) || (trustStorePassword.length() == 0)) {
              trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
            }
            char[] passwordChars = trustStorePassword == null ? null : trustStorePassword.toCharArray();
            
            String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");
            if (trustStoreType == null)
            {
              trustStoreType = KeyStore.getDefaultType();
              
              int dotIndex = trustStore.lastIndexOf('.');
              if (dotIndex != -1)
              {
                String extension = trustStore.substring(dotIndex).toLowerCase();
                if ((extension.equals(".pfx")) || (extension.equals(".p12"))) {
                  trustStoreType = "PKCS12";
                }
              }
            }
            sslContextBuilder.loadTrustMaterial(new File(trustStore), passwordChars);
            
            clientBuilder.setSSLContext(sslContextBuilder.build());
          }
          // With HOSTNAMEINCERTIFICATE set, the host name check compares the certificate against
          // that name instead of the host actually connected to.
          final String hostNameInCertificate = connectProperties.getProperty("HOSTNAMEINCERTIFICATE");
          if (hostNameInCertificate != null)
          {
            clientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContextBuilder.build(), new HostnameVerifier()
            {
              @Override
              public boolean verify(String hostName, SSLSession session)
              {
                // Remembered so that toSQLException can rewrite the host name in a later
                // peer-unverified error.
                DDHybridImplConnection.this.verifiedHostName = hostName;
                X509Certificate certificate;
                try
                {
                  // Only the first certificate of the peer chain is checked. An unverified peer
                  // fails the check.
                  certificate = (X509Certificate)session.getPeerCertificates()[0];
                }
                catch (SSLPeerUnverifiedException e)
                {
                  return false;
                }
                String alternativeName = null;
                try
                {
                  // DNS subject alternative names (entry type 2) are compared case-insensitively,
                  // and the first match succeeds. Errors while reading the list are ignored.
                  Collection alternativeNames = certificate.getSubjectAlternativeNames();
                  if (alternativeNames != null) {
                    for (Iterator iterator = alternativeNames.iterator(); iterator.hasNext();)
                    {
                      List entry = (List)iterator.next();
                      // type 2 is a DNS name
                      if (((Integer)entry.get(0)).intValue() == 2)
                      {
                        alternativeName = (String)entry.get(1);
                        if (hostNameInCertificate.equalsIgnoreCase(alternativeName)) {
                          return true;
                        }
                      }
                    }
                  }
                }
                catch (Exception e) {}
                // The subject common name is checked only when no DNS alternative name was read;
                // if DNS names exist but none matched, the check fails. For example, subject
                // CN=db1,O=x gives common name db1, which is compared ignoring case.
                if (alternativeName == null)
                {
                  String subject = certificate.getSubjectX500Principal().getName();
                  int start;
                  if ((start = subject.indexOf("CN=")) == -1) {
                    start = subject.indexOf("cn=");
                  }
                  if (start == -1) {
                    return false;
                  }
                  int end = subject.indexOf(',', start);
                  if (end == -1) {
                    end = subject.length();
                  }
                  String commonName = subject.substring(start + 3, end);
                  if (commonName == null) {
                    return false;
                  }
                  if (!commonName.equalsIgnoreCase(hostNameInCertificate)) {
                    return false;
                  }
                  return true;
                }
                return false;
              }
            }));
          }
        }
        // A proxy is used only when both host and port are non-empty. The user and password apply
        // only to that proxy host and port.
        String proxyHost = connectProperties.get("proxyhost");
        String proxyPort = connectProperties.get("proxyport");
        if ((proxyHost != null) && (proxyHost.length() != 0) && (proxyPort != null) && (proxyPort.length() != 0))
        {
          int port = Integer.parseInt(proxyPort);
          String proxyUser = connectProperties.get("proxyuser");
          String proxyPassword = connectProperties.get("proxypassword");
          CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
          credentialsProvider.setCredentials(new AuthScope(proxyHost, port), new UsernamePasswordCredentials(proxyUser, proxyPassword));
          
          clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
          clientBuilder.setProxy(new HttpHost(proxyHost, port));
        }
        // wsTimeout, in milliseconds, serves as both the connect and the socket timeout;
        // HttpClient reads 0 as no timeout.
        RequestConfig.Builder configBuilder = RequestConfig.custom();
        configBuilder.setConnectTimeout(this.wsTimeout);
        configBuilder.setSocketTimeout(this.wsTimeout);
        configBuilder.setCookieSpec("standard");
        
        client = clientBuilder.setDefaultRequestConfig(configBuilder.build()).setDefaultCookieStore(this.cookieStore).build();
      }
      return client;
    }
    catch (IOException e)
    {
      throw toSQLException(e, false);
    }
    catch (Exception e)
    {
      throw this.exceptions.wrapException(e);
    }
  }
  
  /**
   * Returns major.minor.servicePack.build; for example, 4, 6, 1 and build id 123 give 4.6.1.123.
   * Unreadable numbers appear as -1 and a missing build id as ??.
   */
  private String getDriverVersion()
  {
    String driverName = baseConnection.driverName.toLowerCase();
    int majorVersion = getIntDriverProperty("driverMajorVersion", driverName);
    int minorVersion = getIntDriverProperty("driverMinorVersion", driverName);
    int servicePack = getIntDriverProperty("servicePackNumber", driverName);
    
    String unknownBuild = "??";
    String buildId = unknownBuild;
    
    try
    {
      PropertiesResource resource = new PropertiesResource(baseConnection.driver.getClass(), baseConnection.driverName.toLowerCase() + ".properties");
      
      buildId = resource.load().getProperty("buildid", unknownBuild);
    }
    catch (Exception e) {}
    return "" + majorVersion + "." + minorVersion + "." + servicePack + "." + buildId;
  }
  
  /**
   * Looks up the key in the driver-named properties resource next to this class, then in
   * base.properties when the value is absent or empty. Any failure, including a non-numeric value,
   * returns -1.
   */
  private int getIntDriverProperty(String key, String driverName)
  {
    try
    {
      PropertiesResource resource = new PropertiesResource(getClass(), driverName + ".properties");
      
      String value = resource.load().getProperty(key, "");
      if (value.length() == 0)
      {
        resource = new PropertiesResource(Class.forName("com.ellefen.jdbc.ddhybrid.base.BaseDatabaseMetaData"), "base.properties");
        
        value = resource.load().getProperty(key, "");
      }
      return Integer.parseInt(value);
    }
    catch (Exception e) {}
    return -1;
  }
  
  /**
   * Fails with HY000 when the server's protocol is below 12. Otherwise it sends the catalog
   * through executeRequestInternal, records it as pendingCatalog so it is sent again after a
   * session-keeping login, and caches it in protocolSettings, which getCatalog reads without a
   * server call.
   */
  @Override
  protected void setCatalog(String catalog)
    throws SQLException
  {
    if (!this.supportsCatalog)
    {
      StringBuilder builder = new StringBuilder();
      builder.append("You are connected to an older version of the Hybrid Data Pipeline ").append(hasConnectorId() ? "OnPremise Connector" : "Server").append(" which does not support the following method: ").append("setCatalog");
      
      throw new SQLException(builder.toString(), "HY000");
    }
    StringMessage message = new StringMessage(1);
    message.setString(catalog);
    // The local state changes only after the request succeeds.
    executeRequestInternal(message);
    this.pendingCatalog = catalog;
    this.protocolSettings.setString(ProtocolSettings.CATALOG, catalog);
  }
  
  @Override
  protected String getCatalog()
    throws SQLException
  {
    return this.protocolSettings.getString(ProtocolSettings.CATALOG);
  }
  
  /**
   * Posts a logout when a session exists, reads warnings until the end token, and throws the
   * chained errors if the server reports any. IO failures while reading are only logged at CONFIG.
   * The finally block closes both clients and clears the session token in every case, including
   * the early returns.
   */
  @Override
  public void close()
    throws SQLException
  {
    try
    {
      // No session is open, either never logged in or already closed, so nothing is sent; the
      // finally block still runs.
      if (this.sessionToken == null) {
        return;
      }
      this.urlBuilder.setLength(CLOUD_SQL_PATH_LENGTH);
      this.urlBuilder.append("/logout");
      
      MessageInput input = this.loginHttpRequest.send(this.urlBuilder.toString(), true, false, -1);
      // A null response ends the logout without reading; the clients are still closed below.
      if (input == null) {
        return;
      }
      try
      {
        int token = input.readUnsignedByte();
        while (token != DDHybridRequest.TOKEN_END) {
          switch (token)
          {
          case DDHybridRequest.TOKEN_ERROR: 
            throw readErrors(input, null);
          case DDHybridRequest.TOKEN_WARNING: 
            readServerMessage(input);
            token = input.readUnsignedByte();
            break;
          default: 
            throw this.exceptions.newException(18001);
          }
        }
      }
      catch (IOException e)
      {
        if (this.logger.isLoggable(Level.CONFIG)) {
          this.logger.logp(Level.CONFIG, this.logger.getName(), this.sessionToken, "IOException: " + e.getMessage(), e);
        }
      }
    }
    finally
    {
      if (this.httpClient != null)
      {
        closeQuietly(this.httpClient);
      }
      if (this.cancelHttpClient != null)
      {
        closeQuietly(this.cancelHttpClient);
        this.cancelHttpClient = null;
      }
      this.sessionToken = null;
    }
  }
  
  /**
   * In Transactions mode, switches the server to manual commit and sets MANUAL. NoTransactions
   * rejects the call with HYC00, and Ignore or an unset mode does nothing.
   */
  @Override
  protected void beginTransaction()
    throws SQLException
  {
    switch (this.transactionMode)
    {
    case TRANSACTION_NO_TRANSACTIONS: 
      throw this.exceptions.newException(18004, "HYC00");
    case TRANSACTION_TRANSACTIONS: 
      executeRequest(TransactionModeMessage.MANUAL_COMMIT, false);
      this.transactionState = DDHybridTransactionState.MANUAL;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Check run before commit, isolation change and end of transaction. A CANCELED state fails with
   * the canceled exception, and MANUAL_PENDING, left by a re-login, first restores manual commit
   * on the new session.
   */
  void ensureTransactionStarted()
    throws SQLException
  {
    if (this.transactionState == DDHybridTransactionState.CANCELED) {
      throw createCanceledException();
    }
    if (this.transactionState == DDHybridTransactionState.MANUAL_PENDING)
    {
      executeRequest(TransactionModeMessage.MANUAL_COMMIT, false);
      this.transactionState = DDHybridTransactionState.MANUAL;
    }
  }
  
  /**
   * Moves only from MANUAL to IN_TRANSACTION, so a pending or canceled state is not overwritten. A
   * later re-login in IN_TRANSACTION cancels the transaction.
   */
  void markTransactionActive()
  {
    if (this.transactionState == DDHybridTransactionState.MANUAL) {
      this.transactionState = DDHybridTransactionState.IN_TRANSACTION;
    }
  }
  
  /**
   * Runs a message on the shared request and retries after handleFailover has logged in again.
   * handleFailover rethrows other errors and any failure after one re-login, so a call logs in
   * again at most once. After a retried success, warning 18006 reports the retry count.
   * cancelOnFailover marks the transaction CANCELED when a re-login happens.
   */
  void executeRequest(Message message, boolean cancelOnFailover)
    throws SQLException
  {
    if (this.request == null) {
      this.request = new DDHybridRequest(this);
    }
    this.loginRetryCount = 0;
    for (;;)
    {
      try
      {
        this.request.execute(message);
        if (this.loginRetryCount > 0) {
          baseConnection.getWarnings().addWarning(18006, new String[] { "" + this.loginRetryCount });
        }
        return;
      }
      catch (SQLException e)
      {
        handleFailover(e, cancelOnFailover, baseConnection.getWarnings());
      }
    }
  }
  
  /**
   * Logs in again only for the connection-lost, session-expired and failover codes, and only if no
   * re-login has happened for this request yet; anything else is rethrown. Session-expired and
   * failover keep the session token and pending catalog, while connection-lost drops them. Warning
   * 18007 is added after the login.
   */
  void handleFailover(SQLException exception, boolean cancelTransaction, BaseWarnings warnings)
    throws SQLException
  {
    int errorCode = exception.getErrorCode();
    if (((errorCode != ERROR_CODE_CONNECTION_LOST) && (errorCode != ERROR_CODE_SESSION_EXPIRED) && (errorCode != ERROR_CODE_FAILOVER)) || (this.loginRetryCount >= 1)) {
      throw exception;
    }
    this.logger.config("Attempting failover login");
    if (cancelTransaction) {
      this.transactionState = DDHybridTransactionState.CANCELED;
    }
    login((errorCode == ERROR_CODE_SESSION_EXPIRED) || (errorCode == ERROR_CODE_FAILOVER));
    
    this.loginRetryCount += 1;
    
    warnings.addWarning(18007);
  }
  
  /**
   * Ignore mode rejects rollback with SQLSTATE 25000. In Transactions mode, MANUAL_PENDING needs
   * no server call; otherwise the rollback is sent with cancelOnFailover true and the state
   * returns to MANUAL, which also clears CANCELED.
   */
  @Override
  protected void rollbackTransaction()
    throws SQLException
  {
    switch (this.transactionMode)
    {
    case TRANSACTION_IGNORE: 
      throw this.exceptions.newException(18005, "25000");
    case TRANSACTION_TRANSACTIONS: 
      if (this.transactionState != DDHybridTransactionState.MANUAL_PENDING)
      {
        executeRequest(SimpleMessage.ROLLBACK, true);
        this.transactionState = DDHybridTransactionState.MANUAL;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Transactions mode reports the server's level from the protocol settings. Ignore reports 1,
   * JDBC's TRANSACTION_READ_UNCOMMITTED, and other modes report 0, TRANSACTION_NONE.
   */
  @Override
  protected int getTransactionIsolation()
    throws SQLException
  {
    if (this.transactionMode == TRANSACTION_TRANSACTIONS) {
      return this.protocolSettings.getInt(ProtocolSettings.ISOLATION_LEVEL);
    }
    if (this.transactionMode == TRANSACTION_IGNORE) {
      return 1;
    }
    return 0;
  }
  
  /**
   * Only Transactions mode sends the new level; in other modes the call does nothing. The cached
   * level changes only after the server accepts the request.
   */
  @Override
  protected void setTransactionIsolation(int level)
    throws SQLException
  {
    if (this.transactionMode == TRANSACTION_TRANSACTIONS)
    {
      ensureTransactionStarted();
      
      IsolationLevelMessage message = new IsolationLevelMessage();
      message.setIsolationLevel(level);
      
      executeRequest(message, false);
      this.protocolSettings.setInt(ProtocolSettings.ISOLATION_LEVEL, level);
    }
  }
  
  @Override
  public boolean supportsTransactions()
  {
    return true;
  }
  
  /**
   * Only Transactions mode contacts the server. After the commit the state returns to MANUAL,
   * ending any IN_TRANSACTION.
   */
  @Override
  protected void commitTransaction()
    throws SQLException
  {
    switch (this.transactionMode)
    {
    case TRANSACTION_TRANSACTIONS: 
      ensureTransactionStarted();
      
      executeRequest(SimpleMessage.COMMIT, false);
      this.transactionState = DDHybridTransactionState.MANUAL;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Returns the server to auto-commit and sets AUTO. A CANCELED state makes this fail first,
   * through ensureTransactionStarted.
   */
  @Override
  protected void endTransaction()
    throws SQLException
  {
    switch (this.transactionMode)
    {
    case TRANSACTION_TRANSACTIONS: 
      ensureTransactionStarted();
      
      executeRequest(TransactionModeMessage.AUTO_COMMIT, false);
      
      this.transactionState = DDHybridTransactionState.AUTO;
      break;
    default: 
      break;
    }
  }
  
  /**
   * The result set type and concurrency are not passed on to the statement.
   */
  @Override
  protected BaseImplStatement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    return new DDHybridImplStatement(this);
  }
  
  /**
   * IDs start at 1 and increase by one per call on this connection.
   */
  int nextStatementId()
  {
    return ++this.statementCounter;
  }
  
  String getBaseUrl()
  {
    return this.baseUrl;
  }
  
  /**
   * Maps IO failures to SQLExceptions. Socket and connect timeouts and other socket errors get
   * HYT01 when communicationTimeout is true, as login passes, and HYT00 otherwise. A missing HTTP
   * response gets 08S01, unknown hosts get an "Unknown host:" message, and other errors use the
   * default wrapping.
   */
  SQLException toSQLException(IOException exception, boolean communicationTimeout)
  {
    if (this.logger.isLoggable(Level.CONFIG)) {
      this.logger.logp(Level.CONFIG, this.logger.getName(), this.sessionToken, "IOException: " + exception.getMessage(), exception);
    }
    if (((exception instanceof SocketTimeoutException)) || ((exception instanceof ConnectTimeoutException)) || ((exception instanceof SocketException))) {
      return communicationTimeout ? this.exceptions.wrapException(exception, "HYT01") : this.exceptions.wrapException(exception, "HYT00");
    }
    if ((exception instanceof UnknownHostException)) {
      exception = new IOException("Unknown host:" + exception.getMessage());
    } else if ((exception instanceof NoHttpResponseException)) {
      return this.exceptions.wrapException(exception, "08S01");
    }
    // Replaces the verified host name in the message with the configured HOSTNAMEINCERTIFICATE
    // value, so <h1> becomes <h2> and the error names the expected host.
    if ((exception instanceof SSLPeerUnverifiedException))
    {
      String message = exception.getMessage().replaceFirst("<" + this.verifiedHostName + ">", "<" + connectProperties.getProperty("HOSTNAMEINCERTIFICATE") + ">");
      
      exception = new SSLPeerUnverifiedException(message);
    }
    return this.exceptions.wrapException(exception);
  }
  
  /**
   * Logs the decode failure at CONFIG under the session token, then wraps it.
   */
  SQLException toSQLException(DecodeException exception)
  {
    if (this.logger.isLoggable(Level.CONFIG)) {
      this.logger.logp(Level.CONFIG, this.logger.getName(), this.sessionToken, "UtilException: " + exception.getMessage(), exception);
    }
    return this.exceptions.wrapException(exception);
  }
  
  /**
   * Single-line summary of an error record for CONFIG logging: code, SQLSTATE, origin name, row,
   * column and message.
   */
  private static String formatErrorMessage(ServiceWarning warning)
  {
    StringBuilder builder = new StringBuilder(256);
    builder.append("ERROR - CODE: ");
    builder.append(warning.getErrorCode());
    builder.append(" SQLSTATE: ");
    builder.append(warning.getSqlState());
    builder.append(" ORIGIN: ");
    builder.append(ServiceWarning.originName(warning.getOrigin()));
    builder.append(" ROW: ");
    builder.append(warning.getRow());
    builder.append(" COLUMN: ");
    builder.append(warning.getCol());
    builder.append(" MESSAGE: ");
    builder.append(warning.getMessage());
    return builder.toString();
  }
  
  /**
   * Reads consecutive error records into one chain linked by setNextException and returns the
   * first without throwing. A canceled code moves the transaction state to CANCELED. The token
   * after the last record is consumed; if it is END, currentRequest, when given, is told the
   * response is complete. A read failure just ends the chain.
   */
  SQLException readErrors(MessageInput input, DDHybridRequest currentRequest)
    throws IOException
  {
    SQLException first = null;
    SQLException previous = null;
    ServiceWarning warning = new ServiceWarning(DDHybridRequest.TOKEN_ERROR);
    for (;;)
    {
      warning.read(input);
      if (warning.getErrorCode() == ERROR_CODE_CANCELED) {
        this.transactionState = DDHybridTransactionState.CANCELED;
      }
      SQLException current = buildSQLException(warning);
      if (first == null) {
        first = current;
      } else {
        previous.setNextException(current);
      }
      try
      {
        int token = input.readUnsignedByte();
        if (token != DDHybridRequest.TOKEN_ERROR)
        {
          if ((token == DDHybridRequest.TOKEN_END) && (currentRequest != null)) {
            currentRequest.responseComplete();
          }
          return first;
        }
      }
      catch (Throwable e)
      {
        return first;
      }
      previous = current;
    }
  }
  
  /**
   * Turns an error record into a SQLException carrying its message, SQLSTATE, code and an origin
   * label. If the message, SQLSTATE or origin is missing, a diagnostic dump is written to a new
   * temp file, and the defaults No error message, HY000 and the default service label fill the
   * gaps.
   */
  SQLException buildSQLException(ServiceWarning warning)
  {
    if (this.logger.isLoggable(Level.CONFIG))
    {
      this.logger.logp(Level.CONFIG, this.logger.getName(), this.sessionToken, formatErrorMessage(warning));
    }
    String origin = getErrorOrigin(warning);
    String message = warning.getMessage();
    String sqlState = warning.getSqlState();
    if ((message == null) || (sqlState == null) || (origin == null))
    {
      try
      {
        File logFile = File.createTempFile("ddhybrid", ".log");
        
        FileOutputStream fileStream = new FileOutputStream(logFile, true);
        PrintStream printStream = new PrintStream(fileStream);
        printStream.print("\t");
        printStream.println(new Date());
        printStream.print("message:  ");
        printStream.println(message == null ? "<null>" : message);
        printStream.print("SQLState: ");
        printStream.println(sqlState == null ? "<null>" : sqlState);
        printStream.print("Origin:   ");
        if (origin == null) {
          printStream.println(warning.getOrigin());
        } else {
          printStream.println(origin);
        }
        printStream.print("errCode:  ");
        printStream.println(warning.getErrorCode());
        printStream.flush();
        printStream.close();
      }
      catch (FileNotFoundException e) {}catch (IOException e) {}
      if (message == null) {
        message = "No error message";
      }
      if (sqlState == null) {
        sqlState = "HY000";
      }
      if (origin == null) {
        origin = SERVICE_LABEL_DEFAULT;
      }
    }
    int errorCode = warning.getErrorCode();
    // For one error code, an upgrade hint is appended. It names the server when there is no
    // connector ID and the on-premises connector when there is one. A message that already
    // contains the hint is left unchanged.
    if ((222206059 == errorCode) && (!message.contains("Please upgrade"))) {
      message = message + (null == this.connectorId ? " Please upgrade your HDP Server." : " Please upgrade your On-Premises Connector.");
    }
    return this.exceptions.newException(message, sqlState, errorCode, origin);
  }
  
  /**
   * Uses the same logging and origin mapping as buildSQLException but without defaults for missing
   * fields. The resulting message, SQLSTATE and code are copied into a BatchUpdateException with
   * the given update counts.
   */
  BatchUpdateException buildBatchUpdateException(ServiceWarning warning, int[] updateCounts)
  {
    if (this.logger.isLoggable(Level.CONFIG))
    {
      this.logger.logp(Level.CONFIG, this.logger.getName(), this.sessionToken, formatErrorMessage(warning));
    }
    String origin = getErrorOrigin(warning);
    SQLException exception = this.exceptions.newException(warning.getMessage(), warning.getSqlState(), warning.getErrorCode(), origin);
    
    return new BatchUpdateException(exception.getMessage(), exception.getSQLState(), exception.getErrorCode(), updateCounts);
  }
  
  /**
   * Maps the record's origin to a label. Driver origin gives the server name from the protocol
   * settings, which may be null; database server origin gives that name or the default label. The
   * other known origins get fixed labels, and unknown origins get the default label.
   */
  private String getErrorOrigin(ServiceWarning warning)
  {
    String origin;
    switch (warning.getOrigin())
    {
    case ServiceWarning.ORIGIN_DRIVER: 
      origin = this.protocolSettings.getString(ProtocolSettings.SERVER_NAME);
      break;
    case ServiceWarning.ORIGIN_DB_SERVER: 
      String serverOrigin = this.protocolSettings.getString(ProtocolSettings.SERVER_NAME);
      origin = serverOrigin != null ? serverOrigin : SERVICE_LABEL_DEFAULT;
      break;
    case ServiceWarning.ORIGIN_INTERNAL: 
      origin = SERVICE_LABEL;
      break;
    case ServiceWarning.ORIGIN_ONPREMISE_SERVER: 
      origin = ONPREMISE_SERVER_LABEL;
      break;
    case ServiceWarning.ORIGIN_CLOUD_ACCESSOR: 
      origin = CLOUD_ACCESSOR_LABEL;
      break;
    case ServiceWarning.ORIGIN_CLOUD_CONNECTOR: 
      origin = CLOUD_CONNECTOR_LABEL;
      break;
    default: 
      origin = SERVICE_LABEL_DEFAULT;
    }
    return origin;
  }
  
  /**
   * Works like executeRequest, but on the second request object, through send instead of execute,
   * and without ever canceling the transaction on re-login.
   */
  private void executeRequestInternal(Message message)
    throws SQLException
  {
    if (this.requestAlt == null) {
      this.requestAlt = new DDHybridRequest(this);
    }
    this.loginRetryCount = 0;
    for (;;)
    {
      try
      {
        this.requestAlt.send(message);
        if (this.loginRetryCount > 0) {
          baseConnection.getWarnings().addWarning(18006, new String[] { "" + this.loginRetryCount });
        }
        return;
      }
      catch (SQLException e)
      {
        handleFailover(e, false, baseConnection.getWarnings());
      }
    }
  }
  
  /**
   * Chooses the value holder for a protocol type code. Code 51 gives a string holder up to
   * varcharToLongThreshold and a long string holder above it; 57 always gives the long string
   * holder. Code 156 gives a binary holder up to varbinaryToLongThreshold and above it falls
   * through to the long binary holder of 60. For example, 51 with precision 40000 and the default
   * 32768 threshold yields the long string holder.
   */
  @Override
  public BaseData createDataObject(int type, BaseColumnInfo column)
  {
    switch (type)
    {
    case 51: 
    {
      int precision;
      if ((precision = column.getPrecision()) <= this.varcharToLongThreshold) {
        return new DDHybridDataString(this.baseConnection, precision, this.codec);
      }
      // The value is too long for a plain string, so control leaves the switch and builds the long
      // string holder below.
      break;
    }
    case 52: 
      return new DDHybridDataInteger(this.baseConnection);
    case 53: 
      return new DDHybridDataDouble(this.baseConnection);
    case 54: 
      return new DDHybridDataShort(this.baseConnection);
    case 55: 
      return new DDHybridDataBoolean(this.baseConnection);
    case 56: 
      return new DDHybridDataLong(this.baseConnection);
    case 57: 
      // Always handled as a long string.
      break;
    case 58: 
      return new DDHybridDataFloat(this.baseConnection);
    case 59: 
      return new DDHybridDataByte(this.baseConnection);
    case 156: 
    {
      int precision;
      if ((precision = column.getPrecision()) <= this.varbinaryToLongThreshold) {
        return new DDHybridDataBinary(this.baseConnection, precision);
      }
    }
    // larger binary values fall through to the long binary type
    case 60: 
      return new DDHybridDataLongBinary(this.baseConnection, this, this.codec);
    case 61: 
      return new DDHybridDataUnsignedByte(this.baseConnection);
    case 151: 
      return new DDHybridDataTimestamp(this.baseConnection, column.getScale());
    case 152: 
      return new DDHybridDataTimestampUTC(this.baseConnection, column.getScale());
    case 153: 
      return new DDHybridDataDate(this.baseConnection);
    case 154: 
      return new DDHybridDataTime(this.baseConnection);
    case 155: 
    {
      int precision = column.getPrecision();
      int scale = column.getScale();
      // The buffer length comes from precision and scale through DDHybridDataDecimal.maxLength.
      return new DDHybridDataDecimal(this.baseConnection, this, DDHybridDataDecimal.maxLength(precision, scale), precision, scale);
    }
    default: 
      return super.createDataObject(type, column);
    }
    return new DDHybridDataLongString(this.baseConnection, this, this.codec);
  }
  
  static ConnectionKeepAliveStrategy keepAliveStrategy;
  /**
   * Origin labels for getErrorOrigin. SERVICE_LABEL_DEFAULT also fills a missing origin in
   * buildSQLException.
   */
  private static final String SERVICE_LABEL = "Service";
  private static final String SERVICE_LABEL_DEFAULT = "Service";
  private static final String ONPREMISE_SERVER_LABEL = "ONPREMISE SERVER";
  private static final String CLOUD_ACCESSOR_LABEL = "CLOUD ACCESSOR";
  private static final String CLOUD_CONNECTOR_LABEL = "CLOUD CONNECTOR";
  public static final String LOGGING_CONFIG_FILE = "ddhybridlogging.properties";
  public static final String LOGGING_CONFIG_KEY = "logconfigfile";
  /**
   * Set once logging has been configured, even after a failed attempt, so initializeLogging reads
   * the file at most once per class load.
   */
  static boolean loggingInitialized;
  
  static
  {
    // Keep-alive strategy for connector-path clients: every response allows 120000 ms, two
    // minutes, of idle reuse.
    keepAliveStrategy = new ConnectionKeepAliveStrategy()
    {
      @Override
      public long getKeepAliveDuration(HttpResponse response, HttpContext context)
      {
        return 120000L;
      }
    };
    
    loggingInitialized = false;
  }
  
  /**
   * Synchronized so concurrent callers read the configuration at most once. The file name is
   * relative, so it is resolved against the process working directory. Failures are logged at
   * CONFIG and not retried.
   */
  static synchronized void initializeLogging()
  {
    if (!loggingInitialized)
    {
      File configFile = new File(LOGGING_CONFIG_FILE);
      if (configFile.exists())
      {
        LogManager logManager = LogManager.getLogManager();
        try
        {
          try (FileInputStream stream = new FileInputStream(configFile))
          {
            logManager.readConfiguration(stream);
          }
        }
        catch (FileNotFoundException e)
        {
          logConfigFailure(configFile, e);
        }
        catch (SecurityException e)
        {
          logConfigFailure(configFile, e);
        }
        catch (IOException e)
        {
          logConfigFailure(configFile, e);
        }
      }
      loggingInitialized = true;
    }
  }
  
  /**
   * Returns a log option string when the spy logger for this user and data source allows FINER;
   * user u and source s check datadirect.jdbc.spy.u.s. FINEST adds logIS=yes, and the result is
   * null when FINER is off.
   */
  public static String getSpyLogSettings(String userName, String dataSource)
  {
    initializeLogging();
    String loggerName = "datadirect.jdbc.spy." + userName + "." + dataSource;
    Logger spyLogger = Logger.getLogger(loggerName);
    if (spyLogger.isLoggable(Level.FINER))
    {
      StringBuilder builder = new StringBuilder();
      builder.append("(log=(generic)com.ellefen.jdbc.ddhybrid.DDHybridCommonLoggingWriter:");
      builder.append(loggerName);
      if (spyLogger.isLoggable(Level.FINEST)) {
        builder.append(";logIS=yes");
      }
      builder.append(")");
      return builder.toString();
    }
    return null;
  }
  
  private static void logConfigFailure(File file, Exception exception)
  {
    Logger.getLogger("datadirect.jdbc.ddhybrid").config("Failed to initialize logging from file: " + file.getAbsolutePath() + " Exception message: " + exception.getMessage());
  }
  
  /**
   * Empty and missing values both yield the default.
   */
  String getPropertyOrDefault(String key, String defaultValue)
  {
    String value = connectProperties.get(key);
    if (isNullOrEmpty(value)) {
      return defaultValue;
    }
    return value;
  }
  
  /**
   * Reads a warning record: its code, three further packed ints that are skipped, a SQLSTATE and
   * the text. It adds the warning to the connection warnings under message 6001; login and close
   * both use it.
   */
  public void readServerMessage(MessageInput input)
    throws IOException
  {
    int code = input.readPackedInt();
    
    input.readPackedInt();
    input.readPackedInt();
    input.readPackedInt();
    String state = input.readString();
    String text = input.readString();
    
    warnings.addWarning(6001, new String[] { text }, state, code);
  }
  
  /**
   * An explicit client zone takes precedence. Otherwise the calendar for the JVM default zone is
   * rebuilt only when that zone differs from the one cached by login or by an earlier call.
   */
  public Calendar getCalendar()
  {
    if (this.clientCalendar != null) {
      return this.clientCalendar;
    }
    TimeZone zone = TimeZone.getDefault();
    if (!zone.equals(this.defaultTimeZone))
    {
      this.defaultTimeZone = zone;
      this.defaultCalendar = Calendar.getInstance(zone);
    }
    return this.defaultCalendar;
  }
  
  public HttpClient getHttpClient()
  {
    return this.httpClient;
  }
  
  /**
   * Built on first use with the same settings as the main client; login and close discard it.
   */
  public HttpClient getHttpClientForCancel()
    throws SQLException
  {
    if (this.cancelHttpClient == null) {
      this.cancelHttpClient = createHttpClient();
    }
    return this.cancelHttpClient;
  }
  
  @Override
  public int[] getServerLimits()
    throws SQLException
  {
    return this.serverLimits;
  }
  
  /**
   * Close errors are swallowed so that cleanup paths can continue.
   */
  private void closeQuietly(CloseableHttpClient client)
  {
    try
    {
      client.close();
    }
    catch (IOException e) {}
  }
  
  @Override
  public String getConnectorId()
  {
    return this.connectorId;
  }
  
  @Override
  public boolean hasConnectorId()
  {
    return this.connectorId != null;
  }
  
  @Override
  public String getConnectorVersion()
  {
    return this.connectorVersion;
  }
  
  @Override
  public String getSessionToken()
  {
    return this.sessionToken;
  }
  
  @Override
  public Logger getLogger()
  {
    return this.logger;
  }
  
  public BaseExceptions getExceptionManagerInternal()
  {
    return this.exceptions;
  }
  
  @Override
  public void setOnpremiseException(SQLException exception)
  {
    this.onPremiseException = exception;
  }
  
  @Override
  public SQLException getOnPremiseException()
  {
    return this.onPremiseException;
  }
  
  /**
   * Adds process name and thread ID pairs and writes the message at CONFIG. This happens only when
   * the shared timeout logger exists and CONFIG is loggable.
   */
  public void logTimeout(String message)
  {
    if ((timeoutLogger != null) && (timeoutLogger.isConfigLoggable()))
    {
      timeoutLogger.addLogPair("processName", this.processName);
      timeoutLogger.addLogPair("thread", Long.valueOf(Thread.currentThread().getId()));
      timeoutLogger.log(Level.CONFIG, message);
    }
  }
  
  /**
   * Each inner array supplies a name at index 0 and a value at index 1; all pairs are added before
   * the message is logged.
   */
  public void logTimeoutWithPairs(String message, String[][] pairs)
  {
    if ((timeoutLogger != null) && (timeoutLogger.isConfigLoggable()))
    {
      for (int index = 0; index < pairs.length; index++) {
        timeoutLogger.addLogPair(pairs[index][0], pairs[index][1]);
      }
      logTimeout(message);
    }
  }
  
  /**
   * Maps 0-9 to '0'-'9', starting at ASCII 48, and 10-15 to 'a'-'f', starting at ASCII 97. Any
   * other value gives '*'.
   */
  public char toHexDigit(int value)
  {
    if ((value >= 0) && (value <= 9)) {
      return (char)(48 + value);
    }
    if ((value >= 10) && (value <= 15)) {
      return (char)(97 + (value - 10));
    }
    return '*';
  }
  
  /**
   * Renders the first count bytes as text and stores it as the request pair for the next timeout
   * log. Printable ASCII 32-126 is kept as is, and other bytes become two hex digits in angle
   * brackets. For example, byte 10 gives <0a> and byte -1 gives <ff>, because the masks read only
   * the low eight bits.
   */
  public void logRequestBytes(byte[] bytes, int count)
  {
    if ((null != timeoutLogger) && (timeoutLogger.isConfigLoggable()))
    {
      StringBuilder builder = new StringBuilder(count * 4);
      for (int index = 0; index < count; index++)
      {
        byte value = bytes[index];
        if ((value < 32) || (value > 126)) {
          builder.append('<').append(toHexDigit((value & 0xF0) >> 4)).append(toHexDigit(value & 0xF)).append('>');
        } else {
          builder.append((char)value);
        }
      }
      timeoutLogger.addLogPair("request", builder.toString());
    }
  }
  
  /**
   * Null until some connection opens with a positive debugTimeout.
   */
  public PairLogger getTimeoutLogger()
  {
    return timeoutLogger;
  }
  
  @Override
  public Object getExceptionManager()
  {
    return getExceptionManagerInternal();
  }
}
