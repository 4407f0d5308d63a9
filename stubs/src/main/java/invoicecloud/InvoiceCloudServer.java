// Replacement for the invoice cloud (an outside server that cannot be had here): a small HTTP server on this machine that checks a request's signature against the client's secret and issues user keys.
package invoicecloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /userkey with a JSON body (client_id, timestamp, sign = MD5 hex of client_id + secret + timestamp, and the
 * bill's fields) answers {"userKey": ...}, or {"message": "... error"} for an unknown client or a wrong signature.
 */
public class InvoiceCloudServer {

    private final HttpServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> issued = new ConcurrentHashMap<>();

    private InvoiceCloudServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on a free port of this machine (localhost). */
    public static InvoiceCloudServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        InvoiceCloudServer cloud = new InvoiceCloudServer(http);
        http.createContext("/userkey", cloud::userKey);
        http.start();
        return cloud;
    }

    /** The address to give the setting pmbs.invoicecloud.server. */
    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** An invoice cloud account: its client id and secret. */
    public void addClient(String clientId, String secret) {
        secrets.put(clientId, secret);
    }

    /** The request a user key was issued for, or null when the key was never issued. */
    public JSONObject getRequest(String userKey) {
        return issued.get(userKey);
    }

    public void stop() {
        server.stop(0);
    }

    private void userKey(HttpExchange exchange) throws IOException {
        JSONObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
        }
        String secret = secrets.get(request.getString("client_id"));
        JSONObject reply = new JSONObject();
        if (secret == null) {
            reply.put("message", "client error");
        } else if (!md5(request.getString("client_id") + secret + request.getString("timestamp")).equals(request.getString("sign"))) {
            reply.put("message", "sign error");
        } else {
            String key = UUID.randomUUID().toString().replace("-", "");
            issued.put(key, request);
            reply.put("userKey", key);
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
