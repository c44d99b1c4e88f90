package com.velvovan.DCPortableGameClient;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalmevia.billing.InAppPurchaseManager;
import com.dalmevia.billing.InAppPurchaseService;

import java.util.ArrayList;
import java.util.List;

import muneris.android.core.Muneris;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches the game's activity as Android does (README), and the launch job's test.
 * Other tests launch through {@link #launch()}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LaunchTest.ShadowGame.class, LaunchTest.ShadowBridge.class})
public class LaunchTest
{
    // Static because the shadow methods are static; tests clear it after launching.
    static List<String> sGame = new ArrayList<String>();

    /** What the game is told of the window focus. */
    @Implements(DCPortableGameClient.class)
    public static class ShadowGame extends ShadowActivity
    {
        @Implementation
        protected static void nativeOnWindowFocusChanged(boolean focused)
        {
            sGame.add("focus " + focused);
        }
    }

    /** The messages the game is handed. */
    @Implements(MunerisBridge.class)
    public static class ShadowBridge
    {
        @Implementation
        protected static void didReceivedMessagesJNI(String messages)
        {
            sGame.add("messages " + messages);
        }
    }

    /**
     * Does the host's part that Robolectric skips (binding InAppPurchaseService), then creates,
     * starts and resumes the activity, gives it window focus and runs what it posted.
     */
    public static ActivityController<DCPortableGameClient> launch()
    {
        // Sends log output to stdout.
        ShadowLog.stream = System.out;
        // The in-app purchase singleton outlives an activity; a new launch makes a new one.
        ReflectionHelpers.setStaticField(InAppPurchaseManager.class, "inAppPurchaseManager", null);
        Application app = RuntimeEnvironment.getApplication();
        // Lets the activity's bind to InAppPurchaseService reach a real service instance;
        // launchesTheGame checks mService.
        Intent intent = new Intent(app, InAppPurchaseService.class);
        InAppPurchaseService service = Robolectric.buildService(InAppPurchaseService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, InAppPurchaseService.class), service.onBind(intent));
        ActivityController<DCPortableGameClient> controller = Robolectric.buildActivity(DCPortableGameClient.class)
                .create().start().resume().visible().windowFocusChanged(true);
        // Runs what the activity posted while starting.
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
        // The game window must be fullscreen.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(Muneris.isReady());
        Object adapter = ReflectionHelpers.getField(InAppPurchaseManager.sharedManager(), "inAppPurchaseAdapter");
        assertNotNull(ReflectionHelpers.getField(adapter, "mService"));
        // The build is unsigned, so the signature check fails and the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifeCycleReachesTheGame()
    {
        ActivityController<DCPortableGameClient> controller = launch();
        sGame.clear();
        // Each focus change reaches the game as it happens.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        ShadowPowerManager power = shadowOf((PowerManager) controller.get().getSystemService(Context.POWER_SERVICE));
        // The screen is off: the resume waits.
        power.setIsScreenOn(false);
        // With the screen off, the resume hands the game nothing. The resume with the screen on
        // hands it an empty message list.
        controller.pause().resume();
        power.setIsScreenOn(true);
        controller.pause().resume();
        assertEquals(asList("focus false", "focus true", "messages []"), sGame);
    }
}
