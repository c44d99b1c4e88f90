// Stand-in for MoPub's MoPubView (ad banner); no ad server is here, so the banner is blank.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * A blank 320x50 dp banner drawn in a plain solid colour.
 */
public class MoPubView extends View {
    public MoPubView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    /** Width in dp. */
    public int getAdWidth() {
        // Fixed, unlike the library's served ad size.
        return 320;
    }

    /** Height in dp. */
    public int getAdHeight() {
        return 50;
    }
}
