/*
 * Binds to port 0 so the system picks a free port; url() reads the bound port back, and stop(0)
 * shuts down without waiting.
 */
package com.calsator.libs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// A stand-in for the ad server, on 127.0.0.1: /ad answers with adBody and adStatus,
// /download/* with a small file, anything else with 200. Each request line is recorded.
public class StubAdServer implements HttpHandler {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String adBody = "[]";
    public volatile int adStatus = 200;
    private final HttpServer server;

    public StubAdServer() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestURI().toString();
        this.requests.add(line);
        boolean ad = line.startsWith("/ad");
        byte[] body = (ad ? this.adBody : line.startsWith("/download/") ? "APK FILE" : "").getBytes("UTF-8");
        exchange.sendResponseHeaders(ad ? this.adStatus : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    public void stop() {
        this.server.stop(0);
    }
}
