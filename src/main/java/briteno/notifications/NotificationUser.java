/*
 * Pairs one client with its password, as an entry of the configured notifications users list.
 */
package briteno.notifications;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NotificationUser {

    private ClientId clientId;
    private String password;
}
