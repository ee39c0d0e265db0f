/*
 * One feedback message with the sender's name and email, all null until set.
 */
package dorberix.verbtex.backend.model;

public class SendFeedbackData {
    public String name = null;
    public String email = null;
    public String message = null;
}
