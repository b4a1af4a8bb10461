// Stand-in for the analytics upload server: HTTP on 127.0.0.1, a free port. It keeps each body it
// receives and answers {"appId": id} to a per-app upload, else {"reportMode": M}.
package stub;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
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
        server.createContext("/", exchange -> CodeTableServer.handle(exchange, this::answer));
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

    private JSONObject answer(JSONObject request) throws Exception {
        received.add(request);
        JSONObject response = new JSONObject();
        if (request.has("appId")) {
            response.put("appId", request.getInt("appId"));
        } else {
            response.put("reportMode", reportMode);
        }
        return response;
    }
}
