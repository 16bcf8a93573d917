package com.ellefen.portal.api;

import org.json.JSONObject;

import java.sql.Connection;
import java.util.Map;

/** Samples, details and relations of the entities of a connection, as JSON. */
public interface SchemaHandlerAPI
{
  String getJSONResponse(Map<String, String> parms, String kind);

  void addEntityDetails(Connection connection, JSONObject json, String key, String schema, String entity);

  void addEntities(Connection connection, JSONObject json, String key, String schema);
}
