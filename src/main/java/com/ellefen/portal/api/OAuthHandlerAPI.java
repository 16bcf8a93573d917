package com.ellefen.portal.api;

import java.util.Map;

/** The tool's OAuth 2 authorization code flow. */
public interface OAuthHandlerAPI
{
  ResponseAPI doOAuthRedirect(String url);

  ResponseAPI doOAuth2Token(String url);

  ResponseAPI doOAuth2Authorize(Map<String, String> parms);
}
