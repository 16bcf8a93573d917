/*
 * Connection handshake message with type id 16 that carries the data source name, credentials,
 * client identity, time zone, protocol versions and several optional sections. The flags word
 * announces which optional sections follow. writeFields first sets or clears those bits according
 * to whether the matching fields are null, then writes each section only when its bit is set, and
 * readFields uses the same bits to decide what to read. readFields also negotiates the protocol
 * version: it rejects drivers below 9 or whose minimum exceeds 13, and caps newer versions at 13.
 * logFields prints the request with secret values replaced by markers.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;

import java.io.IOException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map.Entry;

public class ConnectRequest extends Message
{
  /**
   * Bit values for the flags word. writeFields manages the proxy-user, data-source-limits,
   * REST-file and proxy-address bits itself and always clears the streaming bit, while the other
   * bits pass through as given to setFlags.
   */
  public static final int FLAG_ENCRYPTED    = 0x0001;
  public static final int FLAG_COMPRESSED   = 0x0002;
  public static final int FLAG_PROXY_USER   = 0x0004;
  public static final int FLAG_LOG_ENABLED  = 0x0008;
  public static final int FLAG_STREAMING    = 0x0010;
  public static final int FLAG_CACHED       = 0x0020;
  public static final int FLAG_DATA_SOURCE_LIMITS = 0x0040;
  public static final int FLAG_INPUT_REST_FILE = 0x0080;
  public static final int FLAG_PROXY_ADDRESS = 0x0100;
  public static final int FLAG_HIGH_BIT     = 0x80000000;
 
  
  private int version;
  private int minVersion;
  /**
   * Set by readFields only when the driver's version was above 13 and was lowered to 13.
   */
  private boolean versionCapped;
  private String dataSource;
  /**
   * -1 means unset, and logFields skips it then. Neither writeFields nor readFields sends or reads
   * this value.
   */
  private long dataSourceId = -1;
  /**
   * active, sessionId and encoding are held only on this object; neither wire method writes or
   * reads them.
   */
  private boolean active = true;
  private String userName;
  private String password;
  private String authToken;
  private String dataStoreUserId;
  private String dataStorePassword;
  private String clientId;
  private String vendorId;
  private int flags;
  private String proxyUser;
  private String proxyHost;
  private String proxyPort;
  private String inputRestFile;
  private String extendedProperties;

  /**
   * Null means no limits section. An empty collection still sets FLAG_DATA_SOURCE_LIMITS and sends
   * a count of 0. readFields fills it with immutable integer-key, long-value entries in wire
   * order.
   */
  private Collection<Entry<Integer, Long>> dataSourceLimits;
  private long sessionId = -1;
  /**
   * Placeholder logged instead of the password, the auth token and the data store password.
   */
  static final String SPECIFIED_TEXT = "<specified>";

  private String encoding;

  private String timezoneOffset;
  private String timezone;

  public ConnectRequest()
  {
    super(16);
  }

  /**
   * Sets only the local data source id, which writeFields does not send.
   */
  public ConnectRequest(long _dataSourceId)
  {
    super(16);
    dataSourceId = _dataSourceId;
  }


  /**
   * Mutates the flags field as a side effect, so getFlags afterwards returns exactly what was
   * sent. Wire order: type byte, version, eight fixed strings, flags, optional proxy user, vendor
   * id, auth token, min version, then the optional limits, REST file and proxy address sections.
   */
  public void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeRawByte(typeId);
    oc.writeCompressedInt(version);
    oc.writeString(dataSource);
    oc.writeString(userName);
    oc.writeString(password);
    oc.writeString(dataStoreUserId);
    oc.writeString(dataStorePassword);
    oc.writeString(clientId);
    oc.writeString(timezone);
    oc.writeString(timezoneOffset);

    // See if flags need to be changed
    if (proxyUser != null)
    {
      // FLAG_PROXY_USER marks that a proxy user string follows the flags.
      flags |= ConnectRequest.FLAG_PROXY_USER;
    }
    else
    {
      flags &= ~ConnectRequest.FLAG_PROXY_USER;
    }
    
    // The streaming bit is never sent set, so a reader never expects the extra long that
    // readFields skips for it.
    flags &= ~ConnectRequest.FLAG_STREAMING;

    if (dataSourceLimits != null)
    {
      // FLAG_DATA_SOURCE_LIMITS marks that a count and key/value limit pairs follow the min version.
      flags |= ConnectRequest.FLAG_DATA_SOURCE_LIMITS;
    }
    else
    {
      flags &= ~ConnectRequest.FLAG_DATA_SOURCE_LIMITS;
    }
    
    if (inputRestFile != null)
    {
      // FLAG_INPUT_REST_FILE marks that the input REST file string follows the limits.
      flags |= ConnectRequest.FLAG_INPUT_REST_FILE;
    }
    else
    {
      flags &= ~ConnectRequest.FLAG_INPUT_REST_FILE;
    }

    // Either value alone turns the section on, and both strings are then written even if one of
    // them is null.
    if (proxyHost != null || proxyPort != null)
    {
      // FLAG_PROXY_ADDRESS marks that the proxy host and port strings follow the REST file.
      flags |= ConnectRequest.FLAG_PROXY_ADDRESS;
    }
    else
    {
      flags &= ~ConnectRequest.FLAG_PROXY_ADDRESS;
    }

    oc.writeCompressedInt(flags);
    if(proxyUser != null)
    {
        oc.writeString(proxyUser);
    }
    oc.writeString(vendorId);
    oc.writeString(authToken);
    oc.writeCompressedInt(minVersion);
    if(dataSourceLimits != null)
    {
      oc.writeCompressedInt(dataSourceLimits.size());
      for (Entry<Integer, Long> limit : dataSourceLimits)
      {
        oc.writeCompressedInt(limit.getKey());
        oc.writeCompressedLong(limit.getValue());
      }
    }
    if(inputRestFile != null)
    {
      oc.writeString(inputRestFile);
    }
    if((flags & FLAG_PROXY_ADDRESS) != 0)
    {
        oc.writeString(proxyHost);
        oc.writeString(proxyPort);
    }
  }

  /**
   * Starts at the version, without reading a type byte. Example: version 15 with min version 12
   * passes both checks and is stored as 13 with versionCapped true. Version 8 throws before any
   * string is read. Version 10 reads the auth token but no min version, so minVersion stays 0 on a
   * fresh object.
   */
  public void readFields(MessageInput ic) throws IOException
  {
    version = ic.readPackedInt();

    // Reject drivers older than the minimum supported protocol version
    if (version < 9) {
      throw new IOException ("Protocol mismatch." + "  Driver Protocol Version: " + version
      + ".  Service expects: " + 9 + " up to " + 13 + ".");
    }

    dataSource = ic.readString();
    userName = ic.readString();
    password = ic.readString();
    dataStoreUserId = ic.readString();
    dataStorePassword = ic.readString();
    clientId = ic.readString();
    timezone = ic.readString();
    timezoneOffset = ic.readString();
    flags = ic.readPackedInt();
    if( (flags & FLAG_PROXY_USER) != 0) 
      proxyUser = ic.readString();
    // A sender that set FLAG_STREAMING puts a packed long here; it is read and discarded so that
    // the following fields stay aligned.
    if( (flags & FLAG_STREAMING) != 0)
    {
      ic.readPackedLong(); // skip it
    }
    vendorId = ic.readString();
    // The auth token is read only from version 10 and the min version only from 11. Any version
    // above 13 is at least 11, so it always reaches the min-version check and the cap.
    if (version >= 10)
    {
      authToken = ic.readString();
      if (version >= 11)
      {
        minVersion = ic.readPackedInt();
        // If the min version is more than the service supports, we cannot work with this driver
        if (this.minVersion > 13) {
          throw new IOException ("Protocol mismatch." + "  Driver Protocol Version: " + version
          + ".  Service expects: " + 9 + " up to " + 13 + ".");
        }
        // otherwise, if this is a later version driver, trim it to what we support
        else if (version > 13)
        {
          version = 13;
          versionCapped = true;
        }
      }
    }
    // read the data source limits
    if ((flags & FLAG_DATA_SOURCE_LIMITS) != 0)
    {
      this.dataSourceLimits = new ArrayList<>();
      int limitCount = ic.readPackedInt();
      for (int i = 0; i < limitCount; i++)
      {
        Integer key = ic.readPackedInt();
        Long value = ic.readPackedLong();
        this.dataSourceLimits.add(new SimpleImmutableEntry<>(key, value));
      }
    }
    // read the input REST file
    if ((flags & FLAG_INPUT_REST_FILE) != 0)
    {
    	this.inputRestFile = ic.readString();
    }
    // read the proxy host and port
    if ((flags & FLAG_PROXY_ADDRESS) != 0)
    {
      this.proxyHost = ic.readString();
      this.proxyPort = ic.readString();
    }
  }

  /**
   * The password and auth token log as a marker or "<null>", and the data store password logs the
   * marker only when it is non-empty. Null time zone fields, an empty data store user id and a
   * dataSourceId of -1 are skipped.
   */
  @Override
  public void logFields(Logger2 logger)
  {
    super.logFields(logger);
    logger.logString("dataSource", dataSource);
    logger.logString("userID", userName);
    logger.logString("password", password != null ? SPECIFIED_TEXT : "<null>");
    logger.logString("authToken", authToken != null ? SPECIFIED_TEXT : "<null>");
    if(dataStoreUserId != null && dataStoreUserId.length() > 0)
      logger.logString("dataStoreUserID", dataStoreUserId);
    if(dataStorePassword != null && dataStorePassword.length() > 0)
      logger.logString("dataStorePassword", SPECIFIED_TEXT);
    logger.logString("clientID", clientId);
    if(timezone != null)
      logger.logString("timezone", timezone);
    if(timezoneOffset != null)
      logger.logString("timezoneOffset", timezoneOffset);
    logger.logInt("flags", flags);
    if(dataSourceId != -1)
      logger.logLong("dataSourceId", dataSourceId);
    logger.logString("vendorId", vendorId);
    if(dataSourceLimits != null)
    {
      logger.logLine("dataSourceLimits");
      for (Entry<Integer, Long> limit : dataSourceLimits)
        logger.logLong(limit.getKey().toString(), limit.getValue());
    }
    logger.logInt("version", version);
    logger.logInt("minVersion", minVersion);
    logger.logString("inputRestFile", inputRestFile);
  }

  public String getDataSource()
  {
    return dataSource;
  }

  public void setDataSource(String dataSource)
  {
    this.dataSource = dataSource;
  }

  public long getDataSourceId()
  {
    return dataSourceId;
  }

  public void setDataSourceId(long dataSourceId)
  {
    this.dataSourceId = dataSourceId;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getVendorId()
  {
    return vendorId;
  }

  public void setVendorId(String vendorId)
  {
    this.vendorId = vendorId;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getAuthToken()
  {
    return authToken;
  }

  public void setAuthToken(String authToken)
  {
    this.authToken = authToken;
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public String getTimezone()
  {
    return timezone;
  }

  public void setTimezone(String timezone)
  {
    this.timezone = timezone;
  }

  public String getTimezoneOffset()
  {
    return timezoneOffset;
  }

  public void setTimezoneOffset(String timezoneOffset)
  {
    this.timezoneOffset = timezoneOffset;
  }

  public int getVersion()
  {
    return version;
  }

  public void setVersion(int version)
  {
    this.version = version;
  }

  public String getDataStoreUserId()
  {
    return dataStoreUserId;
  }

  public void setDataStoreUserId(String dataStoreUserId)
  {
    this.dataStoreUserId = dataStoreUserId;
  }

  public String getDataStorePassword()
  {
    return this.dataStorePassword;
  }

  public void setDataStorePassword(String dataStorePassword)
  {
    this.dataStorePassword = dataStorePassword;
  }

  public String getClientId()
  {
    return clientId;
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  public int getFlags()
  {
    return this.flags;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  public String getProxyUser()
  {
    return this.proxyUser;
  }

  public void setProxyUser(String proxyUser)
  {
    this.proxyUser = proxyUser;
  }

  /**
   * True when any bit of the mask is set. With flags 0x0005, hasFlag(FLAG_COMPRESSED |
   * FLAG_ENCRYPTED) is true because of bit 0x0001.
   */
  public boolean hasFlag(int flag)
  {
    return ((this.flags & flag) != 0);
  }

  public long getSessionId()
  {
    return this.sessionId;
  }

  public void setSessionId(long sessionId)
  {
    this.sessionId = sessionId;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  public Collection<Entry<Integer, Long>> getDataSourceLimits()
  {
    return dataSourceLimits;
  }

  public void setDataSourceLimits(Collection<Entry<Integer, Long>> limits)
  {
    this.dataSourceLimits = limits;
  }

  public boolean isVersionCapped()
  {
    return versionCapped;
  }

  public void setMinVersion(int minVersion)
  {
    this.minVersion = minVersion;
  }

  public String getInputRestFile()
  {
    return inputRestFile;
  }

  public void setInputRestFile(String inputRestFile)
  {
    this.inputRestFile = inputRestFile;
  }

  public void setExtendedProperties(String extendedProperties)
  {
    this.extendedProperties = extendedProperties;
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public void setProxyHost(String proxyHost)
  {
    this.proxyHost = proxyHost;
  }

  public String getProxyPort()
  {
    return proxyPort;
  }

  public void setProxyPort(String proxyPort)
  {
    this.proxyPort = proxyPort;
  }

}
