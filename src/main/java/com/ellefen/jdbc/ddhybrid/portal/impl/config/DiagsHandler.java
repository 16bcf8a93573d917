/*
 * Answers a JSON object naming the driver's class and five Java system properties of the running
 * JVM; the url and caller it is given do not change the answer.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;
import org.json.JSONObject;

import java.io.IOException;

public class DiagsHandler {

    private final BaseDriver driver;
    private final Caller caller;

    DiagsHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The Java runtime and system the tool runs on, and the driver class. */
    public HttpResponse serve(String url) throws IOException {
        JSONObject json = new JSONObject().put("driverClass", driver.getClass().getName());
        for (String name : new String[] {"java.version", "java.vendor", "os.name", "os.arch", "user.dir"}) {
            // System.getProperty answers null for an unset name, and org.json's put drops a key
            // given null, so such a property is missing rather than present as null.
            json.put(name, System.getProperty(name));
        }
        return new HttpResponse()
                .status(200)
                .mimeType(MIME.JSON)
                .json(json);
    }
}
