/*
 * Serves an image from the driver's web resources, picking the MIME type from the file's
 * extension.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.IOException;

public class StaticResourceHandler {

    private final BaseDriver driver;
    private final Caller caller;

    StaticResourceHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The file the path's last part names: favicon.ico, .svg or .png. */
    public HttpResponse serve(String url) throws IOException {
        // Only the last path segment is used, so /img/logo.svg?v=2 looks up logo.svg at the
        // resource root; any name not ending in .ico or .svg is sent as PNG.
        String path = url.split("\\?")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        MIME mime = name.endsWith(".ico") ? MIME.ICO : name.endsWith(".svg") ? MIME.SVG : MIME.PNG;
        return new HttpResponse()
                .status(200)
                .mimeType(mime)
                .resource(driver, name);
    }
}
