// Stand-in for the MobileFirst server (an outside host) that the push client's requests go to.
// Listens on the loopback address only, on the port it is given (the client setting
// wlServerPort of assets/mfpclient.properties). It answers what MFPFoundationRequest's
// WLResourceRequest sends: client registration, authorization code and token for a scope,
// then the push resources behind the bearer token, kept in memory per path
// (POST/PUT store the JSON body, GET returns it, DELETE removes it).
package com.ibm.mobilefirstplatform.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tokens stay valid until the server stops, because nothing removes them, so the expires_in of
 * 3600 in the token reply is never enforced; an OAuth server rejects a token once it has expired.
 * Any known token also reaches any path and method, whatever scope it was granted for, whereas the
 * MobileFirst server requires a scope that covers the protected resource.
 */
public class MFPServerStandIn {

    private final HttpServer server;
    private final Map<String, String> clients = new ConcurrentHashMap<>();   // client id -> registration
    private final Map<String, String> codes = new ConcurrentHashMap<>();     // code -> client id + " " + scope
    private final Map<String, String> tokens = new ConcurrentHashMap<>();    // access token -> scope
    private final Map<String, String> resources = new ConcurrentHashMap<>(); // path -> JSON body

    public MFPServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.endsWith("/registration/v1/self") && method.equals("POST")) {
            String clientId = UUID.randomUUID().toString();
            clients.put(clientId, body);
            ex.getResponseHeaders().add("Location", path.replace("/v1/self", "/clients/" + clientId));
            reply(ex, 201, "{}");
        } else if (path.endsWith("/preauth/v1/preauthorize")) {
            reply(ex, 200, "{\"successes\":{}}");
        } else if (path.endsWith("/az/v1/authorization")) {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (!clients.containsKey(q.get("client_id"))) {
                reply(ex, 400, "{\"error\":\"invalid_client\"}");
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, q.get("client_id") + " " + q.get("scope"));
            ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "?code=" + code);
            reply(ex, 302, "");
        } else if (path.endsWith("/az/v1/token") && method.equals("POST")) {
            Map<String, String> f = params(body);
            String grant = codes.remove(String.valueOf(f.get("code")));
            if (grant == null || !grant.startsWith(f.get("client_id") + " ")) {
                reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String scope = grant.substring(grant.indexOf(' ') + 1);
            String token = UUID.randomUUID().toString();
            tokens.put(token, scope);
            reply(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"" + scope + "\"}");
        } else {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String scope = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (scope == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Bearer scope=\"push.mobileclient\"");
                reply(ex, 401, "");
            } else if (method.equals("POST") || method.equals("PUT")) {
                resources.put(path, body);
                reply(ex, method.equals("POST") ? 201 : 200, body);
            } else if (method.equals("DELETE")) {
                reply(ex, resources.remove(path) != null ? 204 : 404, "");
            } else {
                String stored = resources.get(path);
                reply(ex, stored != null ? 200 : 404, stored != null ? stored : "");
            }
        }
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
