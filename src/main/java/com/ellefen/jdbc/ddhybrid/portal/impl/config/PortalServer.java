/*
 * Parses the command line, builds a RequestRouter over a new DDHybridDriver with Caller.JDBC, and
 * starts a localhost HTTP server whose single context turns each exchange into a url and body for
 * the router and writes the router's HttpResponse back. A null answer from the router becomes a
 * 404.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.DDHybridDriver;
import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.jdbcx.ddhybrid.base.BaseDataSource;
import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The start of the configuration tool: an HTTP server that hands each request to a RequestRouter.
 * Arguments: port [-authMode n].
 */
public class PortalServer {

    public static void main(String[] args) throws IOException {
        // authMode is read only when at least three arguments are given and the second is
        // -authMode: 8080 -authMode 2 gives 2, a lone 8080 gives 0.
        int authMode = args.length > 2 && args[1].equals("-authMode") ? Integer.parseInt(args[2]) : 0;
        RequestRouter router = new RequestRouter(new DDHybridDriver(), Caller.JDBC);
        router.setAuthMode(authMode);
        HttpServer server = start(Integer.parseInt(args[0]), router);
        // The start page has its leading slash stripped so the printed address has exactly one
        // slash after the port.
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/" + router.resolveStartPage(null).replaceFirst("^/", ""));
    }

    /** Serves router on port of localhost (0: any free port). */
    public static HttpServer start(int port, RequestRouter router) throws IOException {
        // Port 0 lets the system pick a free port, which server.getAddress() then reports; backlog
        // 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> serve(router, exchange));
        // A cached pool runs requests on several threads at once, so router handlers may be
        // entered concurrently.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void serve(RequestRouter router, HttpExchange exchange) throws IOException {
        // Closing the exchange in all cases ends the request even when the router throws.
        try (exchange) {
            // The raw path and query are kept encoded and rejoined with ?, so handlers see the url
            // as the client sent it.
            String url = exchange.getRequestURI().getRawPath();
            if (exchange.getRequestURI().getRawQuery() != null) {
                url += "?" + exchange.getRequestURI().getRawQuery();
            }
            // Only a POST has its body read; other methods pass null.
            byte[] body = exchange.getRequestMethod().equals("POST") ? exchange.getRequestBody().readAllBytes() : null;
            HttpResponse response = router.handle(url, body);
            if (response == null) {
                response = new HttpResponse().status(404).mimeType(MIME.TEXT).text("Not found: " + url)
                        .header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
            }
            // Content-Type comes from the MIME type first, so a Content-Type entry in the
            // response's own headers, as RelayHandler adds, replaces it.
            exchange.getResponseHeaders().set("Content-Type", response.mimeType.contentType);
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            // -1 tells HttpServer there is no body; otherwise the exact length is announced before
            // the bytes are written.
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            if (response.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
        }
    }
}
