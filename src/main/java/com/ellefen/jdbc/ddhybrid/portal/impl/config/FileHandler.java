/*
 * Reads a text file named by the "path" form parameter, relative to the process working directory,
 * and returns its contents as JSON. serveFile canonicalises the path and checks that it lies under
 * the working directory. If so, it reads the file as UTF-8 into a "file" key. A refused path, a
 * missing file or any exception instead sets an "error" key. The reply is status 200 in every
 * case, so clients must check which key is present.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import org.json.JSONObject;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FileHandler {

    private final BaseDriver driver;
    private final Caller caller;

    FileHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public HttpResponse serveFile(Map<String, String> parms) throws IOException {

        String local = parms.get("path");

        JSONObject json = new JSONObject();

        try {
            // Canonical forms resolve ".." and symlinks so the prefix check compares real
            // locations; e.g. with working directory /app, path "../x" becomes /x and fails the
            // check. A missing "path" parameter makes resolve throw, which lands in the catch
            // below.
            File folder = new File(System.getProperty("user.dir")).getCanonicalFile();
            File file = folder.toPath().resolve(local).toFile().getCanonicalFile();
            // Path.startsWith compares whole name elements, so /app2/f is not treated as inside
            // /app.
            if (!file.toPath().startsWith(folder.toPath())) {
                json.put("error", "File \"" + local + "\" is outside the folder \"" + folder + "\"");
            } else if (file.exists() && file.isFile()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    json.put("file", new String(HttpResponse.readAll(fis), StandardCharsets.UTF_8));
                }
            } else {
                json.put("error", "File \"" + file.getAbsolutePath() + "\" does not exist");
            }
        } catch (Exception e) {
            // Read failures end up here too, still producing a 200 reply with the message as the
            // error text.
            json.put("error", e.getMessage());
        }

        return new HttpResponse()
                .status(200)
                .mimeType(MIME.JSON)
                .json(json);
    }
}
