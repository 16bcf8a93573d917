package com.ellefen.portal.api;

/** The content types the configuration tool answers with. */
public enum MIME
{
  TEXT("text/plain; charset=utf-8"), JSON("application/json; charset=utf-8"), HTML("text/html; charset=utf-8"),
  ICO("image/x-icon"), SVG("image/svg+xml"), PNG("image/png");

  public final String contentType;

  MIME(String contentType)
  {
    this.contentType = contentType;
  }
}
