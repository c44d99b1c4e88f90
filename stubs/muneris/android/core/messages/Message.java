// Stand-in for the Muneris SDK's Message.
package muneris.android.core.messages;

/**
 * A message sent to the player through Muneris.
 */
public interface Message {
    MessageType getType();
}
