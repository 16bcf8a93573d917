/*
 * Serves form.html from the driver's web resources as HTML, whatever the url.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.IOException;

public class FormHandler {

    private final BaseDriver driver;
    private final Caller caller;

    FormHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The connection form, which posts to /connect. */
    public HttpResponse serve(String url) throws IOException {
        // Status 200 and HTML are set first; resource replaces them with a 404 text answer when
        // form.html is not among the resources.
        return new HttpResponse()
                .status(200)
                .mimeType(MIME.HTML)
                .resource(driver, "form.html");
    }
}
