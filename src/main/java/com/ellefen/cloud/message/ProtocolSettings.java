/*
 * Holds the login settings the service sends. read fills one map from id to value until it meets
 * id 0, and the getters and setters then serve that map, with the limits array kept apart from it.
 * A second read adds to and overwrites the same map rather than starting afresh.
 */
package com.ellefen.cloud.message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings block the service sends at login: pairs of a compressed attribute id and its value,
 * ended by id 0. Strings are ids 2 and 17, booleans id 79, the limits id 40 (a count, then that
 * many compressed ints), and every other known id a compressed int.
 */
public class ProtocolSettings
{
  public static final int END = 0;
  public static final int SERVER_NAME = 2;
  public static final int CATALOG = 17;
  public static final int SERVER_SETTING = 27;
  public static final int MAX_REQUEST_SIZE = 29;
  public static final int SERVER_OPTION = 38;
  public static final int ISOLATION_LEVEL = 39;
  public static final int LIMITS = 40;
  public static final int SUPPORTS_TRANSACTIONS = 79;

  /**
   * Maps each id to a String, Integer or Boolean, the type depending on which case of read stored
   * it.
   */
  private final Map<Integer, Object> values = new HashMap<>();
  /**
   * Stays null until a LIMITS entry is read.
   */
  private int[] limits;
  private boolean requestD2CInfo;
  private final int version;

  public ProtocolSettings(boolean requestD2CInfo, int version)
  {
    this.requestD2CInfo = requestD2CInfo;
    this.version = version;
  }

  public void read(MessageInput ic) throws IOException
  {
    // Each pass reads one id and its value; id 0 ends the block, and an id repeated later replaces
    // the earlier value.
    for (int id = ic.readPackedInt(); id != END; id = ic.readPackedInt())
    {
      switch (id)
      {
      case SERVER_NAME:
      case CATALOG:
        values.put(id, ic.readString());
        break;
      case SERVER_SETTING:
      case MAX_REQUEST_SIZE:
      case SERVER_OPTION:
      case ISOLATION_LEVEL:
        values.put(id, ic.readPackedInt());
        break;
      case SUPPORTS_TRANSACTIONS:
        values.put(id, ic.readBoolean());
        break;
      case LIMITS:
        // A count of 3, for example, is followed by exactly three compressed ints, which fill
        // limits[0] to limits[2].
        limits = new int[ic.readPackedInt()];
        for (int i = 0; i < limits.length; i++)
          limits[i] = ic.readPackedInt();
        break;
      default:
        // An id that is not listed is handed to InvalidAttributeMessage to read from the stream,
        // and nothing is stored for it.
        new InvalidAttributeMessage(id).read(ic);
      }
    }
  }

  public int getInt(int id)
  {
    Object value = values.get(id);
    // An absent id gives 0. An id whose stored value is a String or a Boolean makes the cast throw
    // ClassCastException.
    return value == null ? 0 : (Integer) value;
  }

  public boolean getBoolean(int id)
  {
    // Gives false both for an absent id and for a value that is not Boolean.TRUE.
    return Boolean.TRUE.equals(values.get(id));
  }

  public String getString(int id)
  {
    // Gives null when the id was never read or set.
    return (String) values.get(id);
  }

  public void setString(int id, String value)
  {
    values.put(id, value);
  }

  public void setInt(int id, int value)
  {
    values.put(id, value);
  }

  public void setRequestD2CInfo(boolean requestD2CInfo)
  {
    this.requestD2CInfo = requestD2CInfo;
  }

  public int[] getLimits()
  {
    return limits;
  }
}
