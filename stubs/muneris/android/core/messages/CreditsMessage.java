// Stand-in for the Muneris SDK's CreditsMessage.
package muneris.android.core.messages;

/**
 * Credits granted to the player, with the reason.
 */
public class CreditsMessage implements Message {
    private final int mCredits;
    private final String mReason;

    public CreditsMessage(int credits, String reason) {
        mCredits = credits;
        mReason = reason;
    }

    public MessageType getType() {
        return MessageType.Credits;
    }

    public int getCredits() {
        return mCredits;
    }

    public String getReason() {
        return mReason;
    }
}
