// Stand-in for the push message that Firebase Cloud Messaging delivers; its SDK is not served here.
package unnamed;

public final class wp1 {
    private final String messageId;

    public wp1(String messageId) {
        this.messageId = messageId;
    }

    /** The message id. */
    public String b() {
        return messageId;
    }
}
