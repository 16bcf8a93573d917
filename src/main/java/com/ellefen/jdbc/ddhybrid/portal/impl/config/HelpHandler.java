/*
 * Maps a /help/ path to an HTML file under help/ in the driver's web resources.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.IOException;

public class HelpHandler {

    private final BaseDriver driver;
    private final Caller caller;

    HelpHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The help page /help/name names, index.html for /help/. */
    public HttpResponse serve(String url) throws IOException {
        // The query is cut off and the six characters of /help/ are dropped unchecked, so
        // /help/setup.html?x=1 gives setup.html; the caller must pass a path that starts with
        // /help/.
        String name = url.split("\\?")[0].substring("/help/".length());
        return new HttpResponse()
                .status(200)
                .mimeType(MIME.HTML)
                .resource(driver, "help/" + (name.isEmpty() ? "index.html" : name));
    }
}
