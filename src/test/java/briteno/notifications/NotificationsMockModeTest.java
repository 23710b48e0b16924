/*
 * Starts the application with notifications disabled and a user configured only for EDUID_LOGIN.
 * The tests show that the service then serves its own list, which is filtered by the dismissed
 * cookie as well. An unconfigured client gets an empty list over HTTP, but an
 * IllegalArgumentException when the service is called directly. Two users with the same client id
 * make startup fail.
 */
package briteno.notifications;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import briteno.Application;

import jakarta.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(properties = {"notifications.enabled=false", "notifications.users[0].client-id=EDUID_LOGIN"})
@AutoConfigureMockMvc
class NotificationsMockModeTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private NotificationsService notificationsService;

    @Test
    void mockNotificationsLessDismissed() throws Exception {
        // %5B1%5D is [1]; dropping id 1 leaves exactly id 2, so the list served here holds ids 1
        // and 2 and no others.
        mockMvc.perform(get("/notifications/EDUID_LOGIN").cookie(new Cookie("dismissed-notifications", "%5B1%5D")))
                .andExpect(jsonPath("$[*].id", contains(2)));
    }

    @Test
    void unconfiguredClient() throws Exception {
        mockMvc.perform(get("/notifications/EDUID_MIJN"))
                .andExpect(jsonPath("$", empty()));
        // Over HTTP the failure for a client without a configured user is turned into [], while
        // notifications(...) called directly still throws.
        assertThrows(IllegalArgumentException.class, () -> notificationsService.notifications(ClientId.EDUID_MIJN));
    }

    @Test
    void duplicateClientIdStopsStartup() {
        // A separate context is built so that the bad configuration does not affect the shared
        // test context.
        SpringApplication application = new SpringApplication(Application.class);
        // No web server is started, since only the binding and validation at startup matter here.
        application.setWebApplicationType(WebApplicationType.NONE);
        // Both users entries bind to EDUID_LOGIN, which must abort startup.
        Exception e = assertThrows(Exception.class, () -> application.run(
                "--notifications.users[0].client-id=EDUID_LOGIN", "--notifications.users[1].client-id=EDUID_LOGIN"));
        // Spring wraps the startup failure; only the root cause is checked, and it must be an
        // IllegalStateException.
        assertInstanceOf(IllegalStateException.class, NestedExceptionUtils.getRootCause(e));
    }
}
