package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageInput;
import com.ellefen.cloud.message.MessageInputStream;
import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.cloud.message.MessageOutputStream;
import com.ellefen.cloud.message.SessionTokenMessage;
import com.ellefen.jdbc.ddhybrid.util.DefaultCodec;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * One HTTP POST of a message stream to the CloudSql service, and its answer as a MessageInput.
 */
class DDHybridHttpRequest
{
  private final DDHybridImplConnection connection;
  Logger logger;
  /** Posts through the connection's client for cancels. */
  boolean forCancel;
  private final ByteArrayOutputStream body;
  private final MessageOutputStream writer = new MessageOutputStream(new DefaultCodec());
  private final MessageInputStream reader = new MessageInputStream(new DefaultCodec());

  DDHybridHttpRequest(DDHybridImplConnection connection, int initialSize, int bufferSize)
  {
    this.connection = connection;
    this.body = new ByteArrayOutputStream(Math.max(initialSize, bufferSize));
  }

  /** The writer of a new request body. */
  MessageOutput getMessageWriter()
  {
    body.reset();
    writer.setOutputStream(body);
    return writer;
  }

  /**
   * Posts the body written since getMessageWriter, or, with sessionTokenOnly, a body of the
   * session token alone. A timeout is retried up to wsRetryCount times.
   */
  MessageInput send(String path, boolean sessionTokenOnly) throws IOException, SQLException
  {
    return send(path, sessionTokenOnly, connection.wsRetryCount);
  }

  /**
   * As send(path, sessionTokenOnly) with retries retries; with throwErrors false a failed
   * request answers null instead of an exception.
   */
  MessageInput send(String path, boolean sessionTokenOnly, boolean throwErrors, int retries) throws SQLException
  {
    try
    {
      return send(path, sessionTokenOnly, retries);
    }
    catch (IOException e)
    {
      if (throwErrors)
        throw connection.toSQLException(e, true);
      return null;
    }
  }

  private MessageInput send(String path, boolean sessionTokenOnly, int retries) throws IOException, SQLException
  {
    if (sessionTokenOnly)
    {
      MessageOutput output = getMessageWriter();
      SessionTokenMessage.writeSessionToken(connection.sessionToken, output);
      output.writeRawByte(DDHybridRequest.TOKEN_END);
    }
    HttpPost post = new HttpPost(path);
    post.setEntity(new ByteArrayEntity(body.toByteArray()));
    for (int attempt = 0;; attempt++)
    {
      try
      {
        HttpResponse response = (forCancel ? connection.getHttpClientForCancel() : connection.getHttpClient()).execute(connection.target, post);
        byte[] answer = EntityUtils.toByteArray(response.getEntity());
        int status = response.getStatusLine().getStatusCode();
        if (status != 200)
          throw new IOException("HTTP " + status + " " + response.getStatusLine().getReasonPhrase() + " from " + path);
        reader.setInputStream(new ByteArrayInputStream(answer));
        return reader;
      }
      catch (SocketTimeoutException e)
      {
        if (connection.debugTimeout > 0)
        {
          connection.logRequestBytes(body.toByteArray(), body.size());
          connection.logTimeoutWithPairs("request timed out", new String[][] { { "path", path }, { "attempt", Integer.toString(attempt) } });
        }
        if (attempt >= retries)
          throw e;
      }
    }
  }
}
