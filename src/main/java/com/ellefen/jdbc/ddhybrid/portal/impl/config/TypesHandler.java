/*
 * Answers a JSON object that maps each public constant name of java.sql.Types to its int code,
 * read by reflection so the constants of the running Java version appear.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Types;

public class TypesHandler {

    private final BaseDriver driver;
    private final Caller caller;

    TypesHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The JDBC type codes of java.sql.Types, by name. */
    public HttpResponse serve() throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : Types.class.getFields()) {
                // Every public field of Types is a static int, so getInt with a null target reads
                // it.
                json.put(field.getName(), field.getInt(null));
            }
        } catch (IllegalAccessException e) {
            // Wrapped so the method keeps IOException as its only checked exception.
            throw new IOException(e);
        }
        return new HttpResponse()
                .status(200)
                .mimeType(MIME.JSON)
                .json(json);
    }
}
