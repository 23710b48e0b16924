/*
 * Supplies the notifications shown for a ClientId. For each configured client it either fetches a
 * list over HTTP with basic auth or, when the API is disabled, serves a list read from classpath
 * JSON at startup. outstandingNotifications wraps that fetch, drops the ids listed in a
 * URL-encoded JSON cookie, and turns any runtime failure into an empty list. The user map, the
 * HTTP client and the mock lists are built once in the constructor and are only read afterwards.
 */
package briteno.notifications;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.Cookie;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import briteno.remote.RestClientFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service
@EnableConfigurationProperties(NotificationsApiConfiguration.class)
public class NotificationsService {

    private final static Log LOG = LogFactory.getLog(NotificationsService.class);

    public static final String DISMISSED_NOTIFICATIONS_COOKIE_NAME = "dismissed-notifications";

    /**
     * Keyed by each user's own client id; Collectors.toMap throws IllegalStateException if two
     * configured users share a client id, so a duplicate stops startup.
     */
    private final Map<ClientId, NotificationUser> notificationUserMap;
    private final RestClient restClient;
    private final String baseUrl;
    private final boolean enabled;
    private final Map<ClientId, List<Notification>> mockNotifications;
    private final ObjectMapper objectMapper;

    @SneakyThrows
    public NotificationsService(NotificationsApiConfiguration notificationsApiConfiguration, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.baseUrl = notificationsApiConfiguration.getBaseUrl() + "/api/external/notifications";
        this.notificationUserMap = notificationsApiConfiguration.getUsers().stream()
                .collect(Collectors.toMap(NotificationUser::getClientId, Function.identity()));
        this.enabled = notificationsApiConfiguration.isEnabled();
        this.restClient = RestClientFactory.buildRestClient();
        TypeReference<List<Notification>> valueTypeRef = new TypeReference<>() {
        };
        // The mock lists are read even when the API is enabled, and this map holds only the
        // EDUID_LOGIN and EDUID_MIJN keys.
        this.mockNotifications = Map.of(
                ClientId.EDUID_LOGIN, objectMapper.readValue(new ClassPathResource("notifications/login.notification.json").getInputStream(), valueTypeRef),
                ClientId.EDUID_MIJN, objectMapper.readValue(new ClassPathResource("notifications/mijn.notification.json").getInputStream(), valueTypeRef)
        );
    }

    public List<Notification> notifications(ClientId clientId) {
        NotificationUser notificationUser = notificationUserMap.get(clientId);
        // The configured-user check runs before the enabled check, so an unconfigured client fails
        // even in mock mode.
        if (notificationUser == null) {
            throw new IllegalArgumentException("No notifications user configured for " + clientId.getClientId());
        }
        if (!enabled) {
            return mockNotifications.get(clientId);
        }
        // Basic auth uses the client id string as user name and the configured password, and the
        // response body is deserialized into the declared List<Notification> return type.
        return restClient.get()
                .uri(baseUrl)
                .headers(headers -> headers.setBasicAuth(notificationUser.getClientId().getClientId(), notificationUser.getPassword()))
                .retrieve()
                .body(new ParameterizedTypeReference<>() {
                });
    }

    public List<Notification> outstandingNotifications(ClientId clientId, Optional<Cookie> dismissedCookie) {
        try {
            List<Notification> notifications = notifications(clientId);
            if (notifications == null || notifications.isEmpty()) {
                return List.of();
            }
            Set<Long> dismissedIds = dismissedIds(dismissedCookie);
            return notifications.stream()
                    .filter(notification -> !dismissedIds.contains(notification.getId()))
                    .toList();
        } catch (RuntimeException rte) {
            LOG.warn("Could not fetch notifications for " + clientId.getClientId(), rte);
            return List.of();
        }
    }

    private Set<Long> dismissedIds(Optional<Cookie> dismissedCookie) {
        if (dismissedCookie.isEmpty()) {
            return Set.of();
        }
        try {
            // Example: the cookie value %5B1%2C2%5D decodes to [1,2]; with notifications 1, 2 and
            // 3, the filter in outstandingNotifications returns only 3.
            String value = URLDecoder.decode(dismissedCookie.get().getValue(), StandardCharsets.UTF_8);
            return new HashSet<>(objectMapper.readValue(value, new TypeReference<List<Long>>() {
            }));
        } catch (Exception e) {
            LOG.debug("Invalid dismissed-notifications cookie", e);
            return Set.of();
        }
    }
}
