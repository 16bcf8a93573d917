/*
 * Runs the three steps in order: doOAuth2Authorize builds the authorization address with a fresh
 * state and remembers the form under that state, doOAuthRedirect sends the browser to the last
 * address built, and doOAuth2Token matches the callback's state back to the form and trades the
 * code for a token. The state carries the link between the first and last step, while
 * lastAuthorizeUrl is one value for the whole handler. Every answer is JSON built by json(),
 * except the redirect and its text error.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.config;

import com.ellefen.jdbc.ddhybrid.portal.impl.util.HttpResponse;
import com.ellefen.portal.api.MIME;
import com.ellefen.portal.api.OAuthHandlerAPI;
import com.ellefen.portal.api.ResponseAPI;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configuration tool's OAuth 2 authorization code flow. POST /oauth2 takes the form's
 * client_id, client_secret, authorize_url, token_url, scope and redirect_uri and answers the
 * address to send the browser to; GET /oauth2 redirects there; the callback GET exchanges its code
 * at the token address and answers the access token, or the authorization server's error.
 */
public class OAuthHandler implements OAuthHandlerAPI {

    /**
     * Form values of each started flow, keyed by the state sent to the authorization server; the
     * map is concurrent, so steps on different threads may read and write it.
     */
    private final Map<String, Map<String, String>> flows = new ConcurrentHashMap<>();
    /**
     * Holds only the most recent address: a second POST /oauth2 replaces it, so the redirect then
     * goes to the newer flow. volatile makes a write from one request thread visible to the next.
     */
    private volatile String lastAuthorizeUrl;

    @Override
    public ResponseAPI doOAuth2Authorize(Map<String, String> parms) {
        // The random UUID is the state the authorization server hands back in the callback, where
        // it selects this flow's form.
        String state = UUID.randomUUID().toString();
        try {
            // URIBuilder encodes each added parameter and keeps any query already in
            // authorize_url.
            lastAuthorizeUrl = new URIBuilder(parms.get("authorize_url"))
                    .addParameter("response_type", "code")
                    .addParameter("client_id", parms.get("client_id"))
                    .addParameter("redirect_uri", parms.get("redirect_uri"))
                    .addParameter("scope", parms.get("scope"))
                    .addParameter("state", state)
                    .build().toString();
        } catch (URISyntaxException e) {
            // An unparsable authorize_url answers 400 before anything is stored, so neither flows
            // nor lastAuthorizeUrl change.
            return json(400, new JSONObject().put("error", e.getMessage()));
        }
        flows.put(state, parms);
        return json(200, new JSONObject().put("url", lastAuthorizeUrl));
    }

    @Override
    public ResponseAPI doOAuthRedirect(String url) {
        if (lastAuthorizeUrl == null) {
            return new HttpResponse().status(400).mimeType(MIME.TEXT).text("POST /oauth2 first");
        }
        return new HttpResponse().status(302).mimeType(MIME.TEXT).header("Location", lastAuthorizeUrl);
    }

    /** The callback; null for a GET that carries neither a code nor an error. */
    @Override
    public ResponseAPI doOAuth2Token(String url) {
        JSONObject query = new JSONObject();
        // Query parameters are decoded as UTF-8; a repeated name keeps its last value, since put
        // replaces.
        for (NameValuePair pair : URLEncodedUtils.parse(URI.create(url), StandardCharsets.UTF_8)) {
            query.put(pair.getName(), pair.getValue());
        }
        // An error callback, for example error=access_denied, is answered with its whole query as
        // the 400 body, before the state is looked at.
        if (query.has("error")) {
            return json(400, query);
        }
        // A missing or unknown state finds no flow, just as a missing code does; both give null.
        Map<String, String> flow = query.has("state") ? flows.get(query.getString("state")) : null;
        if (!query.has("code") || flow == null) {
            return null;
        }
        // The token request is a form-encoded POST carrying the code with the redirect_uri and
        // client credentials saved at step one.
        HttpPost post = new HttpPost(flow.get("token_url"));
        post.setEntity(new UrlEncodedFormEntity(List.of(
                new BasicNameValuePair("grant_type", "authorization_code"),
                new BasicNameValuePair("code", query.getString("code")),
                new BasicNameValuePair("redirect_uri", flow.get("redirect_uri")),
                new BasicNameValuePair("client_id", flow.get("client_id")),
                new BasicNameValuePair("client_secret", flow.get("client_secret"))), StandardCharsets.UTF_8));
        // A client is made for each exchange and closed together with its response.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            JSONObject answer = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            // Success needs both status 200 and an access_token field; other fields of the answer,
            // such as a refresh token, are not passed on.
            if (response.getStatusLine().getStatusCode() == 200 && answer.has("access_token")) {
                return json(200, new JSONObject().put("access_token", answer.getString("access_token")));
            }
            // Any other answer from the token address is returned whole under error with 400.
            return json(400, new JSONObject().put("error", answer));
        } catch (IOException e) {
            // A failure to reach the token address gives 502.
            return json(502, new JSONObject().put("error", e.getMessage()));
        }
    }

    private static HttpResponse json(int status, JSONObject json) {
        return new HttpResponse().status(status).mimeType(MIME.JSON).json(json);
    }
}
