package com.progress.interfaces;

/**
 * Maps the user id a connector announces to the user id driver connections wait under; the
 * server that hosts the listener hands it in.
 */
public interface AuthUserLookup
{
  String externalToInternalAuthUser(String externalUser);
}
