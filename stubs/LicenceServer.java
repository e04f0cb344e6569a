// Stand-in for the licence server (not the real one): an HTTP server on this machine that
// refuses every licence. Start: java stubs/LicenceServer.java [port]  (default 8080)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/licence", exchange -> {
            byte[] answer = "refused".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("licence stand-in on http://127.0.0.1:" + port + "/licence (refuses every licence)");
    }
}
