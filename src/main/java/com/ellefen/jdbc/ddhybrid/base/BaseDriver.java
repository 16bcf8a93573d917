/*
 * Turns a matching JDBC URL into an open connection. connect builds a fresh driver side and seeds
 * its properties with the defaults that driver side declares. It then puts the URL's host, port
 * and name=value pairs and the caller's Properties on top, and opens the driver side through a
 * BaseConnection before wrapping both in a BaseJdbcConnection. getPropertyInfo reuses the same URL
 * parsing to report each declared property with the value a given URL would set. The remaining
 * public methods give the configuration tool a per-driver cached connection and new OAuth and
 * schema handlers, and subclasses may override them.
 */
package com.ellefen.jdbc.ddhybrid.base;

import com.ellefen.jdbc.ddhybrid.portal.impl.config.OAuthHandler;
import com.ellefen.jdbc.ddhybrid.portal.impl.config.SchemaHandler;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.CachedConnection;
import com.ellefen.jdbc.ddhybrid.util.PropertiesResource;
import com.ellefen.jdbcx.ddhybrid.base.BaseDataSource;
import com.ellefen.portal.api.CachedConnectionAPI;
import com.ellefen.portal.api.OAuthHandlerAPI;
import com.ellefen.portal.api.SchemaHandlerAPI;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A java.sql.Driver for URLs jdbc:&lt;prefix&gt;:&lt;root name&gt;://serverName:portNumber;name=value;...
 * Each connection's properties are the URL's, then the Properties argument's, over the defaults
 * its driver side gives in addDriverProperties.
 */
public abstract class BaseDriver implements Driver
{
  private static final BaseMessages messages = new BaseMessages();

  protected abstract BaseImplConnection newImplConnection();

  public abstract String getDriverRootName();

  private String urlPrefix()
  {
    // Rebuilt on each call from the data source's subprotocol prefix and this driver's root name,
    // giving jdbc:<prefix>:<root>:// as the start every accepted URL must have.
    return "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ":" + getDriverRootName() + "://";
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(urlPrefix());
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    // Returning null rather than throwing is the java.sql.Driver contract, and it lets
    // DriverManager go on to the other registered drivers.
    if (!acceptsURL(url))
      return null;
    BaseImplConnection impl = newImplConnection();
    BaseConnectProperties properties = new BaseConnectProperties();
    // A null URL makes propertyInfos skip the URL step, so this loop sees only the declared
    // defaults, and a default whose value is null is not copied at all.
    for (DriverPropertyInfo property : propertyInfos(impl, null, null))
      if (property.value != null)
        properties.put(property.name, property.value);
    putAll(properties, url, info);
    BaseConnection connection = new BaseConnection(this, messages);
    // open has to run before connectInternal, because it assigns the connection properties,
    // exceptions and warnings, which are null on a freshly made driver side.
    impl.open(connection, properties);
    impl.connectInternal();
    return new BaseJdbcConnection(connection, impl);
  }

  /** The URL's name=value pairs, then the Properties argument's, into properties. */
  private void putAll(BaseConnectProperties properties, String url, Properties info)
  {
    // Example: host:1234;user=a; k =v yields serverName host, portNumber 1234, user a and k with
    // value v. Keys are trimmed but values are not, and a part with no '=' or one starting with
    // '=' is skipped.
    String[] parts = url.substring(urlPrefix().length()).split(";");
    String[] hostPort = parts[0].split(":");
    // An empty host, as in :1234, sets no serverName, and anything after a second colon in the
    // host part is ignored.
    if (hostPort[0].length() > 0)
      properties.put("serverName", hostPort[0]);
    if (hostPort.length > 1)
      properties.put("portNumber", hostPort[1]);
    for (int i = 1; i < parts.length; i++)
    {
      int equals = parts[i].indexOf('=');
      if (equals > 0)
        properties.put(parts[i].substring(0, equals).trim(), parts[i].substring(equals + 1));
    }
    if (info != null)
      for (String name : info.stringPropertyNames())
        properties.put(name, info.getProperty(name));
  }

  private DriverPropertyInfo[] propertyInfos(BaseImplConnection impl, String url, Properties info)
  {
    BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos();
    impl.addDriverProperties(infos);
    // For a null URL or one this driver does not own, each info keeps its declared default.
    // Otherwise each info takes the value the URL and info give it, and names the driver does not
    // declare are not reported.
    if (acceptsURL(url))
    {
      BaseConnectProperties given = new BaseConnectProperties();
      putAll(given, url, info);
      for (DriverPropertyInfo property : infos)
        property.value = given.getProperty(property.name, property.value);
    }
    return infos.toArray(new DriverPropertyInfo[0]);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    // A new driver side is made on every call just to collect its declarations, so the infos
    // returned are never shared with a live connection.
    return propertyInfos(newImplConnection(), url, info);
  }

  private int version(String key)
  {
    try
    {
      // The resource is loaded again on each call. A missing file or key, or a non-numeric value,
      // makes the load or parseInt throw, and the version then reads as 0.
      return Integer.parseInt(new PropertiesResource(BaseDatabaseMetaData.class, "base.properties").load().getProperty(key));
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  @Override
  public int getMajorVersion()
  {
    return version("driverMajorVersion");
  }

  @Override
  public int getMinorVersion()
  {
    return version("driverMinorVersion");
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }

  /**
   * One cache per driver instance, handed to every caller of getCachedConnection.
   */
  private final CachedConnection cachedConnection = new CachedConnection();

  /** The page the configuration tool starts on; null for the tool's default. */
  public String getUILaunchPath()
  {
    return null;
  }

  /** The property infos of the driver, by name, with the values the URL gives. */
  public void getDriverProperties(String url, LinkedHashMap properties)
  {
    // info is null here, so values come only from the URL. Keys follow the order
    // addDriverProperties declared them in, and a repeated name keeps its first position but takes
    // the later info.
    for (DriverPropertyInfo property : getPropertyInfo(url, null))
      properties.put(property.name, property);
  }

  /** The query the configuration tool tests a connection with; null when the driver has none. */
  public String getUITestConnectQuery()
  {
    return null;
  }

  public CachedConnectionAPI getCachedConnection()
  {
    return cachedConnection;
  }

  public boolean isPhoenixDriver()
  {
    return false;
  }

  /** The configuration tool's OAuth 2 authorization code flow, for any auth mode. */
  public OAuthHandlerAPI newOAuthHandler(String driverRootName, int authMode)
  {
    // Both arguments are ignored, and every call returns a new handler.
    return new OAuthHandler();
  }

  public SchemaHandlerAPI newSchemaHandler()
  {
    return new SchemaHandler(this);
  }
}
