/*
 * Robolectric tests launch GameActivity in the Amazon build and check what native code is told,
 * through shadows that replace the native callbacks and record each call as a short string in the
 * shared calls list. await drains the main looper and GL thread until a matching entry appears,
 * then removes it, so each await sees only calls not yet taken. launch resets BillingIntegration's
 * static state, sets PurchasingManager's account and catalogue and AmazonGamesClient's player, and
 * clears calls before building the activity, because these statics persist from test to test.
 */
package com.dalravia.cndmbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.dalravia.billing.BillingIntegration;

import gambit.BaseHelper;
import gambit.GambitView;
import gambit.OsUtils;
import gambit.billing.amazon.AmazonInventory;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;

/** The Amazon build (iap_store = AMAZON): Amazon billing, Amazon Games and Chartboost from launch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AmazonBuildTest.ShadowBilling.class, AmazonBuildTest.ShadowGame.class, AmazonBuildTest.ShadowView.class})
public class AmazonBuildTest {
	// Copy-on-write, because shadows add entries from other threads while await iterates, and
	// removing during a for-each over a snapshot iterator cannot throw
	// ConcurrentModificationException.
	static final List<String> calls = new CopyOnWriteArrayList<>();

	@Implements(BillingIntegration.class)
	public static class ShadowBilling {
		@Implementation protected static void onInventory(int s) { calls.add("inv " + s); }
		@Implementation protected static void onPurchasesList(int s, String[] skus) { calls.add("list " + s + " " + Arrays.toString(skus)); }
		/**
		 * Recorded as "amz code,user,token"; a failed purchase shows an empty user and token, as
		 * in "amz 1,,".
		 */
		@Implementation protected static void validateAndCompleteAmazon(int c, String user, String token) { calls.add("amz " + c + "," + user + "," + token); }
	}

	@Implements(GameActivity.class)
	public static class ShadowGame extends ShadowActivity {
		@Implementation protected static void amazonWhispersyncReadyToUse() { calls.add("ready"); }
		@Implementation protected static void amazonWhispersyncNewCloudData() { calls.add("cloud"); }
		@Implementation protected static void amazonWhispersyncUnableToUse() { calls.add("unable"); }
	}

	@Implements(GambitView.class)
	public static class ShadowView extends ShadowGLSurfaceView {
		@Implementation protected static void nativeOnBack() { calls.add("back"); }
	}

	GameActivity activity;

	@Before
	public void launch() {
		// Without this reset, billing would count as already set up and launch would not set it up
		// again.
		BillingIntegration.isInitedAlready = false;
		BillingIntegration.amazonInventory = new AmazonInventory();
		PurchasingManager.reset();
		PurchasingManager.setAccount("u1", false);
		PurchasingManager.addCatalogueItem("gold", "$0.99");
		PurchasingManager.addCatalogueItem("gems", "$1.99");
		PurchasingManager.addCatalogueItem("pack", "$4.99");
		AmazonGamesClient.setPlayer("p1");
		calls.clear();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** Runs the main thread's work, then everything queued so far on the GL thread. */
	static void drain() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		// GL events run in queue order, so once this one counts down, every event queued before it
		// has run; the assert fails if the GL thread does not get there within 5 s.
		BaseHelper.getView().queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Drains until a native call starting with p arrives, and takes it. */
	static String await(String p) throws Exception {
		// Up to 300 rounds with a 10 ms sleep each, about 3 s plus the drain time, before giving
		// up with the calls seen so far.
		for (int i = 0; i < 300; i++) {
			drain();
			for (String c : calls) {
				if (c.startsWith(p)) {
					calls.remove(c);
					return c;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + p + " in " + calls);
	}

	@Test
	public void inventoryFromLaunchAndFailedRequests() throws Exception {
		assertTrue(BillingIntegration.isBillingEnabled);
		BillingIntegration.queryInventory(new String[] {"gold", "nope"});
		assertEquals("inv 0", await("inv"));
		assertEquals("$0.99", BillingIntegration.getSkuPrice("gold"));
		// An SKU the catalogue lacks has no price and comes back as an empty string.
		assertEquals("", BillingIntegration.getSkuPrice("nope"));

		PurchasingManager.setFailing(true);
		BillingIntegration.queryInventory(new String[] {"gems"});
		// With PurchasingManager failing, inventory reports -10000 instead of 0.
		assertEquals("inv -10000", await("inv"));
		// a failed user id request ends the purchase query
		BillingIntegration.queryPurchases();
		assertEquals("list -10000 []", await("list"));
	}

	@Test
	public void purchasesAndPagedPurchaseQuery() throws Exception {
		BillingIntegration.purchase("gold", 1);
		// Before setAccount is called again, buying a listed SKU reports code 1 and an unknown SKU
		// reports 6, both with empty user and token.
		assertEquals("amz 1,,", await("amz"));
		BillingIntegration.purchase("nope", 2);
		assertEquals("amz 6,,", await("amz"));

		PurchasingManager.setAccount("u1", true);
		for (String sku : new String[] {"gold", "gems", "pack"}) {
			assertEquals(BillingIntegration.BILLING_OK, BillingIntegration.purchase(sku, 3));
			String r = await("amz");
			// "amz 0,u1," is 9 characters, so length > 9 requires a non-empty purchase token after
			// the user.
			assertTrue(r, r.startsWith("amz 0,u1,") && r.length() > 9);
		}
		// three receipts come in two pages; all of them reach native code
		BillingIntegration.queryPurchases();
		assertEquals("list 0 [gold, gems, pack]", await("list"));
	}

	@Test
	public void amazonGamesOnResume() throws Exception {
		assertEquals("ready", await("ready"));
		GameActivity.updateAchievementAmazon("ach1", 50f);
		final AmazonGamesClient[] got = new AmazonGamesClient[1];
		// A second client, initialised after "ready", reads back the progress that
		// updateAchievementAmazon set.
		AmazonGamesClient.initialize(activity, new AmazonGamesCallback() {
			public void onServiceReady(AmazonGamesClient c) { got[0] = c; }
			public void onServiceNotReady(AmazonGamesStatus s) { }
		}, EnumSet.of(AmazonGamesFeature.Achievements));
		drain();
		assertEquals(50f, got[0].getAchievementsClient().getProgress("ach1"), 0);

		OsUtils.synchronizeAmazonWhisperSync();
		assertEquals("cloud", await("cloud"));
	}

	@Test
	public void launchWithNoPlayerStopsRetrying() throws Exception {
		AmazonGamesClient.setPlayer(null);
		// Drops the calls made by the launch in launch(), so only this launch's attempts are
		// compared.
		calls.clear();
		Robolectric.buildActivity(GameActivity.class).setup();
		drain();
		// the first try and three retries
		assertEquals(Arrays.asList("unable", "unable", "unable", "unable"), calls);
	}

	@Test
	public void interstitialTakesBackKeyFirst() throws Exception {
		Dialog ad = ShadowDialog.getLatestDialog();
		// The interstitial is already showing after launch.
		assertTrue(ad.isShowing());
		activity.onBackPressed();
		drain();
		assertFalse(ad.isShowing());
		// The first back press only closed the ad; nativeOnBack must not have run.
		assertFalse(calls.contains("back"));
		activity.onBackPressed();
		assertEquals("back", await("back"));
	}
}
