package com.ellefen.jdbc.ddhybrid;

import com.progress.interfaces.AuthUserLookup;
import com.progress.interfaces.DDHybridOPConnectionInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a collection used
 * to manage connections that are waiting on notifications and for on-premise
 * host sockets to be received.
 * 
 */
public class DDHybridOpWaitingConnections extends Thread
{

  /**
   * Interval in seconds between attempts to inform
   * on-premise hosts that a new request needs to be initiated.
   */
  private static int retryDelaySeconds = 10;
  public static int getRetryDelaySeconds()  { return retryDelaySeconds; }

  /**
   * Maximum number of attempts to inform
   * on-premise hosts that a new request needs to be initiated.
   */
  private static int maxRetries = 5;
  public static int getMaxRetries()  { return maxRetries; }

  /**
   * These statics are assigned by the constructor, so the most recently built instance sets the
   * values used for all waiters.
   */
  private static ExecutorService executorService;
  private static AuthUserLookup authUserLookup;

  /**
   * Collection that is used to keep track of waiting clients by
   * upper-cased connector id.
   */
  static ConcurrentHashMap<String, ConcurrentLinkedQueue<DDHybridOpWaitingConnection>> 
          waitingConnectionMap = new ConcurrentHashMap<String, 
                  ConcurrentLinkedQueue<DDHybridOpWaitingConnection>>();

  /**
   * Length of the raw device id at the start of a connector id; the
   * rest of the connector id is the user part.
   */
  static final int rawDviceIdLen = DDHybridOpWaitingConnection.LENGTH_RAWDEVICEID;

  /**
   * Cleared by shutdownServer and read by the loop in run.
   */
  boolean running = false;
  Thread cleanupThread;

  private static final Logger logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common"); // NOI18N

  /**
   * Sets the shared executor, retry settings and user lookup.
   */
  DDHybridOpWaitingConnections( ExecutorService executorService, 
          int retryDelaySeconds, 
          int maxRetries, 
          AuthUserLookup lookupRef)
  {
    super();
    this.executorService = executorService;
    this.retryDelaySeconds = retryDelaySeconds; 
    this.maxRetries = maxRetries;
    this.authUserLookup = lookupRef;
  }

  /**
   * The shutdownServer method provides notification that the target
   * backend is shutting down.
   */
  public void shutdownServer()
  {
    if (logger.isLoggable(Level.INFO))
    {
      logger.info("DDHybridOpWaitingConnections shutdownServer called");
    }

    // Stop queue processing
    running = false;
    // cleanupThread is set only inside run, so this must follow the start of that thread. The
    // interrupt ends the current two-second sleep so the loop sees running is false at once.
    cleanupThread.interrupt();

    // Cancel any waiting clients
    for ( ConcurrentLinkedQueue<DDHybridOpWaitingConnection> clientQueue : 
            waitingConnectionMap.values() )
    {
      // Waiters are signalled but stay in their queues; each one then throws CancellationException
      // from connectSocket.
      cancelWaiters(clientQueue);
    }
  }

  /**
   * Add the OPWaitingConnection to our list.
   * @param opc for the connection that is to be put on the waiting list
   */
  static void addWaitingClient( final DDHybridOpWaitingConnection opc)
  {
    // Keys are upper-cased here and in every lookup, so ids that differ only in case share one
    // queue.
    String ucObfuscatedId = opc.getConnectorId().toUpperCase();

    // lock the ConcurrentHashMap while adding the new client
    synchronized( waitingConnectionMap )
    {
      // Adding under the map lock keeps this check-then-put atomic with cleanupWaiters, which
      // removes empty queues under the same lock; without it a client could be added to a queue
      // that is being dropped.
      ConcurrentLinkedQueue connectionList;

      // Internal state check:  avoid adding the key more than once
      if ( null != 
              (connectionList = waitingConnectionMap.get(ucObfuscatedId) ))
      {
        connectionList.add(opc);
      }

      // create a list that accepts duplicates
      // and add the element to it
      else
      {
        connectionList = new ConcurrentLinkedQueue<DDHybridOpWaitingConnection>();
        connectionList.add( opc );
        waitingConnectionMap.put( ucObfuscatedId, connectionList );
      }
    }
  }

  /**
   * Retrieve and remove the OPWaitingConnection from our list.
   *
   * @param clientId is the raw device id followed by the external user id
   * that identifies the thread waiting for an on-premise connection.
   * @return the first element waiting in the list for this id, or
   * null, if no list element was available.
   */
  static DDHybridOpWaitingConnection removeWaitingClient( String clientId) 
  {  
    // clientId must be at least 36 characters: the raw device id, then the external user id, which
    // is mapped to the internal user id the waiter was keyed with.
    DDHybridOpWaitingConnection dbc = null;
    String userId;
    String ucObfuscatedId;

    // map the external user id after the raw device id to the internal one
    userId = authUserLookup.externalToInternalAuthUser(
            clientId.substring(rawDviceIdLen, clientId.length()) );

    // convert clientId id to the format expected by waiting connections.
    ucObfuscatedId = (clientId.substring(0, rawDviceIdLen) + userId).toUpperCase();

    // lock the ConcurrentHashMap while removing the client
    synchronized( waitingConnectionMap )
    {
      ConcurrentLinkedQueue<DDHybridOpWaitingConnection> clientList;

      // take the first waiting client and drop the key when none are left
      if ( null != 
              (clientList = waitingConnectionMap.get(ucObfuscatedId) ))
      {
        // poll takes the oldest waiter, so sockets go to waiters in arrival order. A queue left
        // empty loses its key under the lock, and addWaitingClient then creates a new queue.
        dbc = clientList.poll();
        if ( clientList.isEmpty() )
        {
          waitingConnectionMap.remove(ucObfuscatedId);
        }
      }
    }
    // null when no waiter is queued under this id.
    return dbc;
  }

  /**
   * This method provides access to the collection of waiting connections
   * by the server in order to determine the list of waiting connections
   * for each on-premise host to which the server is sending requests for
   * connection establishment.
   * 
   * @param connectorId is the id for a specific on-premise host instance
   * @return the count of waiting clients for the specified connectorId
   */
  static int getWaitingCount( String connectorId)
  {
    String ucObfuscatedId = connectorId.toUpperCase();
    int count = 0;

    // Provide tracing information
    if ( logger.isLoggable(Level.FINE) )
    {
      logger.fine("Getting count of waiting clients for host id " + ucObfuscatedId);
    }

    // Get the set of waiting clients for the id
    ConcurrentLinkedQueue connectionList = waitingConnectionMap.get(ucObfuscatedId);
    // This read takes no lock, so the count is only a snapshot.
    if ( null != connectionList )
    {
      // Set the count based on the number of waiting clients
      count = connectionList.size();

      // Provide tracing information
      if ( logger.isLoggable(Level.FINE) )
      {
        logger.fine("Found " + count + " waiting clients for host id " + ucObfuscatedId);
      }
    }

    // add waiting clients that specify only the raw device id
    // as well as with specifying waiting clients that specify the
    // user id.
    if ( ucObfuscatedId.length() > rawDviceIdLen )
    {
      // Provide tracing information
      if ( logger.isLoggable(Level.FINE) )
      {
        logger.fine("Adding count of waiting clients without user ids specified for host id " + ucObfuscatedId);
      }

      // Waiters keyed by the raw device id alone are added in, whether or not a queue for the
      // full id exists; an id of exactly 36 characters is counted once.
      String rawDviceIdStr = ucObfuscatedId.substring( 0, rawDviceIdLen );
      int tempCount;
      ConcurrentLinkedQueue tempList = waitingConnectionMap.get(rawDviceIdStr);
      if ( null != tempList )
      {
        tempCount = tempList.size();
        // Provide tracing information
        if ( logger.isLoggable(Level.FINE) )
        {
          logger.fine("Found " + tempCount + " waiting clients for raw host id " + rawDviceIdStr);
        }
        count += tempCount;
      }
    }
    // Provide tracing information
    if ( logger.isLoggable(Level.FINE) )
    {
      logger.fine("Found " + count + " total waiting clients for host id " + ucObfuscatedId);
    }

    return count;
  }

  @Override
  public void run()
  {
    // Stored so shutdownServer can interrupt this thread.
    this.cleanupThread = Thread.currentThread();
    running = true;
    while ( running )
    {
      try
      {
        // Wake every two seconds to look for bad connections;
        Thread.sleep(2000);
        // running is checked again after the sleep so no cleanup pass starts once shutdown has
        // begun.
        if ( running )
        {
          // notify of any clients that have been waiting too long
          // and if the time is right, send the connection request
          // again to the on-premise host.
          cleanupWaiters();
        }
      }
      catch (InterruptedException ie)
      {
        // Log the interrupt
        if (logger.isLoggable(Level.INFO))
        {
          // An interrupt is logged and the loop goes on; it ends only when running is false.
          logger.info("Cleanup thread caught an InterruptException");
        }
        if ( logger.isLoggable(Level.WARNING) )
        {
          logger.warning(ie.toString());
        }
      }
      catch (Exception e)
      {
        // Unexpected failure
        if (logger.isLoggable(Level.INFO))
        {
          // Any other exception is logged so one failed pass does not stop the cleanup thread.
          logger.info("Cleanup thread caught an Exception");
        }
        if (logger.isLoggable(Level.INFO))
        { 
          logger.info(e.toString());
        }
      }
    }

    // Log that the cleanup thread has ended
    if (logger.isLoggable(Level.INFO))
    {
      logger.info("DDHybridOpWaitingConnections cleanup thread has ended");
    }
  }

  /**
   * Process the clients waiting for on-premise hosts, based on each
   * client's wait time. The rules applied are as follows:
   * 1. If the client has been retried maxRetries times - invalidate 
   *    the request with a timeout notification.
   * 2. Otherwise, determine if it is time to send the notification 
   *    again depending on the request wait time.
   */
  void cleanupWaiters() 
  {
    for ( Iterator<ConcurrentLinkedQueue<DDHybridOpWaitingConnection>> clientLists = 
                waitingConnectionMap.values().iterator(); clientLists.hasNext(); )
    {
      ConcurrentLinkedQueue<DDHybridOpWaitingConnection> waiters = clientLists.next();
      // the queues and the map are thread safe; launch a CleanupWaitingConnections
      // task to process the queue and send host notifications on its behalf.
      if ( !waiters.isEmpty() )
      {
        // Each non-empty queue is processed on the executor, so a slow host notification does not
        // hold up the other queues.
        executorService.execute(new CleanupWaitingConnections(waiters));
      }
      // empty queues are removed while holding the map lock, so no
      // client can be added to them in the meantime.
      else
      {
        // The emptiness check is repeated under the map lock because addWaitingClient may have
        // added to the queue since the first check.
        synchronized (waitingConnectionMap)
        {
          // no thread can add an element to an empty list once a thread is
          // in the synchronized block.
          if( waiters.isEmpty() )
          {
            // Removing through the iterator drops this queue's map entry.
            clientLists.remove();
          }
        }
      }
    }
    
  }

  /**
   * This class takes a specific concurrent linked queue and processes its 
   * elements while managing the current retry count of each element
   * in order to perform the following operations:
   * 1. Remove it from the collection due to an excessive number of host 
   *    notifications.
   * 2. Send the same notification to the on-premise host - reminding the 
   *    host to initiate a connection.
   */
  static class CleanupWaitingConnections extends Thread
  {
    private final ConcurrentLinkedQueue<DDHybridOpWaitingConnection> opcList;

    /**
     * Worker thread object used to process a specific queue of waiting connections.
     * 
     * @param opcList is the queue of waiting connections to process
     */
    CleanupWaitingConnections( ConcurrentLinkedQueue<DDHybridOpWaitingConnection> opcList )
    {
      this.opcList = opcList;
    }

    /**
     * This is the method executed to process the specific list of an on-premise host's waiting connections
     */
    @Override
    public  void run()
    {
      DDHybridOpWaitingConnection dbc;
      // All waiters in one queue share a connector id, so one notification per pass serves the
      // whole queue.
      boolean resent = false;

      // loop through each queued waiting connection and
      // act as a function of previous attempts
      for ( Iterator<DDHybridOpWaitingConnection> clientIter = opcList.iterator(); 
              clientIter.hasNext(); )
      {
        // acquire the connection from the element and
        // retrieve the driver's logger
        dbc = clientIter.next();
        DDHybridOPConnectionInfo opConnectionInfo = dbc.opConnectionInfo;
        Logger logger = opConnectionInfo.getLogger();

        // Calculate the number of seconds to see if the request has
        // expired for the on-premise host
        int waitTime = 
                (int) ((new Date().getTime() - dbc.getTimeStamp().getTime())/1000);
        // retryDelaySeconds must be positive or this divides by zero. Example: with a 10-second
        // delay, a waiter at 35 seconds has 3 elapsed intervals; with retryCount 1 it is
        // incremented and may trigger a notification.
        int elapsedRetryIntervals = waitTime / retryDelaySeconds;

        // Get the number of retries as a measure of the correct behavior:
        // If the count reaches the max retries then signal a timeout by
        // removing the waiting connection from the list and interrupting
        // the operation so an exception can be thrown
        if ( dbc.getRetryCount() >= maxRetries )
        {
          // remove the connection from the iterator
          clientIter.remove();

          // Log the cleanup of the connection
          if (logger.isLoggable(Level.INFO))
          {
            // With maxRetries 5 and a 10-second delay, one increment per pass brings a waiter to 5
            // retries at about 50 seconds, and it is timed out on the next pass.
            logger.logp(Level.INFO, logger.getName(), 
              opConnectionInfo.getSessionToken(), 
              "Doing cleanup of waiting connection that has been waiting too long for OP host " +
              "[connectorId=" + dbc.getConnectorId() + 
              "][seconds=" +  Long.toString(waitTime) + 
              "][retryCount=" +  Integer.toString(dbc.getRetryCount()) + 
              "][obj-id=" + dbc.getObjectIdentifier() + "]");
          }

          // Notify that a timeout is ready
          dbc.signalTimeout();
        }

        // Retry when more retry intervals have elapsed than retries were made
        else if ( dbc.getRetryCount() < 
                elapsedRetryIntervals )
        {
          // only send the notification to the on-premise host 
          // one time as the signal of one notification should
          // be enough to cause the waiting clients to launch
          // the correct number of connection requests.
          // Increment the retry count for all connections
          dbc.incrementRetryCount();

          // Only send notification once
          if ( !resent )
          {
            // Log the resend
            if (logger.isLoggable(Level.INFO))
            {
              logger.logp(Level.INFO, logger.getName(), 
                      opConnectionInfo.getSessionToken(), 
                        "Incremented retry count and sending host notification " +
                        "[connectorId=" + dbc.getConnectorId() + 
                        "][waiting objects=" + Integer.toString(opcList.size()) +
                        "[seconds=" +  Long.toString(waitTime) + 
                        "][retryCount=" +  Integer.toString(dbc.getRetryCount()) + 
                        "][obj-id=" + dbc.getObjectIdentifier() + "]");
            }
            // Every due waiter still has its retry count incremented; only the first one in the
            // pass triggers the post.
            dbc.sendHostNotification(true);
            resent = true;
          }

          // Log the incremented retry count
          else if (logger.isLoggable(Level.FINEST))
          {
            logger.logp(Level.FINEST, logger.getName(), 
                    opConnectionInfo.getSessionToken(), 
                    "Incremented retry count " +
                    "[connectorId=" + dbc.getConnectorId() + 
                    "][waiting objects=" + Integer.toString(opcList.size()) +
                    "[seconds=" +  Long.toString(waitTime) + 
                    "][retryCount=" +  Integer.toString(dbc.getRetryCount()) + 
                    "][obj-id=" + dbc.getObjectIdentifier() + "]");
          }
        }
      }
    }
  }

  /**
   * cancelWaiters is used to provide a response to all client requests when the connection
   * manager is being shutdown.
   * @param clientQueue the waiting connections to cancel
   */
  void cancelWaiters(ConcurrentLinkedQueue<DDHybridOpWaitingConnection> clientQueue)
  {
    for ( DDHybridOpWaitingConnection dbc : clientQueue)
    {
      // Signal that the connection was canceled
      // to all the waiters
      dbc.signalCancel();
    }
  }
}
