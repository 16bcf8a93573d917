/*
 * Answers any POST path the router does not recognise with a bare 501 status. No body or MIME type
 * is set, and the parameters are ignored.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;

import java.util.Map;

public class NotImplementedHandler {

    private final BaseDriver driver;
    private final Caller caller;

    NotImplementedHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public HttpResponse serveNotImplemented(Map<String, String> parms) {
        return new HttpResponse()
            .status(501);
    }
}
