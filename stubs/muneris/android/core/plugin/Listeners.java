// Stand-in for the Muneris SDK's plugin Listeners.
package muneris.android.core.plugin;

import android.view.View;

import java.util.List;

import muneris.android.core.exception.MunerisException;
import muneris.android.core.messages.Message;

/**
 * Callbacks of Muneris ads, takeovers, messages and offers.
 */
public class Listeners {
    /** Told when a banner ad loads, fails or closes. */
    public interface AdListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(String errorMessage);

        void onBannerClosed(View bannerView);
    }

    /** Told how a takeover loads and when it is dismissed. */
    public interface TakeoverListener {
        void didFailedToLoadTakeover();

        void didFinishedLoadingTakeover();

        void onDismissTakeover();

        boolean shouldShowTakeover();
    }

    /** Told which messages wait for the player. */
    public interface MessagesListener {
        void onMessagesReceived(List<Message> messages);

        void onMessagesFailed(MunerisException e);
    }

    /** Offers are shown as a takeover and grant credits through messages. */
    public interface OffersListener extends TakeoverListener, MessagesListener {
    }
}
