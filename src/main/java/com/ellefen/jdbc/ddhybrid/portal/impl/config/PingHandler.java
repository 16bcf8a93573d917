/*
 * Answers each ping request with status 200 and the fixed JSON body {"success":true}, without
 * reading the driver, the caller or the form values.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Backend handler for UI ping queries.
 *
 */
public class PingHandler {
	private final BaseDriver driver;
	private final Caller caller;

	PingHandler(BaseDriver driver, Caller caller) {
		this.driver = driver;
		this.caller = caller;
	}

	public HttpResponse handleRequest(Map<String, String> formValues) {
		return new HttpResponse().status(HttpURLConnection.HTTP_OK).mimeType(MIME.JSON).text("{\"success\":true}");
	}
}
