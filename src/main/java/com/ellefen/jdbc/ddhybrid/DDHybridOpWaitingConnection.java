package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybrid.base.BaseExceptions;
import com.ellefen.jdbc.ddhybrid.base.BaseLocalMessages;
import com.ellefen.jdbc.ddhybrid.base.BaseMessages;
import com.progress.interfaces.DDHybridOPConnectionInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an internal class used to track waiting connections for on-premise
 * hosts.
 * 
 */
public class DDHybridOpWaitingConnection
{
  /** Maximum number of Milliseconds to wait for an interrupt */
  private static final int MAX_THREAD_SLEEP_MS = 120000;
  
  /** Text string shown before a Java throwable stack trace */
  private static final String COMMA_CAUSE = ", cause: ";

  /** Sleep interval in milliseconds while waiting for an interrupt */
  static final int SLEEP_INTERVAL_MS = 5000;
  
  /** Length of the raw connector id (without the user part). */
  static final int LENGTH_RAWDEVICEID = 36;
  
  /** Maximum number of increments (each of SLEEP_INTERVAL_MS in length) before declaring a timeout */
  static final int MAX_SLEEP_COUNT = 24;
  
  /**
   * Read by the cleanup task to reach the logger and session token of each waiter.
   */
  DDHybridOPConnectionInfo opConnectionInfo;
  public DDHybridOPConnectionInfo getOPConnectionInfo()  { return opConnectionInfo; }

  // ********************* instance members for networking ***************************************
  private final String connectorId;
  public String getConnectorId()  { return connectorId; }
  private final long connectorVersion;
  public long getConnectorVersion()  { return connectorVersion; }
  private java.net.Socket socket;
  private SQLException onPremiseException;
  /**
   * Holds the thread that built this object; wakeThread interrupts it, so the object must be built
   * on the thread that later calls connectSocket.
   */
  private final Thread thread;

  // ********************* instance members for state machine ***************************************
  private boolean waiting = true;

  /**
   * List of the interrupt results that end the wait. This may be the
   * success of the connection (connected), or any of several events
   * that can occur during the wait.
   */
  enum INTERRUPT_REASON
  {
    INTERRUPT_CONNECTED, 
    INTERRUPT_CANCELED, 
    INTERRUPT_CONNECT_TIMEOUT, 
    INTERRUPT_ERROR, 
    /**
     * INTERRUPT_NONE means no signal has arrived yet; connectSocket keeps sleeping only while this
     * value is set.
     */
    INTERRUPT_NONE
  }

  /**
   * Current interrupt status, which is set to one of the values above
   * to tell the waiting thread what action to perform.
   */
  private volatile INTERRUPT_REASON interruptReason = INTERRUPT_REASON.INTERRUPT_NONE;

  // ********************* instance members for localization tasks ***************************************
  private final BaseMessages messages;
  public BaseMessages messages()  { return messages; }

  /**
   * The local messages interface, used to look up message texts.
   */
  private final BaseLocalMessages localMessages;

  // ********************* instance members for state tracking ***************************************
  /** Unique object identifier */
  private static final AtomicLong objectCounter = new AtomicLong();

  /** Local instance variable for exposing the object identifier */
  private final long objectIdentifier;
  public long getObjectIdentifier()  { return objectIdentifier; }
  
  /**
   * Instance variable used to store the count of previous attempts
   * to inform on-premise hosts that a new request needs to be initiated.
   */
  private int retryCount = 0;
  public int getRetryCount()  { return retryCount; }
  /**
   * Called by the cleanup task, at most once per pass and only while fewer retries than elapsed
   * retry intervals have been counted.
   */
  public void incrementRetryCount()  { retryCount++; }

  /**
   * Instance variable used to store the time that the object was
   * created, so that if no connection has been achieved after
   * a maximum number of seconds, the connection is canceled.
   */
  private final Date timeStamp;
  /**
   * Set once at construction; the cleanup task measures the wait in whole seconds from this
   * instant.
   */
  public Date getTimeStamp()  { return timeStamp; }

  // ********************* instance members for debugging ***************************************
  private final Logger logger;


  
  
  

  /**
   * On-Premise Connection constructor.  This method primes the object instance
   * with state information necessary to allow an initial attempt to make
   * a notification to the on-premise host, and then waiting for a retry loop
   * to elapse in order to retry the notification if a response was not received.
   * 
   * @param opConnectionInfo information about the requested on-premise connection
   */
  DDHybridOpWaitingConnection(DDHybridOPConnectionInfo opConnectionInfo)
  {
    this.opConnectionInfo = opConnectionInfo;
    logger = opConnectionInfo.getLogger();
    thread = Thread.currentThread();
    timeStamp = new Date();
    // getAndIncrement gives each instance a distinct id, starting at 0, used to match log lines.
    objectIdentifier = objectCounter.getAndIncrement();

    // initialize instance data from calling parameters
    connectorId = opConnectionInfo.getConnectorId();
    // Yields -1 for a version that is not four dotted numbers; the object is still built and only
    // a warning is logged.
    connectorVersion = toLongVersion(opConnectionInfo.getConnectorVersion());
    // The exception manager must be a BaseExceptions, otherwise this cast throws
    // ClassCastException.
    messages = ((BaseExceptions) opConnectionInfo.getExceptionManager()).getMessages();
    localMessages = messages.getLocalMessages();

    // log an invalid connector version
    if ( -1L == connectorVersion && logger.isLoggable(Level.WARNING))
    {
      logger.logp(Level.WARNING, logger.getName(), opConnectionInfo.getSessionToken(),
          "INVALID CONNECTOR VERSION:[version=" + opConnectionInfo.getConnectorVersion() + "][connectorId=" + connectorId + "][obj-id=" + getObjectIdentifier() + "]");
    }
  }



  /**
   * Returns a connected socket to the on-premise host. It sends a
   * notification message to the on-premise host and waits until the
   * connection is signaled, or the request is canceled, fails or times out.
   * 
   * @return a valid connected socket
   * @throws IOException if the connection failed or timed out
   */
  Socket connectSocket() throws IOException
  {
    // Output debugging information
    if (logger.isLoggable(Level.INFO))
    {
      logger.logp(Level.INFO, logger
          .getName(), opConnectionInfo.getSessionToken(), "OPCONNECTION:[connectorId=" + connectorId + "][obj-id=" + getObjectIdentifier() + "]");
    }

    // Notify host of the new waiting connector
    sendHostNotification(false);

    /* Wait for the interrupt to arrive, waking up every SLEEP_INTERVAL_MS
     * to check whether an interrupt reason has been set.
     */
    int sleepCount = 0;
    // The notification is sent before the wait starts, and any failure in it is only logged, so
    // the wait below then runs until a signal arrives or time runs out.
    try
    {
      // using a loop and allowing the waiting thread to wake regularly,
      // allows this method to detect and handle the situation where
      // an interrupt is somehow missed.
      while (sleepCount < MAX_SLEEP_COUNT && INTERRUPT_REASON.INTERRUPT_NONE == interruptReason )
      {
        // 24 sleeps of 5000 ms give at most 120000 ms, the value of MAX_THREAD_SLEEP_MS. Polling
        // interruptReason means a signal whose interrupt was lost is still seen within one
        // interval.
        Thread.sleep(SLEEP_INTERVAL_MS);
        sleepCount++;
      }
    }
    catch (InterruptedException i)
    {
      // The thread was interrupted by a signal; return the socket
      // or throw the exception for the interrupt reason.
      return handleInterruptReason();
    }

    /* Indicate that the state is no longer the waiting state, so that
     * later signals no longer interrupt this thread.
     */
    synchronized (this)
    {
      waiting = false;

      // check the interrupt status and if it is set, log it,
      // because we did not receive the interrupt above.
      if (Thread.interrupted() && logger.isLoggable(Level.INFO))
      {
        // Thread.interrupted() also clears the flag, so an interrupt that arrived after the loop is
        // not left pending on the caller's thread.
        logger.logp(Level.INFO, logger.getName(), opConnectionInfo.getSessionToken(), 
          "INTERRUPT MISSED: [connectorId=" + connectorId + "][obj-id=" + getObjectIdentifier() + "][interruptReason=" + interruptReason.toString() + "]");
      }

      if (INTERRUPT_REASON.INTERRUPT_NONE == interruptReason )
      {
        // No signal arrived while waiting:
        // set the retryCount past max, and interruptReason to timeout.
        retryCount = DDHybridOpWaitingConnections.getMaxRetries() + 1;
        // Setting retryCount past getMaxRetries() makes the next cleanup pass treat this waiter as
        // expired and remove it from its queue. That pass calls signalTimeout, which no longer
        // interrupts because waiting is now false.
        interruptReason = INTERRUPT_REASON.INTERRUPT_CONNECT_TIMEOUT;
      }
    }

    // handle the interrupt, whether it came from the interrupt mechanism or from this final routine.
    return handleInterruptReason();
  }

  /**
   * A parameterless helper routine that takes the current state of
   * interruptReason value to return the correct information 
   * 
   * @return a valid connected socket
   * @throws IOException if the connection failed or timed out
   */
  private Socket handleInterruptReason() throws IOException
  {
    // Determine correct action based on interrupt reason
    switch (interruptReason)
    {
      // Only reached after signalConnected, which rejects a null socket, so this.socket is set
      // here.
      case INTERRUPT_CONNECTED:
      {
        if (logger.isLoggable(Level.INFO))
        {
          logger.logp(Level.INFO, logger.getName(), opConnectionInfo.getSessionToken(), "OPCONNECTION: Connected to On-Premise Host [connectorId=" + connectorId + "][address=" +
            this.socket.getRemoteSocketAddress().toString() + "][obj-id=" + getObjectIdentifier() + "]");
        }
        return this.socket;
      }

      // Cancellation leaves no stored exception and is thrown as the unchecked
      // CancellationException, not as an IOException.
      case INTERRUPT_CANCELED:
      {
        // On-Premise connection request canceled
        opConnectionInfo.setOnpremiseException(null);
        throw new java.util.concurrent.CancellationException();
      }

      // The SQLException built in signalError is handed to the connection info before the plain
      // SocketException is thrown.
      case INTERRUPT_ERROR:
      {
        // On-Premise connection error 
        opConnectionInfo.setOnpremiseException(onPremiseException);
        throw new java.net.SocketException();
      }
      
      // Covers INTERRUPT_CONNECT_TIMEOUT and also INTERRUPT_NONE; a new timeout exception is built
      // and logged on each call.
      default:
        opConnectionInfo.setOnpremiseException(getOpTimeoutException());
        throw new java.net.SocketTimeoutException();
    }
  }

  /**
   * A helper function used to ensure that, if the thread is waiting, it is
   * interrupted.  The specific reason for the interrupt is set before
   * the thread is interrupted.
   * @param interruptReason to be used when the process is awakened
   */
  private synchronized void wakeThread(INTERRUPT_REASON interruptReason)
  {
    // Save reason for error, then interrupt the thread
    this.interruptReason = interruptReason;

    // Interrupt only if the thread is waiting
    if ( waiting )
    {
      // The reason is stored before the interrupt so the woken thread reads it in
      // handleInterruptReason. Once connectSocket has left its loop no interrupt is sent, and a
      // later signal only overwrites the reason.
      thread.interrupt();
    }
  }

  /**
   * This is a state-machine operation that pairs a socket with a
   * waiting connection, so the wait can be terminated.
   * @param socket is the connected socket object for on-premise
   * communications.
   * @param onpremise not used
   */
  public void signalConnected(Socket socket, boolean onpremise)
  {
    // A null socket is rejected without changing any state, so the waiter keeps waiting.
    if (null != socket)
    {
      this.socket = socket;
      wakeThread(INTERRUPT_REASON.INTERRUPT_CONNECTED);
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * This state-machine operation is a facade for wakeThread to use
   * as the reason in order to cancel a connection request.
   */
  public void signalCancel()
  {
    wakeThread(INTERRUPT_REASON.INTERRUPT_CANCELED);
  }

  /**
   * This state-machine operation is invoked when the connection request
   * is ended with an error by the on-premise host.  The on-premise host
   * returns the originId, along with the response code,
   * message id, and message parameters.
   * @param originId of the error
   * @param responseCode error return value
   * @param messageId associated with the error 
   * @param messageParams used to more accurately represent the error
   */
  public void signalError( int originId, int responseCode, 
                           int messageId, String[] messageParams )
  {
    // The exception is built and logged here, on the signalling thread; the waiter passes it on
    // when it wakes.
    onPremiseException = 
        getAndLogOpException(originId, responseCode, messageId, messageParams);
    wakeThread(INTERRUPT_REASON.INTERRUPT_ERROR);
  }
  
  /**
   * This state-machine operation is invoked when the connection request
   * has been retried and received no available response within the timeout
   * period from the time that the connection request was initially made.
   */
  public void signalTimeout()
  {
    onPremiseException= getOpTimeoutException();
    wakeThread(INTERRUPT_REASON.INTERRUPT_CONNECT_TIMEOUT);
  }

  /**
   * This is a public helper method to be used by both the required first
   * attempt to notify the on-premise host and the need to re-notify the
   * host when the retry delay has expired.
   * 
   * @param isRetry is true on retry
   */
  public void sendHostNotification(boolean isRetry)
  {
    // Without a connector id nothing is registered or sent; connectSocket then waits the full
    // period and times out.
    if ( null != connectorId )
    {
      String failure = null;
      // Literal backslash-n sequences in the configured address become real line breaks in the
      // message body.
      String opaMessage = "OPAS" + '\n' + "IP" + '\n'
              + DDHybridOpConnectionSocketFactory.opaAddress.replace("\\n", "\n"); // NOI18N

      // Output debugging information
      if (logger.isLoggable(Level.INFO))
      {
        // Line breaks are logged as colons so the address stays on one log line.
        logger.logp(Level.INFO, logger.getName(), opConnectionInfo.getSessionToken(), "SENDING OP NOTIFICATION:[connectorId=" + opConnectionInfo.getConnectorId() + "][opaAddress="
            + DDHybridOpConnectionSocketFactory.opaAddress.replace("\n", ":") + "][isRetry=" + Boolean.toString(isRetry) + "][obj-id=" + getObjectIdentifier() + "]");
      }

      /* Use only the raw device id part of the connector id. */
      String rawConnectorId = connectorId.substring(0, LENGTH_RAWDEVICEID);
      // The substring above needs a connector id of at least 36 characters; a shorter one throws
      // StringIndexOutOfBoundsException before this try block, so it is not caught here.
      try
      {
        // The waiter is registered before the first post so that a host that answers at once finds
        // it. Retries skip this because the waiter is already queued.
        if (!isRetry)
        {
          /* Add client to waiting thread collection. */
          DDHybridOpWaitingConnections.addWaitingClient(this);
        }

        /* Send notification for the first time or resend notification. */
        DDHybridOpConnectionSocketFactory.postMessage(opaMessage, rawConnectorId);
      }
      catch (IllegalArgumentException illegalArgumentException)
      {
        failure = "IllegalArgumentException" + illegalArgumentException.getMessage() + COMMA_CAUSE + getExceptionInfo(illegalArgumentException);
      }
      catch (IllegalAccessException illegalAccessException)
      {
        failure = "IllegalAccessException" + illegalAccessException.getMessage() + COMMA_CAUSE + getExceptionInfo(illegalAccessException);
      }
      catch (InvocationTargetException invocationTargetException)
      {
        // The wrapped exception may be an SQLException.
        if (invocationTargetException.getCause() instanceof SQLException)
        {
          // For InvocationTargetException, getCause and getTargetException return the same wrapped
          // exception.
          failure = "SQLException" + invocationTargetException.getMessage() + COMMA_CAUSE + getExceptionInfo(invocationTargetException.getTargetException());
        }
        else
        {
          failure = "InvocationTargetException " + invocationTargetException.getMessage() + COMMA_CAUSE + getExceptionInfo(invocationTargetException.getTargetException());
        }
      }
      catch (Exception exception)
      {
        failure = "Unexpected exception: " + exception.getMessage() + COMMA_CAUSE + getExceptionInfo(exception);
      }
      finally
      {
        // Failures are only logged, never thrown; the caller learns of them through the timeout.
        if (null != failure && logger.isLoggable(Level.WARNING))
        {
          logger.logp(Level.WARNING, logger.getName(), opConnectionInfo.getSessionToken(), "EXCEPTION SENDING OP NOTIFICATION:[connectorId=" + connectorId + "]" + "[connectorVersion="
              + opConnectionInfo.getConnectorVersion() + "[obj-id=" + getObjectIdentifier() + "]\n" + failure);
        }
      }
    }
  } // end of sendHostNotification


  
  /**
   * Returns a SQLException indicating that the on-premise
   * host is either not online or unavailable.
   *
   * @return a SQLException object
   */
  public SQLException getOpTimeoutException()
  {
    // The common exception creation method handles logging
    // the exception
    return getAndLogOpException(18010, 
            404, 18013, 
            new String[] {
                    connectorId,
                    localMessages.getMessage(18026, null)
            }
      );
  }

  /**
   * Returns a SQLException that indicates any type of error related to
   * an on-premise connection request.  This method is called by the error
   * callback that reads error objects returned by the on-premise host
   * as well as by getOpTimeoutException() above that generates this
   * exception when the on-premise host is either unavailable or not
   * running.
   *
   * @param originId associated with the error
   * @param responseCode error return value
   * @param messageId associated with the error
   * @param messageParams parameters specific to the error
   * @return a SQLException object
   */
  public SQLException getAndLogOpException(int originId, int responseCode, 
            int messageId, String[] messageParams)
  {
    String origin = null;

    // messageParams fill the placeholders of the message text looked up by messageId.
    String str = MessageFormat.format(localMessages.getMessage(messageId, null), 
            (Object[]) messageParams);
    
    // Add origin information if provided and known
    if ( null != (origin = localMessages.getMessage(originId, null) ) )
    {
      // origin stays null when originId has no message text, and that null is passed on to
      // createException.
      str += " Origin=" + origin + ".";
    }
    
    // log the response code and message
    if ( logger.isLoggable(Level.INFO) )
    {
      logger.logp(Level.INFO, logger.getName(), opConnectionInfo.getSessionToken(), 
              "[obj-id]=" + getObjectIdentifier() + "] REQUEST RETURNED: " + 
              responseCode + " " + str );
    }

    /* Convert error message to SQLException. */
    return ((BaseExceptions) opConnectionInfo.getExceptionManager()).createException(18002, 
            new String[] { Integer.toString(responseCode), str }, "08S01", origin);
  }
  
  
  
  /**
   * Converts the 4-place string version
   * into a long value such that version comparisons can be made
   * mathematically.
   * 
   * @param version string representing major, minor, patch, and build versions
   * @return long representing the comparable version; -1 on error
   */
  public static long toLongVersion(String version)
  {
    // A null version throws NullPointerException here.
    String[] params = version.split("\\.");
    long mult = 1L;
    long value = 0L;
    
    // verify valid number of places
    if ( 4 != params.length )
    {
      // Exactly four dotted parts are required; "1.2.3" and "1.2.3.4.5" both give -1.
      return -1L;
    }
    
    // value parameters from build to major version
    for ( int i = 0; i <= 3; i++ )
    {
      try
      {
        value += (Long.parseLong(params[3-i]) * mult);
        mult *= i == 0 ? 10000 : 1000;
      }
      catch (NumberFormatException nfe )
      {
        // A single non-numeric part makes the whole version -1.
        return -1L;
      }
    }
    return value;
  }
  
  /**
   * This is a support method used for logging purposes in order to provide
   * more detailed error and debug information.
   * 
   * @param t is the Throwable from which a diagnostic string is desired
   * @return a string containing the exception type and trace
   */
  public static String getExceptionInfo(Throwable t)
  {
    StringBuilder builder = new StringBuilder();
    StackTraceElement stea[] = null;

    // Provide exception information
    builder.append(t.toString()).append("\n");

    // append each trace to the string
    stea = t.getStackTrace();
    // Each frame goes on its own line after the throwable's toString; a null throwable throws
    // NullPointerException.
    for ( int i=0; i<stea.length; i++ )
    {
      StackTraceElement stackTraceElement = stea[i];
      builder.append(stackTraceElement.toString() + "\n");
    }
    return builder.toString();
  }

}
