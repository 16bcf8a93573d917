/*
 * Dispatches portal HTTP requests by URL prefix. handle treats a null body as GET and any other
 * body as POST, and builds a new handler object per request. Any exception is turned into a 500
 * text reply containing the stack trace, and every non-null response gets branding headers. The
 * OAuth and schema handlers are built lazily once per router and shared across requests under
 * syncObject. OAuth is reachable only after setAuthMode stores a non-zero mode. POST bodies are
 * decoded as URL-encoded forms by parseForm before routing.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.jdbcx.ddhybrid.base.BaseDataSource;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;
import com.ellefen.portal.api.OAuthHandlerAPI;
import com.ellefen.portal.api.ResponseAPI;
import com.ellefen.portal.api.SchemaHandlerAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RequestRouter {

    private final BaseDriver driver;
    private final Caller caller;

    public RequestRouter(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /**
     * Single lock guarding lazy creation of both oauthHandler and schemaHandler.
     */
    private final Object syncObject = new Object();
    // Never accessed directly but through getOauthHandler();
    private OAuthHandlerAPI oauthHandler = null;
    private SchemaHandlerAPI schemaHandler = null;
    /**
     * Zero means OAuth is off: getOauthHandler returns null while the mode is 0, even if a handler
     * was built earlier.
     */
    private int authMode = 0;

    public HttpResponse handle(String url, byte[] bytes) {
        HttpResponse response = null;
        try {
            // Only a null body selects GET; an empty array still routes as POST. A route returning
            // a ResponseAPI that is not an HttpResponse fails this cast and becomes a 500 below.
            response = (HttpResponse) (bytes == null ? routeGet(url) : routePost(url, bytes));
        } catch (Exception e) {
            // Send the stack trace back as the response body.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                try (PrintStream ps = new PrintStream(bos)) {
                    e.printStackTrace(ps);
                }
                // PrintStream is closed first so the whole trace is flushed into bos before its
                // bytes are taken.
                response = new HttpResponse()
                        .status(500)
                        .mimeType(MIME.TEXT)
                        .body(bos.toByteArray());
            } catch (IOException ee) {
                // We should never get here
            }
        }

        // Response is null when a GET matched no route and no OAuth handler exists; the null is
        // then returned without headers.
        if (null != response) {
            response.header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
            response.header("Access-Control-Expose-Headers", "X-Branded-Name");
        }

        return response;
    }

    private ResponseAPI routeGet(String url) throws IOException {
        ResponseAPI response = null;
        // Matching uses the path without the query string, e.g. "/about?x=1" matches as "/about",
        // but most handlers are given the full url.
        String urlNoParms = url.split("\\?")[0];

        // Computed on every GET, before any route is tried, because the catch-all page match below
        // needs it.
        String initialURL = PathHelper.initialPath(driver, caller, null);

        if (urlNoParms.startsWith("/form")) {
            response = new FormHandler(driver, caller).serve(url);
        } else if (urlNoParms.startsWith("/oauth2")) {
            OAuthHandlerAPI oauthHandler = getOauthHandler();
            if (oauthHandler == null) {
                response = new HttpResponse().status(400).mimeType(MIME.TEXT)
                        .text("GET /oauth2 not implemented");
            } else {
                response = oauthHandler.doOAuthRedirect(url);
            }
        } else if (urlNoParms.startsWith("/diags")) {
            response = new DiagsHandler(driver, caller).serve(url);
        } else if (urlNoParms.startsWith("/help/")) {
            response = new HelpHandler(driver, caller).serve(url);
        } else if (urlNoParms.startsWith("/about")) {
            response = new AboutHandler(driver, caller).serve();
        } else if (urlNoParms.startsWith("/types")) {
            response = new TypesHandler(driver, caller).serve();
        } else if (urlNoParms.startsWith("/relay") && url.contains("url=")) {
            response = new RelayHandler(driver, caller).serve(url);
        } else if (urlNoParms.startsWith("/jdbc") || urlNoParms.startsWith("/odbc")) {
            response = new DriverPageHandler(driver, caller).serve(url);
        } else if (urlNoParms.contains(initialURL)) {
            response = new DriverPageHandler(driver, caller).serve(initialURL);
        } else if (urlNoParms.endsWith("/favicon.ico")) {
            response = new StaticResourceHandler(driver, caller).serve(url);
        } else if (urlNoParms.endsWith(".svg") || urlNoParms.endsWith(".png")) {
            response = new StaticResourceHandler(driver, caller).serve(url);
        }

        /*
         * At this point, if no route has matched, the URL is assumed to be an
         * OAuth2 token request.
         */
        if (response == null) {
            // Unmatched GETs go to the OAuth token step only when an auth mode is set; otherwise
            // the result stays null.
            OAuthHandlerAPI oauthHandler = getOauthHandler();
            if (oauthHandler != null) {
                response = oauthHandler.doOAuth2Token(url);
            }
        }

        return response;
    }

    /**
     * Example: null url, null launch path and Caller.ODBC give "odbc.html"; any other caller gives
     * "jdbc.html".
     */
    public String resolveStartPage(String url) {
        if (url == null) {
            // Fall back to the driver's configured launch path, which may be null.
            url = driver.getUILaunchPath();
        }
        if (url == null) {
            // If none could be resolved, then use the caller specific default
            return caller == Caller.ODBC ? "odbc.html" : "jdbc.html";
        }
        return url;
    }

    public ResponseAPI routePost(String url, byte[] bytes) throws IOException {

        ResponseAPI response = null;

        // The body is parsed before routing, so even routes that ignore parameters pay for the
        // parse.
        Map<String, String> parms = parseForm(bytes);

        // Unlike routeGet, POST matching uses the raw url including any query string.
        if (url.startsWith("/validate")) {
            response = new ValidateHandler(driver, caller).serveValidate(parms);
        } else if (url.startsWith("/connect")) {
            response = new SqlExecutionHandler(driver, caller).serve(parms);
        } else if (url.startsWith("/execute")) {
            response = new MetadataHandler(driver, caller).serve(parms);
        } else if (url.startsWith("/oauth2")) {
            OAuthHandlerAPI oauthHandler = getOauthHandler();
            if (oauthHandler == null) {
                response = new HttpResponse().status(400).mimeType(MIME.TEXT)
                        .text("POST /oauth2 not implemented");
            } else {
                response = oauthHandler.doOAuth2Authorize(parms);
            }
        } else if (url.startsWith("/sample")) {
            SchemaHandlerAPI schemaHandler = getSchemaHandler();
            if (schemaHandler == null) {
                response = new HttpResponse().status(400).mimeType(MIME.TEXT)
                        .text("POST /sample not implemented");
            } else {
                // The schema handler already returns JSON text, so it is sent as text under a JSON
                // MIME type.
                response = new HttpResponse().status(200).mimeType(MIME.JSON)
                        .text(schemaHandler.getJSONResponse(parms, "SAMPLE"));
            }
        } else if (url.startsWith("/entityDetails")) {
            SchemaHandlerAPI schemaHandler = getSchemaHandler();
            if (schemaHandler == null) {
                response = new HttpResponse().status(400).mimeType(MIME.TEXT)
                        .text("POST /entityDetails not implemented");
            } else {
                response = new HttpResponse().status(200).mimeType(MIME.JSON)
                        .text(schemaHandler.getJSONResponse(parms, "ENTITYDETAILS"));
            }
        } else if (url.startsWith("/entityRelations")) {
            SchemaHandlerAPI schemaHandler = getSchemaHandler();
            if (schemaHandler == null) {
                response = new HttpResponse().status(400).mimeType(MIME.TEXT)
                        .text("POST /entityRelations not implemented");
            } else {
                response = new HttpResponse().status(200).mimeType(MIME.JSON)
                        .text(schemaHandler.getJSONResponse(parms, "ENTITYRELATIONS"));
            }
        } else if (url.startsWith("/ping")) {
            response = new PingHandler(driver, caller).handleRequest(parms);
        } else if (url.startsWith("/goodbye")) {
            response = new GoodbyeHandler(driver, caller).serveBye(parms);
        } else if (url.startsWith("/file")) {
            response = new FileHandler(driver, caller).serveFile(parms);
        } else {
            response = new NotImplementedHandler(driver, caller).serveNotImplemented(parms);
        }

        return response;
    }

    /**
     * Lazily creates the OAuth handler; returns null when no auth mode is set.
     */
    private OAuthHandlerAPI getOauthHandler() {
        // The mode is read outside the lock; only the lazy construction is synchronised.
        if (authMode == 0) {
            return null;
        }
        // The null check runs inside the lock so concurrent requests cannot build two handlers for
        // the same router.
        synchronized (syncObject) {
            if (oauthHandler == null) {
                String driverRootName = driver.getDriverRootName();
                oauthHandler = driver.newOAuthHandler(driverRootName, authMode);
            }
        }
        return oauthHandler;
    }

    private SchemaHandlerAPI getSchemaHandler() {
        // Unlike OAuth there is no mode gate; a null from newSchemaHandler is retried on the next
        // call.
        synchronized (syncObject) {
            if (schemaHandler == null) {
                schemaHandler = driver.newSchemaHandler();
            }
        }
        return schemaHandler;
    }

    // parse the parameters of a POST request
    public static Map<String, String> parseForm(byte[] bytes) {

        Map<String, String> parms = new HashMap<>();

        String[] pairs;
        try {
            // An empty body yields an empty map; a null array would throw here, which handle
            // avoids by sending null bodies to routeGet.
            if (bytes.length > 0) {
                pairs = new String(bytes, StandardCharsets.UTF_8).split("\\&");
                for (String pair : pairs) {
                    int idx = pair.indexOf('=');
                    // A pair without '=' becomes a key with an empty value, e.g. "flag" maps to
                    // "".
                    if (idx < 0) {
                        pair = pair + "=";
                        idx = pair.length() - 1;
                    }
                    // URLDecoder turns '+' into a space, and duplicate keys keep the last value,
                    // e.g. "a=1&a=2" gives a=2.
                    parms.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                            URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException uee) {
        }

        return parms;
    }

    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

}
