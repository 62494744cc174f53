/*
 * STAND-IN for an outside program: the report/ad server that DeviceReporter calls. A local HTTP
 * server (JDK com.sun.net.httpserver) on 127.0.0.1. POST /report answers an ad in the shape
 * AdResponseHandler reads (status 1, data.rc 70200, data.ads[0] with img, monitor, action_type,
 * landing), built from the JSON it was sent. Every other request (impression, click, install
 * monitor, image) is recorded in hits() and answered 200. Test class path only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportServer {
    private final HttpServer server;
    private final List<String> hits = new CopyOnWriteArrayList<>();

    public ReportServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base address, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Paths and queries of the requests other than /report, in arrival order. */
    public List<String> hits() {
        return hits;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if ("/report".equals(path)) {
            try {
                body = ad(new JSONObject(read(ex.getRequestBody()))).toString().getBytes("UTF-8");
            } catch (Exception e) {
                body = "{\"status\":0}".getBytes("UTF-8");
            }
        } else {
            hits.add(ex.getRequestURI().toString());
            body = new byte[0];
        }
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject ad(JSONObject sent) throws Exception {
        String q = "?type=" + sent.optString("type") + "&pkg=" + sent.optString("pkg") + "&plugin=" + sent.optString("plugin");
        JSONObject monitor = new JSONObject()
                .put("impress_urls", new JSONArray().put(url() + "impress" + q))
                .put("click_urls", new JSONArray().put(url() + "click" + q));
        JSONObject ad = new JSONObject()
                .put("img", new JSONObject().put("url", url() + "img/" + sent.optString("plugin") + ".png"))
                .put("monitor", monitor)
                .put("action_type", 2)
                .put("landing", url() + "landing" + q);
        return new JSONObject().put("status", 1)
                .put("data", new JSONObject().put("rc", 70200).put("ads", new JSONArray().put(ad)));
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
