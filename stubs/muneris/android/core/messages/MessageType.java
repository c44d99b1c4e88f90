// Stand-in for the Muneris SDK's MessageType.
package muneris.android.core.messages;

/**
 * Kinds of Muneris messages.
 */
public enum MessageType {
    Credits, Text
}
