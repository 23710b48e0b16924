/*
 * Stand-in for the remote notifications API, for local runs only. Start it with
 * java stubs/NotificationsApiStub.java <port> <dir>. It answers GET /api/external/notifications:
 * a basic-auth user and password that match a line of <dir>/users.properties get 200 with the JSON
 * in <dir>/<client-id>.json; a missing or wrong Authorization header gets 401.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

public class NotificationsApiStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args[1]);
        Properties users = new Properties();
        try (FileReader reader = new FileReader(dir.resolve("users.properties").toFile(), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/external/notifications", exchange -> {
            String clientId = authenticatedClientId(exchange, users);
            if (clientId == null) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] body = Files.readAllBytes(dir.resolve(clientId + ".json"));
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Notifications API stub listening on port " + port);
    }

    private static String authenticatedClientId(HttpExchange exchange, Properties users) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            return credentials.length == 2 && credentials[1].equals(users.getProperty(credentials[0])) ? credentials[0] : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
