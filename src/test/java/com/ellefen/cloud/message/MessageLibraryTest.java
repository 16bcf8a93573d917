/*
 * Writes messages and raw values through MessageOutputStream into memory and reads them back
 * through MessageInputStream. copy also checks the type byte before the fields and that nothing is
 * left over, so any mismatch between a message's write and read fails a check. Further tests cover
 * version rules, refusal of unknown attributes, settings lists, warning rows and the hiding of
 * secrets in logged fields.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.Logger2;
import com.ellefen.jdbc.ddhybrid.util.DefaultCodec;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLWarning;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MessageLibraryTest
{
  /**
   * Unlike Runnable or Consumer it may throw IOException, so lambdas and method references such as
   * message::write fit it.
   */
  interface Writes
  {
    void to(MessageOutput out) throws IOException;
  }

  static MessageInputStream roundTrip(Writes writes) throws IOException
  {
    // The input reads a copy of the bytes taken after writes has finished.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Each side gets its own codec, whose coders and scratch buffer are per instance.
    MessageOutputStream out = new MessageOutputStream(new DefaultCodec());
    out.setOutputStream(bytes);
    writes.to(out);
    MessageInputStream in = new MessageInputStream(new DefaultCodec());
    in.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    return in;
  }

  /** Writes the message, checks its type byte and reads it back into a fresh one. */
  static <M extends Message> M copy(M message, M fresh) throws IOException
  {
    MessageInputStream in = roundTrip(message::write);
    // The type byte precedes the fields and is read here, since fresh.read starts at the first
    // field.
    assertEquals(message.getTypeId(), in.readUnsignedByte());
    fresh.read(in);
    // -1 here means read consumed exactly the bytes write produced, no fewer.
    assertEquals(-1, in.getInputStream().read(), "the whole message is read");
    return fresh;
  }

  @Test
  void primitivesPackedNumbersAndStringsReadBack() throws IOException
  {
    // Each value sits beside its neighbour, plus both int extremes, so every pair checks both
    // sides of a step.
    int[] ints = { -4, -3, 236, 237, 492, 493, -259, -260, 0x0101EC, 0x0101ED, Integer.MIN_VALUE, Integer.MAX_VALUE };
    // Values beyond the int range, both long extremes and neighbours around a large constant.
    long[] longs = { 1L << 32, -(1L << 32), Long.MIN_VALUE, Long.MAX_VALUE, 0x0101010101ECL, 0x0101010101EDL, -0x0101010101010104L };
    // null and empty must stay apart; the last string has chars taking 2 and 3 bytes in UTF-8 and
    // a surrogate pair taking 4.
    String[] strings = { null, "", "plain", "gr\u00fc\u00df \u20ac \uD83D\uDE00" };
    MessageInputStream in = roundTrip(out -> {
      out.writeBoolean(true);
      out.writeByte((byte) -7);
      out.writeShort((short) -12345);
      out.writeInt(Integer.MIN_VALUE);
      out.writeLong(Long.MIN_VALUE + 1);
      out.writeDouble(-2.5e300);
      out.writeFloat(1.5f);
      for (int i : ints)
        out.writeCompressedInt(i);
      for (long l : longs)
        out.writeCompressedLong(l);
      // The same ints also go through the long form and must read back unchanged.
      for (int i : ints)
        out.writeCompressedLong(i);
      for (String s : strings)
        out.writeString(s);
      // Read back below as an unsigned 0xFF byte and as MessageInput.NULL_BYTES.
      out.writeMarkerByte1();
      out.writeMarkerInt3();
    });
    // Reads follow the order of the writes, since the stream carries no field names.
    assertTrue(in.readBoolean());
    assertEquals(-7, in.readByte());
    assertEquals(-12345, in.readShort());
    assertEquals(Integer.MIN_VALUE, in.readInt());
    assertEquals(Long.MIN_VALUE + 1, in.readLong());
    assertEquals(-2.5e300, in.readDouble());
    assertEquals(1.5f, in.readFloat());
    // readPackedInt is the reading side of writeCompressedInt; the names differ between the two
    // streams.
    for (int i : ints)
      assertEquals(i, in.readPackedInt());
    for (long l : longs)
      assertEquals(l, in.readPackedLong());
    for (int i : ints)
      assertEquals(i, in.readPackedLong());
    for (String s : strings)
      assertEquals(s, in.readString());
    assertEquals(0xFF, in.readUnsignedByte());
    assertEquals(MessageInput.NULL_BYTES, in.readPackedInt());
  }

  @Test
  void connectRequestCarriesOptionalFieldsAndFlags() throws IOException
  {
    // Every optional field is set, so a field dropped by either write or read fails the checks
    // below.
    ConnectRequest request = new ConnectRequest();
    request.setVersion(13);
    request.setMinVersion(9);
    request.setDataSource("ds");
    request.setUserName("user");
    request.setPassword("secret");
    request.setAuthToken("token");
    request.setProxyUser("proxy");
    // A limit of 1L << 40 does not fit an int, so the long side is checked.
    request.setDataSourceLimits(List.of(new SimpleImmutableEntry<>(1, 1L << 40)));
    request.setInputRestFile("rest.json");
    request.setProxyHost("proxy.example");
    request.setProxyPort("3128");
    request.setFlags(ConnectRequest.FLAG_ENCRYPTED | ConnectRequest.FLAG_STREAMING);
    ConnectRequest read = copy(request, new ConnectRequest());
    assertEquals(13, read.getVersion());
    assertEquals("ds", read.getDataSource());
    assertEquals("secret", read.getPassword());
    assertEquals("token", read.getAuthToken());
    assertEquals("proxy", read.getProxyUser());
    assertEquals("rest.json", read.getInputRestFile());
    assertEquals("proxy.example", read.getProxyHost());
    assertEquals("3128", read.getProxyPort());
    Map.Entry<Integer, Long> limit = read.getDataSourceLimits().iterator().next();
    assertEquals(1, limit.getKey());
    assertEquals(1L << 40, limit.getValue());
    assertTrue(read.hasFlag(ConnectRequest.FLAG_ENCRYPTED));
    assertFalse(read.hasFlag(ConnectRequest.FLAG_STREAMING), "streaming is always cleared");
    // Version 13 with minimum 9 is taken as sent, not capped.
    assertFalse(read.isVersionCapped());
  }

  @Test
  void connectRequestVersionRules() throws IOException
  {
    ConnectRequest request = new ConnectRequest();
    // Version 8 with no minimum set is refused, and the message names 13 as the highest version.
    request.setVersion(8);
    IOException old = assertThrows(IOException.class, () -> copy(request, new ConnectRequest()));
    assertTrue(old.getMessage().contains("up to 13."));
    // A range of 14 to 15 lies wholly above 13 and is refused as well.
    request.setVersion(15);
    request.setMinVersion(14);
    assertThrows(IOException.class, () -> copy(request, new ConnectRequest()));
    // With minimum 12 the range reaches 13, so the read request is capped to 13 and reports it.
    request.setMinVersion(12);
    ConnectRequest capped = copy(request, new ConnectRequest());
    assertEquals(13, capped.getVersion());
    assertTrue(capped.isVersionCapped());
  }

  @Test
  void requestMessagesReadBack() throws IOException
  {
    TableTypesRequest tables = new TableTypesRequest();
    tables.setCatalog("c");
    tables.setSchemaPattern("s%");
    // A null pattern must come back as null, not as an empty string.
    tables.setTableNamePattern(null);
    tables.setTypes(new String[] { "TABLE", "VIEW" });
    TableTypesRequest readTables = copy(tables, new TableTypesRequest());
    assertEquals("s%", readTables.getSchemaPattern());
    assertNull(readTables.getTableNamePattern());
    assertArrayEquals(new String[] { "TABLE", "VIEW" }, readTables.getTypes());
    // An empty type list reads back as null, not as an empty array.
    tables.setTypes(new String[0]);
    assertNull(copy(tables, new TableTypesRequest()).getTypes());

    ColumnTypesRequest columns = new ColumnTypesRequest();
    columns.setColumnNamePattern("col%");
    // The int array must keep negative values and values above 255.
    columns.setColumnTypes(new int[] { 4, -5, 1000 });
    ColumnTypesRequest readColumns = copy(columns, new ColumnTypesRequest());
    assertEquals("col%", readColumns.getColumnNamePattern());
    assertArrayEquals(new int[] { 4, -5, 1000 }, readColumns.getColumnTypes());

    TableFilterRequest filter = new TableFilterRequest();
    filter.setCatalog("cat");
    filter.setTableNamePattern("T%");
    TableFilterRequest readFilter = copy(filter, new TableFilterRequest());
    assertEquals("cat", readFilter.getCatalog());
    assertEquals("T%", readFilter.getTableNamePattern());

    // These two copies check only that the type byte matches and that read consumes what write
    // wrote.
    copy(new TypeInfoRequest(), new TypeInfoRequest());
    copy(SimpleMessage.COMMIT, SimpleMessage.COMMIT);

    FetchSizeMessage fetch = new FetchSizeMessage();
    fetch.setFetchSize(500);
    assertEquals(500, copy(fetch, new FetchSizeMessage()).getFetchSize());
    // version is a public field, read directly.
    assertEquals(42, copy(new VersionMessage(42), new VersionMessage()).version);
    IsolationLevelMessage isolation = new IsolationLevelMessage();
    isolation.setIsolationLevel(8);
    assertEquals(8, copy(isolation, new IsolationLevelMessage()).getIsolationLevel());
    assertEquals(1, copy(TransactionModeMessage.MANUAL_COMMIT, new TransactionModeMessage()).getTxMode());
    StringMessage catalog = new StringMessage(1);
    catalog.setString("PUBLIC");
    assertEquals("PUBLIC", copy(catalog, new StringMessage(1)).getString());

    SessionTokenMessage token = new SessionTokenMessage();
    token.setSessionToken("abc");
    assertEquals("abc", copy(token, new SessionTokenMessage()).getSessionToken());
    // writeSessionToken needs no message object; its output is type byte 1 followed by the token
    // as a string.
    MessageInputStream in = roundTrip(out -> SessionTokenMessage.writeSessionToken("xyz", out));
    assertEquals(1, in.readUnsignedByte());
    assertEquals("xyz", in.readString());
  }

  @Test
  void layoutsWithoutTypeByteReadBack() throws IOException
  {
    // writeFields and readFields carry no type byte, so these round trips bypass copy and its
    // leftover check.
    VersionInfoWithResultCount version = new VersionInfoWithResultCount();
    version.setMajorVersion(4);
    version.setPlatformId(200);
    version.setPlatformName("linux");
    version.setResultCount(300);
    VersionInfoWithResultCount readVersion = new VersionInfoWithResultCount();
    readVersion.readFields(roundTrip(version::writeFields));
    assertEquals(4, readVersion.getMajorVersion());
    assertEquals(200, readVersion.getPlatformId());
    assertEquals("linux", readVersion.getPlatformName());
    assertEquals(300, readVersion.getResultCount());

    ServerCapabilities capabilities = new ServerCapabilities();
    capabilities.setSupportsBatch(true);
    capabilities.setQuoteMode(3);
    capabilities.setSearchEscape("\\");
    capabilities.setStringFunctions("UPPER");
    ServerCapabilities readCapabilities = new ServerCapabilities();
    readCapabilities.readFields(roundTrip(capabilities::writeFields));
    assertTrue(readCapabilities.isSupportsBatch());
    // Never set, so it must read back false.
    assertFalse(readCapabilities.isSupportsPaging());
    assertEquals(3, readCapabilities.getQuoteMode());
    assertEquals("\\", readCapabilities.getSearchEscape());
    assertEquals("UPPER", readCapabilities.getStringFunctions());
  }

  @Test
  void serviceWarningReadsBackAndFillsRow() throws IOException
  {
    // writeWarning starts with type byte 6, read off before the warning's fields.
    MessageInputStream in = roundTrip(out -> ServiceWarning.writeWarning(new SQLWarning("careful", "01000", 77), out));
    assertEquals(6, in.readUnsignedByte());
    ServiceWarning warning = new ServiceWarning(6);
    warning.read(in);
    Object[] row = new Object[6];
    warning.fillRow(row);
    // The row holds error code, SQL state, origin name, two zeros and the message; a warning made
    // from an SQLWarning comes back with origin name UNKNOWN.
    assertArrayEquals(new Object[] { 77, "01000", "UNKNOWN", 0, 0, "careful" }, row);

    ServiceWarning error = new ServiceWarning(5);
    error.setErrorCode(222206026);
    error.setOrigin(ServiceWarning.ORIGIN_ONPREMISE_SERVER);
    error.setRow(3);
    error.setSqlState("08S01");
    ServiceWarning readError = copy(error, new ServiceWarning(5));
    assertEquals(222206026, readError.getErrorCode());
    assertEquals(3, readError.getRow());
    assertEquals("ONPREMISE SERVER", ServiceWarning.originName(readError.getOrigin()));
    // An origin without a name, such as 9, maps to UNKNOWN.
    assertEquals("UNKNOWN", ServiceWarning.originName(9));
  }

  @Test
  void invalidAttributeRefuses()
  {
    // copy fails with this exact message, whichever of write or read raises it.
    IOException e = assertThrows(IOException.class, () -> copy(new InvalidAttributeMessage(99), new InvalidAttributeMessage(99)));
    assertEquals("Invalid attribute: 99", e.getMessage());
  }

  @Test
  void protocolSettingsReadTheIdsTheDriverUses() throws IOException
  {
    // The input is a list of attribute ids, each followed by its value; settings then looks values
    // up by id.
    ProtocolSettings settings = new ProtocolSettings(false, 13);
    settings.read(roundTrip(out -> {
      out.writeCompressedInt(2);
      out.writeString("HSQL");
      out.writeCompressedInt(17);
      out.writeString("PUBLIC");
      out.writeCompressedInt(27);
      out.writeCompressedInt(5);
      out.writeCompressedInt(29);
      out.writeCompressedInt(65536);
      out.writeCompressedInt(38);
      out.writeCompressedInt(1);
      out.writeCompressedInt(39);
      out.writeCompressedInt(2);
      out.writeCompressedInt(79);
      out.writeBoolean(true);
      // Id 40 takes a count, here 2, then that many ints, which getLimits returns in order.
      out.writeCompressedInt(40);
      out.writeCompressedInt(2);
      out.writeCompressedInt(1000);
      out.writeCompressedInt(50);
      out.writeCompressedInt(0);
    }));
    assertEquals("HSQL", settings.getString(2));
    assertEquals("PUBLIC", settings.getString(17));
    assertEquals(5, settings.getInt(27));
    assertEquals(65536, settings.getInt(29));
    assertEquals(1, settings.getInt(38));
    assertEquals(2, settings.getInt(39));
    assertTrue(settings.getBoolean(79));
    assertArrayEquals(new int[] { 1000, 50 }, settings.getLimits());

    // The same settings object meets an id it does not know and refuses it.
    IOException e = assertThrows(IOException.class, () -> settings.read(roundTrip(out -> out.writeCompressedInt(123))));
    assertTrue(e.getMessage().startsWith("Invalid attribute"));
  }

  @Test
  void logFieldsHidesSecrets()
  {
    List<String> lines = new ArrayList<>();
    // Every call becomes one "param=value" line, so the checks can look for exact lines.
    Logger2 logger = new Logger2()
    {
      public void start() {}
      public void logString(String param, String value) { lines.add(param + "=" + value); }
      public void logInt(String param, int value) { lines.add(param + "=" + value); }
      public void logLong(String param, long value) { lines.add(param + "=" + value); }
      public void logBoolean(String param, boolean value) { lines.add(param + "=" + value); }
      public void logStrings(String param, String[] values) { lines.add(param + "=" + String.join(",", values)); }
      public void log(String content) { lines.add(content); }
      public void logLine(String content) { lines.add(content); }
      public void stop() {}
    };
    ConnectRequest request = new ConnectRequest();
    request.setUserName("user");
    request.setPassword("secret");
    request.setDataStorePassword("store-secret");
    request.setAuthToken("token-secret");
    request.logFields(logger);
    SessionTokenMessage token = new SessionTokenMessage();
    token.setSessionToken("session-secret");
    token.logFields(logger);
    assertTrue(lines.contains("typeId=16"));
    assertTrue(lines.contains("userID=user"));
    // Passwords and tokens are logged as <specified>, never by value.
    assertTrue(lines.contains("password=<specified>"));
    assertTrue(lines.contains("dataStorePassword=<specified>"));
    assertTrue(lines.contains("sessionToken=<specified>"));
    // The whole list is searched, so a secret in any line, such as the auth token's, fails the
    // test.
    assertFalse(lines.toString().contains("secret"), lines.toString());
  }
}
