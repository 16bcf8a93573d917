/*
 * Version and platform block: major, minor and patch numbers as compressed ints, a platform id as
 * one raw byte, a platform name string and a big-endian flag. It is not a message and writes no
 * type byte. Subclasses such as ServerCapabilities and VersionInfoWithResultCount call these
 * protected methods first and append their own fields, so the order here fixes the start of their
 * layouts.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class VersionInfo
{
  private int majorVersion;
  private int minorVersion;
  private int patchLevel;
  private int platformId;
  private String platformName;
  private boolean bigEndian;

  protected void writeFields(MessageOutput oc) throws IOException
  {
    oc.writeCompressedInt(majorVersion);
    oc.writeCompressedInt(minorVersion);
    oc.writeCompressedInt(patchLevel);
    oc.writeRawByte(platformId);
    oc.writeString(platformName);
    oc.writeBoolean(bigEndian);
  }

  protected void readFields(MessageInput ic) throws IOException
  {
    majorVersion = ic.readPackedInt();
    minorVersion = ic.readPackedInt();
    patchLevel = ic.readPackedInt();
    // Read unsigned, so the id comes back in the range 0 to 255.
    platformId = ic.readUnsignedByte();
    platformName = ic.readString();
    bigEndian = ic.readBoolean();
  }

  public int getMajorVersion()
  {
    return majorVersion;
  }

  public void setMajorVersion(int majorVersion)
  {
    this.majorVersion = majorVersion;
  }

  public int getMinorVersion()
  {
    return minorVersion;
  }

  public void setMinorVersion(int minorVersion)
  {
    this.minorVersion = minorVersion;
  }

  public int getPatchLevel()
  {
    return patchLevel;
  }

  public void setPatchLevel(int patchLevel)
  {
    this.patchLevel = patchLevel;
  }

  public int getPlatformId()
  {
    return platformId;
  }

  public void setPlatformId(int platformId)
  {
    this.platformId = platformId;
  }

  public String getPlatformName()
  {
    return platformName;
  }

  public void setPlatformName(String platformName)
  {
    this.platformName = platformName;
  }

  public boolean isBigEndian()
  {
    return bigEndian;
  }

  public void setBigEndian(boolean bigEndian)
  {
    this.bigEndian = bigEndian;
  }
}
