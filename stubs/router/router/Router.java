package router;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for the Wi-Fi hotspot router, a device: a small HTTP server on 127.0.0.1 that serves
 * the router's three XML pages from files in a folder, read anew on each request, and 404 for
 * anything else.
 *
 * Run: java stubs/router/router/Router.java PORT DIR
 */
public class Router {

    /** Each page the router serves, and the file in DIR that holds it. */
    static final Map<String, String> PAGES = Map.of(
            "/api/monitoring/status", "status.xml",
            "/api/monitoring/traffic-statistics", "traffic-statistics.xml",
            "/api/device/information", "information.xml");

    public static void main(String[] args) throws IOException {
        HttpServer server = serve(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Router stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", pages from " + args[1]);
    }

    /** Starts the server on the port (0 takes a free one) and returns it. */
    public static HttpServer serve(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String file = PAGES.get(exchange.getRequestURI().getPath());
            Path page = file == null ? null : dir.resolve(file);
            if (!"GET".equals(exchange.getRequestMethod()) || page == null || !Files.isReadable(page)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(page);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
