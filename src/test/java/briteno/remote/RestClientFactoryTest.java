/*
 * Checks that a RestClient built by RestClientFactory with the arguments 1000 and 300 gives up on
 * a server that never answers, raising ResourceAccessException instead of waiting forever.
 */
package briteno.remote;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.ResourceAccessException;

class RestClientFactoryTest {

    @Test
    void silentServerHitsResponseTimeout() throws Exception {
        // The socket is never accepted, so the request is sent but no answer ever comes.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The operating system completes the TCP connect through the socket's backlog, so only
            // a read timeout can end the call; assertTimeoutPreemptively aborts after five
            // seconds, so a missing timeout fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(ResourceAccessException.class,
                    () -> RestClientFactory.buildRestClient(1_000, 300).get()
                            .uri("http://localhost:" + silent.getLocalPort())
                            .retrieve()
                            .toBodilessEntity()));
        }
    }
}
