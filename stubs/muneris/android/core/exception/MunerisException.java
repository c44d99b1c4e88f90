// Stand-in for the Muneris SDK's MunerisException.
package muneris.android.core.exception;

/**
 * An error reported by Muneris.
 */
public class MunerisException extends Exception {
    public MunerisException(String message) {
        super(message);
    }
}
