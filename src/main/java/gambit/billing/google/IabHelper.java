/*
 * Talks to the Play billing service through its AIDL interface. startSetup binds the service and
 * fills the shared service field, which queryInventory, launchPurchaseFlow and consumeAsync all
 * call through, so setup must have connected before any of them runs. Purchase data from
 * owned-item queries and from the buy screen is kept only when verify accepts its signature under
 * the Base64 public key. A purchase takes two calls: launchPurchaseFlow records the request code
 * and listener, and handleActivityResult, fed from the activity's results, matches and clears
 * them. dispose unbinds and drops the service and any pending listener.
 */
package gambit.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play in-app billing service, API version 3, in-app products only. Purchase data
 * counts only when its signature verifies with the app's public key.
 */
public class IabHelper {
	/** Billing API response codes used here; the service's other codes pass through unchanged. */
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;
	public static final int BILLING_UNAVAILABLE = 3;
	/** The helper's own codes. */
	public static final int REMOTE_EXCEPTION = -1001;
	public static final int BAD_RESPONSE = -1002;
	public static final int VERIFICATION_FAILED = -1003;
	public static final int SEND_INTENT_FAILED = -1004;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	/**
	 * The application context, taken in the constructor, is used for the bind in startSetup, the
	 * unbind in dispose and every package-name lookup, so both ends of the binding use the same
	 * context.
	 */
	private final Context context;
	private final String publicKey;
	private boolean debug;
	/**
	 * Null until onServiceConnected runs and again after a disconnect or dispose; the billing
	 * calls use it without a null check, so they need a connected service.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Together with purchaseListener this is the pending purchase; a non-null purchaseListener
	 * means a buy screen is outstanding and its result has not been handled yet.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
		publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	private void log(String msg) {
		if (debug)
			Log.d(TAG, msg);
	}

	/**
	 * Binds the billing service and reports whether it supports in-app products. Without an
	 * installed service the listener hears BILLING_UNAVAILABLE at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricts the intent to the Play Store package, so only that package's service can
		// answer the bind.
		intent.setPackage("com.android.vending");
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Stays BILLING_UNAVAILABLE when asInterface gives no interface, so the listener
				// still hears exactly once.
				int r = BILLING_UNAVAILABLE;
				try {
					if (service != null)
						r = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					r = REMOTE_EXCEPTION;
				}
				log("Setup finished, response " + r);
				listener.onIabSetupFinished(new IabResult(r, r == OK ? "Setup successful" : "In-app billing not supported"));
			}

			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		// The || short-circuits: bindService is tried only when some service resolves the intent.
		// On either failure connection is cleared, so dispose will not unbind a connection that
		// was never bound.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			log("Billing service unavailable");
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public void dispose() {
		if (connection != null)
			context.unbindService(connection);
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/**
	 * Reads the response code from a bundle or intent extras. A missing key, or a null bundle,
	 * counts as OK; a Number is used as its int value; anything else is BAD_RESPONSE. Example: 7
	 * gives 7, the string "7" gives -1002, and no key gives 0.
	 */
	private static int responseOf(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o instanceof Number)
			return ((Number) o).intValue();
		return o == null ? OK : BAD_RESPONSE;
	}

	/**
	 * Lets a call chain straight into the response's data when the code is OK; any other code, own
	 * or the service's, becomes an IabException carrying that code.
	 */
	private static Bundle checked(Bundle b, String what) throws IabException {
		int r = responseOf(b);
		if (r != OK)
			throw new IabException(r, "Error " + what);
		return b;
	}

	/** True only when signature is a valid SHA1withRSA signature of data under the app's key. */
	boolean verify(String data, String signature) {
		// Every exception, from a malformed key or signature encoding to a null argument, ends in
		// false, so a broken signature counts the same as a wrong one.
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			s.update(data.getBytes("UTF-8"));
			return s.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			log("Signature not verified: " + e);
			return false;
		}
	}

	/**
	 * Blocking: every owned purchase whose signature verifies, and, if querySkuDetails, the details
	 * of the owned SKUs and of moreSkus.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		String pkg = context.getPackageName();
		try {
			// A null token asks for the first page; each response's continuation token asks for
			// the next, and the loop ends when a response carries none.
			String token = null;
			do {
				Bundle b = checked(service.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, token), "querying owned items");
				List<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				if (data == null || signatures == null)
					throw new IabException(BAD_RESPONSE, "Owned items response lacks data");
				// The two lists are read as parallel: index i of the signatures signs index i of
				// the data. An entry that fails verify is skipped without failing the whole query.
				for (int i = 0; i < data.size(); i++) {
					if (verify(data.get(i), signatures.get(i))) {
						Purchase p = new Purchase(data.get(i), signatures.get(i));
						// Keyed by SKU, so a later purchase of the same SKU replaces the earlier
						// one.
						inv.purchases.put(p.getSku(), p);
					}
				}
				token = b.getString("INAPP_CONTINUATION_TOKEN");
			} while (token != null);
			if (querySkuDetails) {
				// Owned SKUs come first, then each of moreSkus not already present, so every SKU
				// is requested once.
				ArrayList<String> skus = new ArrayList<String>(inv.purchases.keySet());
				if (moreSkus != null)
					for (String sku : moreSkus)
						if (!skus.contains(sku))
							skus.add(sku);
				// The service takes at most 20 SKUs per request.
				for (int i = 0; i < skus.size(); i += 20) {
					Bundle q = new Bundle();
					// Example: 45 SKUs give requests for indices 0 to 19, 20 to 39 and 40 to 44,
					// since Math.min caps the last slice at the list's size.
					q.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + 20, skus.size()))));
					List<String> details = checked(service.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, q), "querying SKU details")
							.getStringArrayList("DETAILS_LIST");
					if (details == null)
						throw new IabException(BAD_RESPONSE, "SKU details response lacks data");
					for (String json : details) {
						SkuDetails d = new SkuDetails(json);
						inv.details.put(d.getSku(), d);
					}
				}
			}
		} catch (RemoteException e) {
			// Any failure throws away the partly filled inventory; the caller gets only the
			// exception and its code.
			throw new IabException(REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
		} catch (JSONException e) {
			throw new IabException(BAD_RESPONSE, "Unparseable inventory data");
		}
		log("Inventory: owned " + inv.purchases.keySet() + ", details for " + inv.details.keySet());
		return inv;
	}

	/**
	 * Starts the store's buy screen for result; its answer comes to handleActivityResult. A
	 * refused request reaches the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		try {
			Bundle b = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			// getBuyIntent's refusal codes, such as an unknown SKU or an item already owned, reach
			// the listener unchanged.
			int r = responseOf(b);
			if (r != OK) {
				listener.onIabPurchaseFinished(new IabResult(r, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent buy = b.getParcelable("BUY_INTENT");
			// The request code and listener are recorded only after the service gave a buy intent,
			// so a refused request leaves no purchase pending.
			this.requestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(buy.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase"), null);
		} catch (IntentSender.SendIntentException e) {
			// The buy screen never started, so no activity result will come to clear the pending
			// purchase; it is dropped here instead.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "Could not send buy intent"), null);
		}
	}

	/**
	 * Takes the buy screen's result; false when it is not the pending purchase's. Only a verified
	 * purchase reaches the listener as a success.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller pass results of other request codes to its own handling.
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so a repeat delivery of this result returns false and
		// the listener may start a new purchase.
		purchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// RESULT_CANCELED maps to USER_CANCELED; any other code but RESULT_OK, or missing data, is
		// BAD_RESPONSE; only RESULT_OK with data reaches the response-code and signature checks,
		// where a missing code counts as OK.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELED, "Purchase canceled");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(BAD_RESPONSE, "Unknown purchase result " + resultCode);
		} else {
			int r = responseOf(data.getExtras());
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (r != OK)
				result = new IabResult(r, "Purchase failed");
			else if (json == null || signature == null)
				result = new IabResult(BAD_RESPONSE, "Purchase result lacks data");
			else if (!verify(json, signature))
				result = new IabResult(VERIFICATION_FAILED, "Purchase signature not verified");
			else {
				try {
					purchase = new Purchase(json, signature);
					result = new IabResult(OK, "Purchase successful");
				} catch (JSONException e) {
					result = new IabResult(BAD_RESPONSE, "Unparseable purchase data");
				}
			}
		}
		log("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes on a worker thread; the listener runs on the calling thread's looper.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Created on the calling thread, so that thread needs a Looper; the listener's result is
		// posted back to it.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				int r;
				try {
					// Consuming works by purchase token, not by SKU; the SKU is used only in the
					// result message.
					r = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					r = REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(r, r == OK ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
				log(result.toString());
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}.start();
	}
}
