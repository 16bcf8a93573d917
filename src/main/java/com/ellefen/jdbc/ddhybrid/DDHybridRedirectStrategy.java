/*
 * Plugs into Apache HttpClient as its redirect strategy, replacing the default method check with a
 * lookup in the connection's list.
 */
package com.ellefen.jdbc.ddhybrid;

import org.apache.http.impl.client.DefaultRedirectStrategy;

/**
 * Follows a redirect only for the methods in the connection's redirectMethods.
 */
public class DDHybridRedirectStrategy extends DefaultRedirectStrategy
{
  private final DDHybridImplConnection connection;

  public DDHybridRedirectStrategy(DDHybridImplConnection connection)
  {
    this.connection = connection;
  }

  @Override
  protected boolean isRedirectable(String method)
  {
    // The list is read on every redirect, and matching ignores case, so "post" matches POST.
    for (String redirectMethod : connection.redirectMethods)
      if (redirectMethod.equalsIgnoreCase(method))
        return true;
    // An empty list stops every redirect.
    return false;
  }
}
