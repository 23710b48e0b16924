/*
 * Lists the two clients, each paired with a hyphenated identifier string exposed through a
 * generated getter.
 */
package briteno.notifications;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum ClientId {

    EDUID_LOGIN("eduid-login"),
    EDUID_MIJN("eduid-mijn");

    private final String clientId;
}
