/*
 * Returns the driver's connection properties as JSON for POST /validate. The "dv" form parameter
 * is handed to the driver, which fills an ordered map. That map is converted with
 * DriverPropertiesJson and sent back with status 200.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import org.json.JSONObject;
import com.ellefen.jdbc.ddhybrid.portal.impl.props.DriverPropertiesJson;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValidateHandler {

    private final BaseDriver driver;
    private final Caller caller;

    ValidateHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public HttpResponse serveValidate(Map<String, String> parms) throws IOException {

        // A missing "dv" parameter yields null, which is passed on to the driver unchanged.
        String url = parms.get("dv");

        // LinkedHashMap keeps entries in the order the driver inserts them when the map is handed
        // to the JSON conversion.
        LinkedHashMap dpis = new LinkedHashMap<>();

        driver.getDriverProperties(url, dpis);

        JSONObject json = DriverPropertiesJson.toJson(dpis);

        return new HttpResponse()
                .status(200)
                .mimeType(MIME.JSON)
                .json(json);
    }
}
