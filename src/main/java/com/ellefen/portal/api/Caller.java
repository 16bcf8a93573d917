package com.ellefen.portal.api;

/** Which driver kind the configuration tool serves. */
public enum Caller { ODBC, JDBC }
