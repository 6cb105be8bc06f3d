/*
 * Stand-in for the hosted coach server: a licence server on a loopback port that whitelists
 * nobody and refuses every licence key, trial, usage query and coach request, whatever the
 * request says. It prints each request's path, headers and body.
 * Start: java -cp stubs/target/solvovan-stubs.jar standin.coach.CoachServer [PORT] (default 8787).
 */
package standin.coach;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * main reads an optional port from the first argument and passes it, with System.out, to start.
 * start binds a JDK HttpServer to the loopback address and sends every path through one handler on
 * the root context. The handler logs the request first, then picks a fixed status and JSON reply
 * by exact path alone, so the method, headers and body never change the answer. start returns the
 * running server, so callers other than main can supply their own log stream and stop it later.
 */
public final class CoachServer {
    private CoachServer() {}

    public static void main(String[] args) throws IOException {
        // A port argument that is not a number throws NumberFormatException here, before anything
        // is bound.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port, System.out);
        // Printed only after start returns, so it appears once the socket is bound and accepting.
        System.out.println("[coach] Licence server stand-in on http://localhost:" + port);
    }

    public static HttpServer start(int port, PrintStream log) throws IOException {
        // Backlog 0 lets the JDK pick its default queue length, and a port already in use makes
        // create throw an IOException.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Read whole as UTF-8 only so it can be logged; no route looks at it.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Locking the log stream keeps each request's block of lines together if several
            // exchanges are handled at once.
            synchronized (log) {
                log.println("[coach] " + exchange.getRequestMethod() + " " + path);
                exchange.getRequestHeaders().forEach((name, values) -> log.println("[coach]   " + name + ": " + String.join(", ", values)));
                log.println("[coach]   body: " + body);
                log.flush();
            }
            int status;
            String reply;
            // getPath drops the query, so GET /v1/usage?x=1 still gets 401, while a trailing slash
            // or other letter case falls to 404.
            switch (path) {
                case "/v1/whitelist/check" -> {
                    status = 200;
                    reply = "{\"whitelisted\":false}";
                }
                case "/v1/trial/start" -> {
                    status = 403;
                    reply = "{\"error\":\"Free trials are not available from this server.\"}";
                }
                case "/v1/usage", "/v1/coach/review", "/v1/coach/chat" -> {
                    status = 401;
                    reply = "{\"error\":\"License key not recognised.\"}";
                }
                default -> {
                    status = 404;
                    reply = "{\"error\":\"Unknown endpoint.\"}";
                }
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, so it matches what is written; closing the body
            // stream then ends the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
