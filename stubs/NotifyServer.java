/*
 * Stand-in for the app's notify server (BASE_URL), which can't be had here. It serves only what
 * NotifyService calls: POST /api/notify/device and the server-sent-events stream
 * GET /api/notify/stream?since=N, both behind "Authorization: Bearer TOKEN".
 * Run: java stubs/NotifyServer.java PORT TOKEN; each non-empty line typed on standard input is the
 * data of a new event (JSON with title, body, url). Events are numbered 1, 2, 3, ...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NotifyServer {
    /** The JSON bodies of the device registrations received, in order. */
    public final List<String> devices = new CopyOnWriteArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final String token;
    private final HttpServer http;
    // Each open stream holds a thread of its own.
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private boolean stopped;

    public NotifyServer(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/api/notify/device", this::device);
        http.createContext("/api/notify/stream", this::stream);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Adds an event with the given data; open streams send it at once. */
    public synchronized void add(String data) {
        events.add(data);
        notifyAll();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        pool.shutdownNow();
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        if (("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) return true;
        ex.sendResponseHeaders(401, -1);
        ex.close();
        return false;
    }

    private void device(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        devices.add(body);
        System.out.println("device " + body);
        ex.sendResponseHeaders(204, -1);
        ex.close();
    }

    private void stream(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String query = ex.getRequestURI().getQuery();
        int sent = query != null && query.startsWith("since=") ? Integer.parseInt(query.substring(6)) : 0;
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                String data;
                synchronized (this) {
                    while (!stopped && sent >= events.size()) wait();
                    if (stopped) return;
                    data = events.get(sent++);
                }
                out.write(("id: " + sent + "\ndata: " + data + "\n\n").getBytes(UTF_8));
                out.flush();
            }
        } catch (InterruptedException e) {
            // The server is stopping.
        }
    }

    public static void main(String[] args) throws IOException {
        NotifyServer server = new NotifyServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("listening on http://127.0.0.1:" + server.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.add(line.trim());
        }
    }
}
