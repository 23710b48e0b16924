/*
 * Mutable holder for one notification's id and message, which the controller returns as JSON
 * fields.
 */
package briteno.notifications;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Notification {

    private Long id;
    private String message;
}
