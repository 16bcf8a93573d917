/*
 * Serves one of two HTML pages from the driver's resources, choosing ODBC or JDBC from the request
 * path first and from the caller only when the path names neither.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.IOException;

public class DriverPageHandler {

    private final BaseDriver driver;
    private final Caller caller;

    DriverPageHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The driver page: odbc.html or jdbc.html as the path names it, else the caller's. */
    public HttpResponse serve(String url) throws IOException {
        // A path prefix wins over the caller: /jdbc with caller ODBC gives jdbc.html, while /
        // gives odbc.html for caller ODBC and jdbc.html for any other caller.
        boolean odbc = url.startsWith("/odbc") || (!url.startsWith("/jdbc") && caller == Caller.ODBC);
        return new HttpResponse()
                .status(200)
                .mimeType(MIME.HTML)
                .resource(driver, odbc ? "odbc.html" : "jdbc.html");
    }
}
