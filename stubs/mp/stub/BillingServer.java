package mp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the billing server, on loopback; it is not the real service. It serves the
 * services of stubs/services.json: their descriptions and error codes, payment and status
 * requests, the action dialog a service declares, the parameters posted back, the widget page and
 * analytics events. Every message is unpaid (status 1) unless a test calls setStatus.
 */
public final class BillingServer {
    private final JSONObject services;
    private final HttpServer server;
    private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
    private final List<String[]> requests = new ArrayList<String[]>();
    private final Map<String, Map<String, String>> received = new ConcurrentHashMap<String, Map<String, String>>();
    private final List<JSONObject> events = new ArrayList<JSONObject>();

    public BillingServer() throws Exception {
        services = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/services.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The address the client's mp.server setting takes.
     */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Sets the status answered for a message id, or for every message of a service id.
     */
    public void setStatus(String messageOrServiceId, int status) {
        statuses.put(messageOrServiceId, status);
    }

    /**
     * The parameters of each request to a path ("/payment", "/parameters", ...), in order.
     */
    public synchronized List<Map<String, String>> getRequests(String path) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (String[] request : requests) {
            if (request[0].equals(path)) {
                found.add(parse(request[1]));
            }
        }
        return found;
    }

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<JSONObject>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(query != null ? query : body);
        synchronized (this) {
            requests.add(new String[] {path, query != null ? query : body});
        }
        String answer;
        String type = "application/json";
        try {
            JSONObject service = services.optJSONObject(params.getOrDefault("service_id", ""));
            if (path.equals("/service")) {
                answer = describe(service, params).toString();
            } else if (path.equals("/payment") && service != null && service.has("dialog")) {
                answer = new JSONObject().put("dialog", service.get("dialog")).toString();
            } else if (path.equals("/payment") || path.equals("/parameters") || path.equals("/status")) {
                answer = status(params).toString();
            } else if (path.equals("/widget")) {
                type = "text/html";
                answer = widget(params);
            } else if (path.equals("/events")) {
                JSONArray batch = new JSONArray(params.get("events"));
                synchronized (this) {
                    for (int i = 0; i < batch.length(); i++) {
                        events.add(batch.getJSONObject(i));
                    }
                }
                answer = "{}";
            } else {
                answer = new JSONObject().put("error", 99).put("message", "Unknown request").put("detail", path).toString();
            }
        } catch (Exception e) {
            answer = "{\"error\": 99, \"message\": \"Bad request\", \"detail\": \"" + e.getMessage() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The service's description without its secret, or the error it answers: 1 for an unknown
     * service, 2 for a wrong app secret, else the error the data file gives it.
     */
    private JSONObject describe(JSONObject service, Map<String, String> params) throws Exception {
        if (service == null) {
            return new JSONObject().put("error", 1).put("message", "Unknown service").put("detail", "no service " + params.get("service_id"));
        }
        if (!service.getString("secret").equals(params.get("app_secret"))) {
            return new JSONObject().put("error", 2).put("message", "Wrong app secret").put("detail", "app secret refused");
        }
        if (service.has("error")) {
            return new JSONObject().put("error", service.getInt("error")).put("message", service.getString("message")).put("detail", service.getString("detail"));
        }
        JSONObject description = new JSONObject(service.toString());
        description.remove("secret");
        description.remove("dialog");
        return description;
    }

    private JSONObject status(Map<String, String> params) throws Exception {
        String messageId = params.getOrDefault("message_id", "");
        Integer status = statuses.get(messageId);
        if (status == null) {
            status = statuses.getOrDefault(params.getOrDefault("service_id", ""), 1);
        }
        JSONObject answer = new JSONObject().put("status", status);
        if (status == 2) {
            answer.put("payment_code", "PC-" + messageId.substring(0, Math.min(8, messageId.length())));
        }
        return answer;
    }

    private String widget(Map<String, String> params) {
        StringBuilder page = new StringBuilder("<html><body><h1>Payment</h1><dl>");
        for (Map.Entry<String, String> param : params.entrySet()) {
            page.append("<dt>").append(param.getKey()).append("</dt><dd>").append(param.getValue()).append("</dd>");
        }
        return page.append("</dl><a href=\"fortumo:finish\">Done</a></body></html>").toString();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
