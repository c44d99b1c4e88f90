// Stand-in for the Muneris SDK's MunerisContext.
package muneris.android.core;

/**
 * What Muneris knows of the app and device.
 */
public class MunerisContext {
    private final DeviceId mDeviceId;

    MunerisContext(DeviceId deviceId) {
        mDeviceId = deviceId;
    }

    public DeviceId getDeviceId() {
        return mDeviceId;
    }
}
