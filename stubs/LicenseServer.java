// Stand-in for the licence server, a host that this project cannot include. It activates nothing:
// every request is answered with a refusal, "-1", and printed.
// Run: java stubs/LicenseServer.java [PORT]   (default 8080; the app's "License" preference
// "ServerUrl" points at it, e.g. http://127.0.0.1:8080/cgi-bin/check_lic.pl)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] answer = "-1".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("licence stand-in listening on 127.0.0.1:" + port);
    }
}
