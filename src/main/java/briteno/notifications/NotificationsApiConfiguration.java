/*
 * Binds properties under the notifications prefix: the remote base URL, an enabled flag, and a
 * per-client users list that starts empty, not null, when none are configured.
 */
package briteno.notifications;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "notifications")
@Getter
@Setter
public class NotificationsApiConfiguration {

    private String baseUrl;
    private boolean enabled;
    private List<NotificationUser> users = new ArrayList<>();
}
