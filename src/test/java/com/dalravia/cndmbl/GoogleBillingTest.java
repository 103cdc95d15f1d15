/*
 * Robolectric tests of the Play billing path through BillingIntegration and IabHelper, with a
 * PlayStore object bound as the billing service when launch is asked to register it. The shadow
 * turns BillingIntegration's native callbacks into strings on a blocking queue, which expect takes
 * one at a time. setUp resets BillingIntegration's static flags and inventory because they outlive
 * each activity.
 */
package com.dalravia.cndmbl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.dalravia.billing.BillingIntegration;

import gambit.billing.google.IabHelper;
import gambit.billing.google.Inventory;
import gambit.billing.google.Purchase;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleBillingTest.ShadowBilling.class)
public class GoogleBillingTest {
	static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	PlayStore store;

	@Implements(BillingIntegration.class)
	public static class ShadowBilling {
		@Implementation
		protected static void complete(int r) {
			events.add("complete " + r);
		}

		@Implementation
		protected static void onInventory(int r) {
			events.add("inventory " + r);
		}

		@Implementation
		protected static void onPurchasesList(int r, String[] skus) {
			events.add("list " + r + " " + Arrays.toString(skus));
		}
	}

	@Before
	public void setUp() {
		BillingIntegration.isInitedAlready = false;
		BillingIntegration.isBillingEnabled = false;
		BillingIntegration.inventory = new Inventory();
		events.clear();
	}

	/** Launches the game; with the stand-in store registered as the device's billing service. */
	GameActivity launch(boolean withStore) {
		if (withStore) {
			Application app = RuntimeEnvironment.getApplication();
			store = new PlayStore(app);
			ResolveInfo ri = new ResolveInfo();
			ri.serviceInfo = new ServiceInfo();
			ri.serviceInfo.packageName = "com.android.vending";
			ri.serviceInfo.name = "PlayStore";
			// The resolve info makes startSetup's queryIntentServices check non-empty, and the
			// service mapping makes bindService connect to store; without both, setup reports
			// BILLING_UNAVAILABLE, as in the launch(false) test.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), ri);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PlayStore"), store);
		}
		GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Idling the main looper runs the service connection callback, so setup has finished
		// before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static void expect(String event) throws InterruptedException {
		// poll returns null after 5 s, so a missing event fails as a mismatch against null.
		assertEquals(event, events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void withoutTheServiceBillingStaysDisabled() {
		launch(false);
		assertFalse(BillingIntegration.isBillingEnabled);
		// Setup never enabled billing, so the purchase is refused at once.
		assertEquals(BillingIntegration.BILLING_ERR_NOT_ENABLED, BillingIntegration.purchase("gems", 7));
	}

	@Test
	public void queryInventoryGivesCatalogPrice() throws Exception {
		launch(true);
		assertTrue(BillingIntegration.isBillingEnabled);
		store.addSku("gems", "1,99 EUR");
		BillingIntegration.queryInventory(new String[] {"gems"});
		expect("inventory 0");
		assertEquals("1,99 EUR", BillingIntegration.getSkuPrice("gems"));
	}

	@Test
	public void unverifiedOwnedPurchaseIsNotListed() throws Exception {
		launch(true);
		BillingIntegration.queryPurchases();
		expect("list 0 []");
		store.addSku("gems", "1 EUR");
		// This signature does not verify under the app's key, so the owned item is dropped and the
		// list stays empty.
		store.own("gems", "c2lnbmF0dXJl");
		BillingIntegration.queryPurchases();
		expect("list 0 []");
	}

	@Test
	public void purchaseResultsComeThroughActivityResult() throws Exception {
		GameActivity a = launch(true);
		store.addSku("gems", "1 EUR");
		assertEquals(BillingIntegration.BILLING_OK, BillingIntegration.purchase("gems", 7));
		ShadowActivity sa = shadowOf(a);
		assertEquals(BillingIntegration.REQUEST_CODE, sa.getLastIntentSenderRequest().requestCode);
		// Until pay is called the store answers the buy screen with RESULT_CANCELED, which
		// handleActivityResult turns into USER_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, store.resultCode);
		sa.callOnActivityResult(BillingIntegration.REQUEST_CODE, store.resultCode, store.result);
		expect("complete " + IabHelper.USER_CANCELED);

		store.pay("c2lnbmF0dXJl");
		BillingIntegration.purchase("gems", 8);
		// After pay the result carries purchase data, but its signature fails verify, so
		// completion reports VERIFICATION_FAILED.
		sa.callOnActivityResult(BillingIntegration.REQUEST_CODE, store.resultCode, store.result);
		expect("complete " + IabHelper.VERIFICATION_FAILED);
	}

	@Test
	public void consumeUnownedAndUnvalidated() throws Exception {
		launch(true);
		// The call itself returns BILLING_OK; because nothing is owned, the outcome arrives later
		// through complete as BILLING_ERR_BAD_PRODUCT.
		assertEquals(BillingIntegration.BILLING_OK, BillingIntegration.consumePurchased("gems"));
		expect("complete " + BillingIntegration.BILLING_ERR_BAD_PRODUCT);
		// A purchase passed to onValidated without being in the inventory completes with
		// BILLING_ERR_CONSUME_LATER.
		BillingIntegration.onValidated(1, new Purchase("{\"productId\":\"gems\",\"purchaseToken\":\"t\"}", "s"));
		expect("complete " + BillingIntegration.BILLING_ERR_CONSUME_LATER);
	}
}
