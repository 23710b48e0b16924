/*
 * Serves GET /notifications/{clientId}, binding the path segment to a ClientId by constant name
 * (EDUID_LOGIN, not eduid-login) and handing it with the dismissed cookie to the service, whose
 * list is returned as JSON.
 */
package briteno.notifications;

import jakarta.servlet.http.Cookie;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
public class NotificationsController {

    private final NotificationsService notificationsService;

    @GetMapping("/notifications/{clientId}")
    public List<Notification> notifications(@PathVariable ClientId clientId,
                                            @CookieValue(NotificationsService.DISMISSED_NOTIFICATIONS_COOKIE_NAME) Optional<Cookie> dismissedCookie) {
        // The cookie parameter is an Optional, so Spring treats it as not required: a request
        // without it reaches the service with an empty Optional instead of failing.
        return notificationsService.outstandingNotifications(clientId, dismissedCookie);
    }
}
