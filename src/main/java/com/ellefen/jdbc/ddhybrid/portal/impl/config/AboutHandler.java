/*
 * Answers a request for driver details with a JSON object holding the driver root name, the data
 * source's sub-protocol prefix as the brand, and the version.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.jdbcx.ddhybrid.base.BaseDataSource;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;
import org.json.JSONObject;

import java.io.IOException;

public class AboutHandler {

    private final BaseDriver driver;
    private final Caller caller;

    AboutHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The driver's name, brand and version. */
    public HttpResponse serve() throws IOException {
        // The version joins the major and minor numbers with a dot, so major 3 and minor 1 become
        // "3.1".
        JSONObject json = new JSONObject()
                .put("driver", driver.getDriverRootName())
                .put("brand", BaseDataSource.getSubProtocolPrefix())
                .put("version", driver.getMajorVersion() + "." + driver.getMinorVersion());
        // The status is always 200.
        return new HttpResponse()
                .status(200)
                .mimeType(MIME.JSON)
                .json(json);
    }
}
