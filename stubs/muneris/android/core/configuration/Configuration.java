// Stand-in for the Muneris SDK's Configuration (the app's api key and bundle configuration).
package muneris.android.core.configuration;

/**
 * Supplied by the app, named by the manifest meta-data {@code muneris.configuration}.
 */
public interface Configuration {
    String getApiKey();

    /** The bundle configuration as JSON text. */
    String getBundleConfiguration();
}
