package stubs.feedback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the support kit's feedback API (an outside server that can't be had). A small HTTP
 * server on loopback: a POST with the API key it was started with and a feedback that carries a
 * message or attachments is kept and answered {"status":"success"}; anything else is answered
 * with a failure status and its reason, the shape FeedbackBackend parses.
 * <p>
 * Start: {@code new FeedbackApiStandIn(key).start()}; the app is pointed at {@link #getUrl()}
 * through the system property {@code appsupportkit.feedback.endpoint}.
 */
public class FeedbackApiStandIn {

    private final String apiKey;
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public FeedbackApiStandIn(String apiKey) {
        this.apiKey = apiKey;
    }

    public FeedbackApiStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/prod", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/prod";
    }

    /** The feedbacks accepted so far, as posted. */
    public List<JsonObject> getReceived() {
        return received;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String status = "success";
        String reason = "";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = "failure";
            reason = "method not allowed";
        } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            status = "failure";
            reason = "invalid api key";
        } else {
            JsonObject feedback = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
            boolean hasMessage = feedback.has("userMessage")
                    && !feedback.get("userMessage").getAsString().trim().isEmpty();
            boolean hasFiles = feedback.has("base64files") && feedback.getAsJsonArray("base64files").size() > 0;
            if (hasMessage || hasFiles) {
                received.add(feedback);
            } else {
                status = "failure";
                reason = "feedback has no message or attachment";
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("reason", reason);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders("success".equals(status) ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString(StandardCharsets.UTF_8.name());
    }
}
