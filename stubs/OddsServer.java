// Stand-in for the odds server whose fixed URL AnalysisActivity fetches, which can't be reached
// here. It answers GET /draw/events/type/football on loopback with the events JSON read from the
// file named on its command line: java stubs/OddsServer.java PORT FILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class OddsServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/draw/events/type/football", exchange -> {
            byte[] body = Files.readAllBytes(Path.of(args[1]));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
