package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalmevia.billing.InAppPurchaseManager;
import com.dalmevia.billing.InAppPurchaseService;

import muneris.android.core.Muneris;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches the game's activity as Android does (README), and the launch job's test.
 * Other tests launch through {@link #launch()}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    /**
     * Does the host's part that Robolectric skips (binding InAppPurchaseService), then creates,
     * starts and resumes the activity, gives it window focus and runs what it posted.
     */
    public static ActivityController<DCPortableGameClient> launch()
    {
        ShadowLog.stream = System.out;
        // The in-app purchase singleton outlives an activity; a new launch makes a new one.
        ReflectionHelpers.setStaticField(InAppPurchaseManager.class, "inAppPurchaseManager", null);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, InAppPurchaseService.class);
        InAppPurchaseService service = Robolectric.buildService(InAppPurchaseService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, InAppPurchaseService.class), service.onBind(intent));
        ActivityController<DCPortableGameClient> controller = Robolectric.buildActivity(DCPortableGameClient.class)
                .create().start().resume().visible().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void launchesTheGame()
    {
        DCPortableGameClient activity = launch().get();
        int id = activity.getResources().getIdentifier("main_layout", "id", activity.getPackageName());
        View main = activity.findViewById(id);
        assertEquals(RelativeLayout.class, main.getClass());
        Cocos2dxGLSurfaceView gl = (Cocos2dxGLSurfaceView) ((RelativeLayout) main).getChildAt(0);
        assertTrue(ReflectionHelpers.getField(gl, "mTextField") instanceof Cocos2dxEditText);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(Muneris.isReady());
        Object adapter = ReflectionHelpers.getField(InAppPurchaseManager.sharedManager(), "inAppPurchaseAdapter");
        assertNotNull(ReflectionHelpers.getField(adapter, "mService"));
        // The build is unsigned, so the signature check fails and the activity finishes.
        assertTrue(activity.isFinishing());
    }
}
