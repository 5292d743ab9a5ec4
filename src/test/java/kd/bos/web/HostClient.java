package kd.bos.web;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Starts the host once on a free port and calls it over HTTP, as its users do. */
public final class HostClient {
    /** What the stand-in services wrote to the log. */
    public static final List<String> LOGS = new CopyOnWriteArrayList<>();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final Logger SERVICE_LOG = Logger.getLogger("kd.bos.service");
    /**
     * Null until the host starts; it is set once under the class lock in base().
     */
    private static String base;

    /** The host's address, starting it on the first call. */
    public static synchronized String base() throws Exception {
        if (base == null) {
            // Port 0 lets the OS pick a free port, and the real port is read back from the first
            // connector.
            Server server = HostServer.start(0);
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // The handler is attached only on the first start, so each record is captured once.
            // Tests clear LOGS instead of detaching it.
            SERVICE_LOG.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    LOGS.add(record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
        return base;
    }

    /** The answer's JSON (an array under "array"), with the HTTP status under "_http". Headers come as name, value. */
    public static JSONObject call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers must come in name/value pairs; an odd count fails on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Only bodies starting with [ or { are parsed, and (?s) lets the match span newlines.
        // Empty or plain-text bodies leave json null.
        Object json = response.body().matches("(?s)[\\[{].*") ? JSON.parse(response.body()) : null;
        JSONObject result = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
        // An object answer is returned as it is; an array goes under "array".
        result.put("array", json instanceof JSONObject ? null : json);
        result.put("_http", response.statusCode());
        return result;
    }

    /** A call as user 1001, who may call APIs. */
    public static JSONObject asUser(String method, String path, String body, String... headers) throws Exception {
        String[] all = new String[headers.length + 2];
        all[0] = "X-Api-User";
        all[1] = "1001";
        // The caller's headers follow the user header.
        System.arraycopy(headers, 0, all, 2, headers.length);
        return call(method, path, body, all);
    }

    /** Runs the action with a system property set, then restores it. */
    public static void withProperty(String key, String value, ThrowingRunnable action) throws Exception {
        // setProperty returns the previous value, or null if the key was unset. Clearing in that
        // case leaves the key unset for later tests, and nested calls restore in reverse order.
        String old = System.setProperty(key, value);
        try {
            action.run();
        } finally {
            if (old == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, old);
            }
        }
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
