/*
 * Drives Market billing from end to end under Robolectric. setUp resets InAppPurchaseService's
 * static state and binds a recording binder in front of the real MarketBillingService: each
 * request Bundle goes into mSent and the Market's reply into mAnswers. It then launches the game.
 * Tests either call InAppPurchaseBridge or broadcast Market intents through deliver, which hands
 * the forwarded intent to a fresh service. The Game shadow collects, in sGame, the item ids that
 * would reach native code.
 */
package com.dalmevia.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.velvovan.DCPortableGameClient.InAppPurchaseBridge;
import com.velvovan.DCPortableGameClient.LaunchTest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Market billing through InAppPurchaseBridge, the receiver and the service, the Market stand-in bound as the host would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BillingTest.Game.class, BillingTest.Host.class})
public class BillingTest {
	// Every bind intent and broadcast action in these tests is built from this package.
	static final String MARKET = "com.android.vending";
	// This is static because the shadow methods are static, and setUp clears it so each test sees
	// only its own reports.
	static List<String> sGame = new ArrayList<>();
	// mSent and mAnswers are filled together in one call, so mAnswers index i is the Market's
	// reply to the request at mSent index i.
	List<Bundle> mSent = new ArrayList<>();
	List<Bundle> mAnswers = new ArrayList<>();
	Application mApp;
	Activity mActivity;

	// Both JNI entry points add to the same list, so any entry in sGame means a purchase or a
	// cancel reached the game.
	@Implements(InAppPurchaseBridge.class)
	public static class Game {
		@Implementation
		protected static void itemPurchasedJNI(String id) {
			sGame.add(id);
		}

		@Implementation
		protected static void itemCanceledJNI(String id) {
			sGame.add(id);
		}
	}

	/** For this app's targetSdk 17 Android resolves the implicit bind intent to the Market; Robolectric refuses it. */
	@Implements(className = "android.app.ContextImpl")
	public static class Host extends ShadowContextImpl {
		@Implementation
		@Override
		protected boolean bindService(Intent i, ServiceConnection c, int f) {
			// An intent with no component gets the Market package, so it can match the package-set
			// intent registered in setUp.
			return super.bindService(i.getComponent() == null ? new Intent(i).setPackage(MARKET) : i, c, f);
		}
	}

	@Before
	public void setUp() throws Exception {
		// The service keeps its connection, observer, queue and retry count in statics that
		// outlive a test; without this reset, a request queued by an earlier test could be sent
		// first.
		for (String f : new String[] {"sService", "mObserver"}) {
			ReflectionHelpers.setStaticField(InAppPurchaseService.class, f, null);
		}
		ReflectionHelpers.setStaticField(InAppPurchaseService.class, "sRequestQueue", new LinkedList<>());
		ReflectionHelpers.setStaticField(InAppPurchaseService.class, "sRequestQueueRunning", false);
		ReflectionHelpers.setStaticField(InAppPurchaseService.class, "retryCount", 0);
		sGame.clear();
		mApp = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(MARKET + ".billing.MarketBillingService.BIND").setPackage(MARKET);
		// The Market's real binder answers every request; the stub around it only records the
		// request and the reply.
		IMarketBillingService market = IMarketBillingService.Stub.asInterface(
				Robolectric.buildService(MarketBillingService.class, bind).create().get().onBind(bind));
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(MARKET, MarketBillingService.class.getName()), new IMarketBillingService.Stub() {
			public Bundle sendBillingRequest(Bundle b) throws RemoteException {
				mSent.add(b);
				mAnswers.add(market.sendBillingRequest(b));
				return mAnswers.get(mAnswers.size() - 1);
			}
		});
		// The launch also binds and starts things, so the started services and activities are
		// cleared afterwards and each test sees only what it causes itself.
		mActivity = LaunchTest.launch().get();
		shadowOf(mApp).clearStartedServices();
		shadowOf(mApp).clearNextStartedActivities();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Polls up to 60 times, 50 ms apart, for about 3 s, idling the main looper each round; on
	// timeout it returns quietly and the caller's assertion fails.
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	// For example, market("IN_APP_NOTIFY") gives the action
	// com.android.vending.billing.IN_APP_NOTIFY.
	static Intent market(String action) {
		return new Intent(MARKET + ".billing." + action);
	}

	void buy() throws InterruptedException {
		InAppPurchaseBridge.purchaseItem("sku", "pay");
		await(() -> !mSent.isEmpty());
	}

	/** Broadcasts as the Market does and hands the forwarded intent to the service as Android would. */
	Intent deliver(Intent broadcast) {
		mApp.sendBroadcast(broadcast);
		idle();
		// The receiver only starts the service, so the started intent is taken and a service is
		// built from it by hand.
		Intent forwarded = shadowOf(mApp).getNextStartedService();
		InAppPurchaseService service = Robolectric.buildService(InAppPurchaseService.class, forwarded).create().get();
		// Makes an unbind through the service's own context throw, so the test fails if the
		// service unbinds through anything but the context that bound.
		refuseUnbind(service);
		service.onStartCommand(forwarded, 0, 1);
		idle();
		// Cleared so that the next deliver takes its own forwarded intent and not this one.
		shadowOf(mApp).clearStartedServices();
		return forwarded;
	}

	/** Android refuses an unbind through a context that did not bind. */
	static void refuseUnbind(ContextWrapper w) {
		// Only unbindService is overridden; every other call passes through to the old base
		// context.
		ReflectionHelpers.setField(ContextWrapper.class, w, "mBase", new ContextWrapper(w.getBaseContext()) {
			@Override
			public void unbindService(ServiceConnection c) {
				throw new IllegalArgumentException("Service not registered");
			}
		});
	}

	@Test
	public void purchaseReachesMarketAndStartsBuyPage() throws Exception {
		buy();
		Bundle req = mSent.get(0);
		assertEquals("REQUEST_PURCHASE", req.getString("BILLING_REQUEST"));
		assertEquals("sku", req.getString("ITEM_ID"));
		assertEquals("pay", req.getString("DEVELOPER_PAYLOAD"));
		assertEquals(mApp.getPackageName(), req.getString("PACKAGE_NAME"));
		assertEquals(1, req.getInt("API_VERSION"));
		Intent page = shadowOf(mApp).getNextStartedActivity();
		PendingIntent pi = mAnswers.get(0).getParcelable("PURCHASE_INTENT");
		// filterEquals ignores extras, so this checks that the started page is the very intent
		// inside the Market's PendingIntent.
		assertTrue(page.filterEquals(shadowOf(pi).getSavedIntent()));
		// The request id from the Market's reply must come back in the fill-in intent of the buy
		// page request.
		assertEquals(mAnswers.get(0).getLong("REQUEST_ID"),
				shadowOf(mActivity).getLastIntentSenderRequest().fillInIntent.getLongExtra("REQUEST_ID", -1));
	}

	@Test
	public void buyingUntilTwoSecondReset() throws Exception {
		long start = System.currentTimeMillis();
		assertFalse(InAppPurchaseBridge.isBuyingPackage());
		buy();
		assertTrue(InAppPurchaseBridge.isBuyingPackage());
		// Sleeps until 2.3 s after start, giving 0.3 s past the 2 s reset; for example, if buy
		// took 400 ms, the sleep is 1900 ms.
		Thread.sleep(start + 2300 - System.currentTimeMillis());
		assertFalse(InAppPurchaseBridge.isBuyingPackage());
	}

	@Test
	public void secondPurchaseWhilePendingRefused() throws Exception {
		buy();
		InAppPurchaseBridge.purchaseItem("sku2", "pay");
		idle();
		assertEquals("Please wait until the current transaction is complete", ShadowToast.getTextOfLatestToast());
		// The refused purchase never reaches the Market; only the first request was sent.
		assertEquals(1, mSent.size());
	}

	@Test
	public void receiverForwardsMarketActionsToService() {
		// Covers each of the three Market actions, each carrying its own extras.
		for (Intent in : new Intent[] {market("IN_APP_NOTIFY").putExtra("notification_id", "n1"),
				market("RESPONSE_CODE").putExtra("request_id", 7L).putExtra("response_code", 1),
				market("PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", "d").putExtra("inapp_signature", "s")}) {
			Intent out = deliver(in);
			assertEquals(new ComponentName(mApp, InAppPurchaseService.class), out.getComponent());
			assertEquals(in.getAction(), out.getAction());
			// Every extra on the broadcast must arrive unchanged on the service's intent.
			for (String k : in.getExtras().keySet()) {
				assertEquals(in.getExtras().get(k), out.getExtras().get(k));
			}
		}
	}

	@Test
	public void responseCodeReachesAdapter() {
		deliver(market("RESPONSE_CODE").putExtra("response_code", 4));
		assertTrue(ShadowLog.getLogsForTag("InAppPurchaseAdapter").stream()
				.anyMatch(l -> l.msg.equals("Market Response Code Received:4")));
	}

	@Test
	public void notifyAsksMarketForPurchaseInformation() throws Exception {
		deliver(market("IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		await(() -> !mSent.isEmpty());
		Bundle req = mSent.get(0);
		assertEquals("GET_PURCHASE_INFORMATION", req.getString("BILLING_REQUEST"));
		assertArrayEquals(new String[] {"n1"}, req.getStringArray("NOTIFY_IDS"));
		// The next test builds its signed data with this nonce, so a wrong nonce cannot be why a
		// reply fails.
		assertTrue(req.containsKey("NONCE"));
		// The queue is done: the service unbinds the Market through the context that bound it.
		assertTrue(shadowOf(mApp).getUnboundServiceConnections().stream().anyMatch(c -> c instanceof InAppPurchaseService));
	}

	@Test
	public void unverifiedPurchaseReportsAndConfirmsNothing() throws Exception {
		deliver(market("IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		await(() -> !mSent.isEmpty());
		String data = "{\"nonce\":" + mSent.get(0).getLong("NONCE") + ",\"orders\":[{\"notificationId\":\"n1\","
				+ "\"orderId\":\"o1\",\"productId\":\"sku\",\"purchaseState\":0}]}";
		// Four cases: a Base64 signature, a null signature, JSON that cannot be read, and both
		// null. Security holds no public key, so verify refuses the first, and null inputs are
		// refused before any parsing.
		for (String[] in : new String[][] {{data, "c2lnbmF0dXJl"}, {data, null}, {"{", "c2ln"}, {null, null}}) {
			deliver(market("PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", in[0]).putExtra("inapp_signature", in[1]));
		}
		// None of the four replies led to a further Market request.
		assertEquals(1, mSent.size());
		assertTrue(((List<?>) ReflectionHelpers.getStaticField(InAppPurchaseService.class, "sRequestQueue")).isEmpty());
		// No purchase or cancel reached the game.
		assertTrue(sGame.isEmpty());
	}

	@Test
	public void disconnectUnbindsThroughApplicationContext() {
		// If disconnect unbinds through the activity, the call throws; it passes only through the
		// application context.
		refuseUnbind(mActivity);
		InAppPurchaseAdapter adapter = ReflectionHelpers.getField(InAppPurchaseManager.sharedManager(), "inAppPurchaseAdapter");
		adapter.disconnect();
		assertTrue(shadowOf(mApp).getUnboundServiceConnections().contains(ReflectionHelpers.getField(adapter, "mConnection")));
	}
}
