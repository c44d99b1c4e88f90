// Stand-in for the Muneris SDK's Muneris entry point (ads, offers, takeovers, messages, events, api);
// no Muneris server is here, so every call answers its listener at once (a banner on the main thread).
package muneris.android.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import muneris.android.core.api.ApiManager;
import muneris.android.core.configuration.Configuration;
import muneris.android.core.messages.Message;
import muneris.android.core.messages.MessageType;
import muneris.android.core.plugin.Listeners.AdListener;
import muneris.android.core.plugin.Listeners.MessagesListener;
import muneris.android.core.plugin.Listeners.OffersListener;
import muneris.android.core.plugin.Listeners.TakeoverListener;

import org.json.JSONObject;

/**
 * Muneris, made ready by {@link #onCreate} from the app's Configuration.
 */
public class Muneris {
    private static final String TAG = "Muneris";

    /** Set by {@link #onCreate}; null before. */
    public static Muneris INSTANCE = null;

    private final String mApiKey;
    private final JSONObject mBundleConfiguration;
    private final Envars mEnvars;
    private final MunerisContext mMunerisContext;
    private final ApiManager mApiManager = new ApiManager();

    private Muneris(Activity activity, Configuration configuration) throws Exception {
        mApiKey = configuration.getApiKey();
        mBundleConfiguration = new JSONObject(configuration.getBundleConfiguration());
        mEnvars = new Envars(mBundleConfiguration.optJSONObject("envars"));
        mMunerisContext = new MunerisContext(new DeviceId(activity.getApplicationContext()));
    }

    /**
     * Creates the Configuration class named by the manifest meta-data {@code muneris.configuration}
     * and reads its api key and bundle configuration; a failure is logged and leaves Muneris not ready.
     */
    public static void onCreate(Activity activity) {
        try {
            String name = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("muneris.configuration");
            Configuration configuration = (Configuration) Class.forName(name).newInstance();
            INSTANCE = new Muneris(activity, configuration);
            Log.i(TAG, "ready, api key \"" + INSTANCE.mApiKey + "\"");
        } catch (Exception e) {
            Log.e(TAG, "no configuration", e);
        }
    }

    public static boolean isReady() {
        return INSTANCE != null;
    }

    public static void addCallback(Object callback) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** The bundle configuration read in {@link #onCreate}. */
    public JSONObject getBundleConfiguration() {
        return mBundleConfiguration;
    }

    public Envars getEnvars() {
        return mEnvars;
    }

    public MunerisContext getMunerisContext() {
        return mMunerisContext;
    }

    public ApiManager getApiManager() {
        return mApiManager;
    }

    /** Hands the listener a new blank banner on the main thread, as an ad SDK does. */
    public static void loadAd(String zone, final AdListener listener, final Activity activity) {
        Log.i(TAG, "loadAd " + zone);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onBannerLoaded(new MoPubView(activity));
            }
        });
    }

    /** Loads a blank takeover and dismisses it at once if the listener wants it shown. */
    public static void loadTakeover(String zone, TakeoverListener listener, Activity activity) {
        Log.i(TAG, "loadTakeover " + zone);
        listener.didFinishedLoadingTakeover();
        if (listener.shouldShowTakeover()) {
            listener.onDismissTakeover();
        }
    }

    /** No messages are waiting. */
    public static void checkMessages(MessagesListener listener, MessageType... types) {
        Log.i(TAG, "checkMessages " + Arrays.toString(types));
        listener.onMessagesReceived(new ArrayList<Message>());
    }

    public static boolean hasOffers() {
        return false;
    }

    public static boolean hasMoreApps() {
        return false;
    }

    public static void showOffers(OffersListener listener, Activity activity) {
        Log.i(TAG, "showOffers");
    }

    public static void showMoreApps(Activity activity) {
        Log.i(TAG, "showMoreApps");
    }

    public static void showCustomerSupport(Activity activity) {
        Log.i(TAG, "showCustomerSupport");
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, "logEvent " + eventName + " " + params);
    }

    public static void actionComplete(String action) {
        Log.i(TAG, "actionComplete " + action);
    }
}
