package com.progress.interfaces;

import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * What the on-premises hand-over needs to know of the driver connection that waits for a socket.
 */
public interface DDHybridOPConnectionInfo
{
  Logger getLogger();

  String getSessionToken();

  String getConnectorId();

  String getConnectorVersion();

  boolean hasConnectorId();

  /** The connection's exception builder. */
  Object getExceptionManager();

  void setOnpremiseException(SQLException exception);

  SQLException getOnPremiseException();
}
