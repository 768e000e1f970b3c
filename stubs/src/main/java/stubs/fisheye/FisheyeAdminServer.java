// Stand-in for the FishEye admin API: an HTTP server on 127.0.0.1 keeping repositories, their state and security XML in memory.
package stubs.fisheye;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FisheyeAdminServer implements AutoCloseable {
    private static final String CONFIG = "/admin-api/config/repository/";
    private static final String STATE = "/admin-api/repository-state";
    private final String authorization;
    private final HttpServer server;
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Map<String, String> security = new ConcurrentHashMap<>();
    private volatile int delayedAnswers;
    private volatile long delayMillis;

    public FisheyeAdminServer(String adminPassword) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((":" + adminPassword).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/admin-api/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a repository in the RUNNING state. */
    public void addRepository(String name) {
        states.put(name, "RUNNING");
    }

    public boolean hasRepository(String name) {
        return states.containsKey(name);
    }

    /** RUNNING, STOPPED or null when there is no such repository. */
    public String getState(String name) {
        return states.get(name);
    }

    /** The security XML last put for the repository, or null. */
    public String getSecurity(String name) {
        return security.get(name);
    }

    /** The next count answers are sent only after the given delay (after the request has been carried out). */
    public void delayAnswers(int count, long millis) {
        delayMillis = millis;
        delayedAnswers = count;
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer = "";
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (path.startsWith(CONFIG) && path.endsWith("/security") && method.equals("PUT")) {
            String name = path.substring(CONFIG.length(), path.length() - "/security".length());
            status = states.containsKey(name) ? 200 : 404;
            if (status == 200) {
                security.put(name, body);
            }
        } else if (path.startsWith(CONFIG) && path.indexOf('/', CONFIG.length()) < 0 && method.equals("DELETE")) {
            String name = path.substring(CONFIG.length());
            // a running repository must be stopped before it is deleted
            status = !states.containsKey(name) ? 404 : "RUNNING".equals(states.get(name)) ? 409 : 200;
            if (status == 200) {
                states.remove(name);
                security.remove(name);
            }
        } else if (path.equals(STATE) && query != null && query.startsWith("repname=")) {
            String name = query.substring("repname=".length());
            String state = states.get(name);
            if (state == null) {
                status = 404;
            } else if (method.equals("GET")) {
                status = 200;
                answer = state;
            } else if (method.equals("PUT") && (body.trim().equals("RUNNING") || body.trim().equals("STOPPED"))) {
                status = 200;
                states.put(name, body.trim());
            } else {
                status = 400;
            }
        } else {
            status = 404;
        }
        if (delayedAnswers > 0) {
            delayedAnswers--;
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
