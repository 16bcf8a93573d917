package com.ellefen.portal.api;

import java.sql.Connection;

/** The one connection the tool keeps open between requests. */
public interface CachedConnectionAPI
{
  void closeCachedConnection();

  /** The kept connection when it was opened for url; otherwise closes it and answers null. */
  Connection getOrResetCachedConnection(String url);

  void setCachedConnection(Connection connection, String url);
}
