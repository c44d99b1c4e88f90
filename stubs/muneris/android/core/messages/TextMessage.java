// Stand-in for the Muneris SDK's TextMessage.
package muneris.android.core.messages;

/**
 * A text message with a subject.
 */
public class TextMessage implements Message {
    private final String mSubject;
    private final String mText;

    public TextMessage(String subject, String text) {
        mSubject = subject;
        mText = text;
    }

    public MessageType getType() {
        return MessageType.Text;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getText() {
        return mText;
    }
}
