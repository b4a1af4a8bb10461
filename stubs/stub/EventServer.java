// Stand-in for the analytics upload server: HTTP on 127.0.0.1, a free port. It keeps each body it
// receives and answers {"appId": id} to a per-app upload, else {"reportMode": M}.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class EventServer {
    private final int reportMode;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public EventServer(int reportMode) {
        this.reportMode = reportMode;
    }

    /**
     * @return the upload URL
     */
    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/events";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return the bodies received so far
     */
    public List<JSONObject> getReceived() {
        return received;
    }

    private void handle(HttpExchange exchange) {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.add(request);
            JSONObject response = new JSONObject();
            if (request.has("appId")) {
                response.put("appId", request.getInt("appId"));
            } else {
                response.put("reportMode", reportMode);
            }
            byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }
}
