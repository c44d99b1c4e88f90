// Stand-in for cocos2d-x's Cocos2dxActivity (Java side of the cocos2d-x engine), with only what the game's activity uses.
package org.cocos2dx.lib;

import android.support.v4.app.FragmentActivity;

/**
 * Base activity of the game: a support-v4 FragmentActivity that keeps the package name it is given.
 */
public class Cocos2dxActivity extends FragmentActivity {
    private String mPackageName;

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }
}
