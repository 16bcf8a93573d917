/*
 * Starts a hosting server whose notification target does nothing, so two clients on the same raw
 * connector id stay waiting, one by token and one by user and password. It polls the driver's
 * waiting registry until both are counted, then checks how lookups by full and raw id count them.
 * Finally it shuts the server down and expects both pending connects to end cancelled.
 */
package com.ellefen.jdbc.ddhybrid;

import onprem.HostingServer;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class OnPremiseShutdownTest
{
  /**
   * Matches the String, String signature the server looks up. Doing nothing leaves the clients
   * waiting.
   */
  public static void ignore(String message, String rawConnectorId)
  {
  }

  @Test
  void waitersCountUnderTheFullAndTheRawIdAndShutdownCancelsThem() throws Exception
  {
    int port = HostingServer.freePort();
    ExecutorService executor = HostingServer.start(port, false, new String[0], new String[0], 10, 5, null,
        OnPremiseShutdownTest.class.getMethod("ignore", String.class, String.class));
    String raw = UUID.randomUUID().toString();
    FutureTask<?>[] waiters = new FutureTask<?>[2];
    String[] users = { ";AuthToken=t", ";user=alice;password=wonder" };
    for (int i = 0; i < 2; i++)
    {
      String url = "jdbc:datadirect:ddhybrid://127.0.0.1:" + port + ";EncryptionMethod=noEncryption;connectorID=" + raw + users[i];
      new Thread(waiters[i] = new FutureTask<Connection>(() -> DriverManager.getConnection(url))).start();
    }
    // Polls at most 100 × 50 ms, about 5 seconds, until both waiters are registered.
    for (int i = 0; i < 100 && DDHybridOpWaitingConnections.getWaitingCount(raw + "alice") < 2; i++)
      Thread.sleep(50);
    // The user part matches without regard to case: ALICE finds both waiters, while the bare raw
    // id and another user's suffix each find one.
    assertEquals(2, DDHybridOpWaitingConnections.getWaitingCount(raw + "ALICE"));
    assertEquals(1, DDHybridOpWaitingConnections.getWaitingCount(raw));
    assertEquals(1, DDHybridOpWaitingConnections.getWaitingCount(raw + "BOB"));
    // After shutdown, each FutureTask fails with an ExecutionException whose cause is a
    // CancellationException.
    DDHybridOpConnectionSocketFactory.shutdownServer();
    executor.shutdown();
    for (FutureTask<?> waiter : waiters)
      assertInstanceOf(CancellationException.class, assertThrows(ExecutionException.class, () -> waiter.get(5, TimeUnit.SECONDS)).getCause());
  }
}
