package app.core;

/**
 * Text for an answer of the app's web API.
 */
public final class ActivityIntents {
    private ActivityIntents() {
    }

    /**
     * The server's own message for an answer; when it sends none, its message id stands in, and
     * an answer with neither gives "".
     */
    public static String getStatusMessage(AppContext context, String messageId, String message) {
        if (message != null && !message.isEmpty()) {
            return message;
        }
        return messageId != null ? messageId : "";
    }
}
