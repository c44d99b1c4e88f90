/*
 * Runs the game activity under Robolectric and drives MunerisBridge's static entry points,
 * checking what the bridge reports back to the game. ShadowBridge replaces the bridge's JNI
 * callbacks so each one appends a short string to sCalls instead of reaching native code.
 * ShadowGame replaces runOnMainThread so posted work waits on the main looper until idle() runs
 * it. setUp clears the bridge's Facebook state, launches the activity and then empties sCalls, so
 * each test sees only its own callbacks, in order.
 */
package com.velvovan.DCPortableGameClient;

import static android.os.Looper.getMainLooper;
import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static com.velvovan.DCPortableGameClient.MunerisBridge.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

import muneris.android.core.Muneris;
import muneris.android.core.messages.CreditsMessage;
import muneris.android.core.messages.Message;
import muneris.android.core.messages.TextMessage;

import org.OpenUDID.OpenUDID_manager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The bridge's jobs through the activity; the game's side is read from its JNI methods. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MunerisBridgeTest.ShadowBridge.class, MunerisBridgeTest.ShadowGame.class})
public class MunerisBridgeTest
{
	// Callbacks the bridge made to the game, in call order; each entry is the callback's tag, then
	// its arguments separated by spaces.
	static List<String> sCalls = new ArrayList<String>();
	DCPortableGameClient mActivity;

	@Implements(MunerisBridge.class)
	public static class ShadowBridge
	{
		@Implementation protected static void didReceiveAdsJNI() { sCalls.add("ads"); }
		@Implementation protected static void didFailToReceiveAdsJNI() { sCalls.add("adsFailed"); }
		@Implementation protected static void didFinishedLoadingTakeoverJNI() { sCalls.add("takeover"); }
		@Implementation protected static void didDismissTakeoverJNI() { sCalls.add("dismiss"); }
		@Implementation protected static boolean shouldShowTakeoverJNI() { return true; }
		@Implementation protected static void didReceivedMessagesJNI(String s) { sCalls.add("msgs " + s); }
		@Implementation protected static void onSimSimiChatFailure(String s) { sCalls.add("simsimi " + s); }
		@Implementation protected static void iapCancelledJNI(String s) { sCalls.add("iapCancel " + s); }
		@Implementation protected static void onFbReadyJNI() { sCalls.add("fbReady"); }
		@Implementation protected static void onFbUserCancelJNI() { sCalls.add("fbCancel"); }
		@Implementation protected static void onFbLogoutJNI() { sCalls.add("fbLogout"); }
		@Implementation protected static void onFbRequestJNI(int id, String r) { sCalls.add("fbRequest " + id + " " + r); }
		@Implementation protected static void onFbDialogCancelJNI() { sCalls.add("dialogCancel"); }
		@Implementation protected static void onFbDialogCompleteJNI(String s) { sCalls.add("dialog " + s); }
	}

	/** Posts as the activity does; can make a second request while the first is being posted. */
	@Implements(DCPortableGameClient.class)
	public static class ShadowGame extends ShadowActivity
	{
		/**
		 * 0 arms one nested request on the next post, and -2 (set in setUp) leaves it off. After
		 * the nested request fires, this holds that request's id.
		 */
		static int sNested;

		@Implementation
		protected void runOnMainThread(Runnable r)
		{
			if (sNested == 0)
			{
				// Set before the nested call so that, if that request also posts through this
				// method, it finds -1 rather than 0 and doesn't nest again.
				sNested = -1;
				sNested = fbRequestAsync("me/friends", null, "GET");
			}
			new Handler(getMainLooper()).post(r);
		}
	}

	@Before
	public void setUp()
	{
		// The bridge keeps its Facebook session in a static field, so it is cleared here or a
		// login from an earlier test would carry over.
		ReflectionHelpers.setStaticField(MunerisBridge.class, "mFacebook", null);
		ShadowGame.sNested = -2;
		mActivity = LaunchTest.launch().get();
		sCalls.clear();
		// AsyncTask work now runs at once on the thread that starts it instead of on a pool
		// thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void bannerLoadsShowsAtTopAndBottomHidesAndFails() throws InterruptedException
	{
		// The game calls the bridge from its GL thread.
		Thread game = new Thread(new Runnable()
		{
			public void run()
			{
				loadBanner("menu");
			}
		});
		game.start();
		// Waiting for the game thread first means whatever it posted is queued before idle() runs
		// the main looper.
		game.join();
		idle();
		View ad = ReflectionHelpers.getField(mActivity, "mAdView");
		assertTrue(ad instanceof MoPubView);
		assertSame(mActivity.findViewById(R.id.main_layout), ad.getParent());
		// Loading adds the banner to the main layout but keeps it hidden until showBanner.
		assertEquals(View.INVISIBLE, ad.getVisibility());
		showBanner(0, false);
		idle();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ad.getLayoutParams();
		// At xhdpi (scale 2), 640 by 100 pixels is 320 by 50 density-independent pixels.
		assertEquals(640, lp.width);
		assertEquals(100, lp.height);
		// Position 0 aligns the banner to the parent's top; position 1 below aligns it to the
		// bottom and drops the top rule.
		assertNotEquals(0, lp.getRules()[ALIGN_PARENT_TOP]);
		assertEquals(View.VISIBLE, ad.getVisibility());
		showBanner(1, false);
		idle();
		lp = (RelativeLayout.LayoutParams) ad.getLayoutParams();
		assertNotEquals(0, lp.getRules()[ALIGN_PARENT_BOTTOM]);
		assertEquals(0, lp.getRules()[ALIGN_PARENT_TOP]);
		hideBanner(false);
		idle();
		assertEquals(View.INVISIBLE, ad.getVisibility());
		mActivity.onBannerFailed("no fill");
		assertEquals(asList("ads", "adsFailed"), sCalls);
	}

	@Test
	public void takeoverLoadsAndIsDismissed()
	{
		showTakeover("menu");
		assertEquals(asList("takeover", "dismiss"), sCalls);
	}

	@Test
	public void messagesReachTheGameAsJson()
	{
		// With nothing received yet, the game still gets a callback with an empty JSON array.
		checkMessages();
		List<Message> msgs = asList(new CreditsMessage(5, "offer"), new TextMessage(null, null), new TextMessage("s", "t"));
		mActivity.onMessagesReceived(msgs);
		// Each message becomes an object with MunerisMessageType (2 for credits, 1 for text) and a
		// body; a null subject and text come out as empty strings.
		assertEquals(asList("msgs []", "msgs [{\"MunerisMessageType\":2,\"body\":{\"credits\":5,\"reason\":\"offer\"}},"
				+ "{\"MunerisMessageType\":1,\"body\":{\"subj\":\"\",\"text\":\"\"}},"
				+ "{\"MunerisMessageType\":1,\"body\":{\"subj\":\"s\",\"text\":\"t\"}}]"), sCalls);
	}

	@Test
	public void logEventPassesJsonAsStrings()
	{
		ShadowLog.clear();
		// Top-level values become strings, so 1 logs as n=1 and the nested object as its JSON
		// text. An empty string logs an empty map, and malformed JSON logs nothing.
		logEvent("a", "{\"n\":1,\"o\":{\"k\":\"v\"}}");
		logEvent("b", "");
		logEvent("e", "{}");
		logEvent("c", "{bad");
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Muneris"))
		{
			logged.add(item.msg);
		}
		assertEquals(asList("logEvent a {n=1, o={\"k\":\"v\"}}", "logEvent b {}", "logEvent e {}"), logged);
	}

	@Test
	public void simSimiChatReportsTheFailure()
	{
		sendSimSimiChat("hello", "en");
		idle();
		assertEquals(asList("simsimi muneris.android.core.exception.MunerisException: No Muneris server for api talk"), sCalls);
	}

	@Test
	public void iapRequestIsCancelled()
	{
		requestIAP("gems");
		idle();
		assertEquals(asList("iapCancel gems"), sCalls);
	}

	@Test
	public void idsAndEnvars()
	{
		String udid = getOpenUDID();
		String munerisId = getMunerisID();
		assertTrue(udid.length() > 0);
		assertTrue(munerisId.length() > 0);
		// Clearing the cached id makes initOpenUDID obtain it again. Getting the same value shows
		// it is kept across the reset, and the Muneris id survives a second onCreate.
		ReflectionHelpers.setStaticField(OpenUDID_manager.class, "sOpenUDID", null);
		initOpenUDID();
		Muneris.onCreate(mActivity);
		assertEquals(udid, getOpenUDID());
		assertEquals(munerisId, getMunerisID());
		assertEquals("{}", getEnvars());
	}

	@Test
	public void facebookLoginRequestsDialogsAndLogout()
	{
		// Before login, both request forms return -1 and make no callback.
		assertEquals(-1, fbRequestAsync("me", null, "GET"));
		assertEquals(-1, fbRequestAsync("me", "{}", "POST", "source", new byte[1]));
		fbLogin();
		idle();
		assertTrue(fbIsLoggedIn());
		assertNotNull(fbAccessToken());
		assertEquals("000000000000000", fbAppId());
		ShadowGame.sNested = 0;
		int id = fbRequestAsync("me", null, "GET");
		int nested = ShadowGame.sNested;
		int withData = fbRequestAsync("me/photos", "{\"m\":\"hi\"}", "POST", "source", new byte[] {1});
		// Ids go up by one per request and are taken before posting. The outer request gets n, the
		// nested one made while it posts gets n+1, and the next request gets n+2.
		assertEquals(asList(nested - 1, nested + 1), asList(id, withData));
		idle();
		fbDialog("feed", "{\"a\":\"b\"}");
		fbDialog("apprequests", null);
		idle();
		fbLogout();
		idle();
		assertFalse(fbIsLoggedIn());
		// The nested request answers first because it was posted first. Each answer is null here,
		// and both dialogs report a cancel.
		assertEquals(asList("fbReady", "fbRequest " + nested + " null", "fbRequest " + id + " null",
				"fbRequest " + withData + " null", "dialogCancel", "dialogCancel", "fbLogout"), sCalls);
	}

	@Test
	public void dialogCompleteAndJsonToBundle()
	{
		Bundle values = new Bundle();
		values.putString("post_id", "42");
		values.putInt("count", 3);
		// Only string values reach the game as JSON; the int count is dropped.
		mActivity.onComplete(values);
		assertEquals(asList("dialog {\"post_id\":\"42\"}"), sCalls);
		// Strings are kept and numbers dropped, and a value behind the [##:BINARY:##] marker
		// becomes a byte array. Malformed JSON gives an empty bundle.
		Bundle b = fbJsonToBundle("{\"s\":\"t\",\"n\":3,\"bin\":\"[##:BINARY:##]AQI=\"}");
		assertEquals("t", b.getString("s"));
		assertFalse(b.containsKey("n"));
		assertArrayEquals(new byte[] {1, 2}, b.getByteArray("bin"));
		assertTrue(fbJsonToBundle("{bad").isEmpty());
	}

	@Test
	public void munerisConfigReadsKeyAndBundle()
	{
		MunerisConfig config = new MunerisConfig();
		assertEquals("", config.getApiKey());
		assertEquals("{\"envars\": {}, \"facebook\": {\"appId\": \"000000000000000\"}}", config.getBundleConfiguration().trim());
	}
}
