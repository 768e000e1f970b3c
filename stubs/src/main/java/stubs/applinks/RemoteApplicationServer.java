// Stand-in for a linked remote application (issue tracker, code-review or build server): an HTTP server on 127.0.0.1
// answering the project list with the JSON it was given and keeping each entity-link PUT it receives.
package stubs.applinks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteApplicationServer implements AutoCloseable {
    private static final String PROJECTS = "/rest/api/latest/project";
    private static final String ENTITY_LINKS = "/rest/applinks/1.0/entitylink/";

    private final HttpServer server;
    private final String projectsJson;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile int entityLinkStatus = 201;

    public RemoteApplicationServer(String projectsJson) throws IOException {
        this.projectsJson = projectsJson;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public URI getBaseUrl() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The status answered to entity-link PUTs (201 unless set). */
    public void setEntityLinkStatus(int status) {
        entityLinkStatus = status;
    }

    /** Each entity-link PUT received: "PUT path body". */
    public List<String> getReceived() {
        return received;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 404;
        String answer = "";
        // The same JSON goes to every caller, while the issue tracker's real endpoint lists only
        // the projects the calling user may browse.
        if ("GET".equals(method) && PROJECTS.equals(path)) {
            status = 200;
            answer = projectsJson;
        } else if ("PUT".equals(method) && path.startsWith(ENTITY_LINKS) && path.split("/").length == 7) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(method + " " + path + " " + body);
            status = entityLinkStatus;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
