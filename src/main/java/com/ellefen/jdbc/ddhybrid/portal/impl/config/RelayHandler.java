/*
 * Fetches another address over HttpURLConnection and passes its status, content type and body back
 * unchanged as an HttpResponse.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RelayHandler {

    private final BaseDriver driver;
    private final Caller caller;

    RelayHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** Fetches the address in the query's url parameter and answers with its status, content type and body. */
    public HttpResponse serve(String url) throws IOException {
        String address = URLDecoder.decode(url.substring(url.indexOf("url=") + 4).split("&")[0], StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            int status = connection.getResponseCode();
            // From 400 on the body is in the error stream, which can be null; then the body is
            // empty.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            HttpResponse response = new HttpResponse()
                    .status(status)
                    .body(stream == null ? new byte[0] : HttpResponse.readAll(stream));
            // This header overrides the TEXT type the response keeps by default, since
            // PortalServer sets headers after Content-Type.
            if (connection.getContentType() != null) {
                response.header("Content-Type", connection.getContentType());
            }
            return response;
        } finally {
            // disconnect runs even when reading fails.
            connection.disconnect();
        }
    }
}
