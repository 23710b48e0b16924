/*
 * Runs the whole application against a local JDK HttpServer that serves three notifications,
 * setting notifications.base-url to that server's port before the context starts. The tests show
 * that the service fetches the list with per-client basic auth. They also show it drops ids named
 * in the dismissed-notifications cookie, ignores a cookie it cannot parse, and answers an empty
 * list when the server refuses.
 */
package briteno.notifications;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class NotificationsControllerTest {

    /**
     * Started during class initialisation, so the port already exists when the dynamic property
     * supplier is read; this class never stops it.
     */
    private static final HttpServer REMOTE = startRemote();

    @Autowired
    private MockMvc mockMvc;

    @DynamicPropertySource
    static void remoteBaseUrl(DynamicPropertyRegistry registry) {
        // The supplier is evaluated while the context is built, after the static server above has
        // bound its port.
        registry.add("notifications.base-url", () -> "http://localhost:" + REMOTE.getAddress().getPort());
    }

    // Answers only eduid-login with the password from application.yml; everything else gets 401.
    private static HttpServer startRemote() {
        try {
            // Port 0 lets the operating system pick a free port, so runs do not clash; a backlog
            // of 0 means the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // Encoded the way a basic-auth client encodes user:password, so a 200 proves the
            // service sent the hyphenated identifier string, not the enum name, together with its
            // configured password.
            String expected = "Basic " + Base64.getEncoder().encodeToString("eduid-login:login-secret".getBytes(StandardCharsets.UTF_8));
            server.createContext("/api/external/notifications", exchange -> {
                byte[] body = "[{\"id\":1,\"message\":\"a\"},{\"id\":2,\"message\":\"b\"},{\"id\":3,\"message\":\"c\"}]".getBytes(StandardCharsets.UTF_8);
                if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    // The exact body length is declared before writing, so the client knows where
                    // the JSON ends.
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    // A length of -1 tells HttpServer that the 401 has no body.
                    exchange.sendResponseHeaders(401, -1);
                }
                // Closing on both branches completes the exchange and frees the connection.
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            // Wrapping lets the checked exception escape the static initialiser; class loading
            // then fails and no test runs.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void remoteNotificationsLessDismissed() throws Exception {
        // Without a cookie all three ids come back; contains also checks the order 1, 2, 3.
        mockMvc.perform(get("/notifications/EDUID_LOGIN"))
                .andExpect(jsonPath("$[*].id", contains(1, 2, 3)));
        // The value is URL-encoded [1,2]; only id 3 remains, so the service decodes the cookie and
        // reads it as a JSON array of ids.
        mockMvc.perform(get("/notifications/EDUID_LOGIN").cookie(new Cookie("dismissed-notifications", "%5B1%2C2%5D")))
                .andExpect(jsonPath("$[*].id", contains(3)));
        // A cookie that is not JSON counts as no dismissals rather than an error.
        mockMvc.perform(get("/notifications/EDUID_LOGIN").cookie(new Cookie("dismissed-notifications", "not-json")))
                .andExpect(jsonPath("$[*].id", contains(1, 2, 3)));
    }

    @Test
    void remoteRefusalGivesEmptyList() throws Exception {
        // Only eduid-login's credentials pass, so this client gets 401, and the endpoint answers
        // [] instead of an error status.
        mockMvc.perform(get("/notifications/EDUID_MIJN"))
                .andExpect(jsonPath("$", empty()));
    }
}
