/*
 * Serves the bundled "bye.html" page as HTML with status 200 for POST /goodbye. The form
 * parameters are not read, and the caller field is not used here.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.IOException;
import java.util.Map;

public class GoodbyeHandler {

    private final BaseDriver driver;
    private final Caller caller;

    GoodbyeHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public HttpResponse serveBye(Map<String, String> parms) throws IOException {
        return new HttpResponse()
            .status(200)
            .mimeType(MIME.HTML)
            .resource(driver, "bye.html");
    }
}
