// Stand-in for the Amazon in-app purchasing SDK: answers from memory on the main thread; unpaid unless a test says otherwise.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every request is answered later, on the main thread, to the registered observer. Items exist
 * only in the catalogue a test fills, and purchases succeed only for a paying account a test set.
 */
public class PurchasingManager {
	/** Receipts per page of purchase updates. */
	private static final int PAGE = 2;
	private static BasePurchasingObserver observer;
	private static Map<String, Item> catalogue = new HashMap<String, Item>();
	private static Map<String, Receipt> owned = new LinkedHashMap<String, Receipt>();
	private static String userId;
	private static boolean paid;
	private static boolean failing;

	/** A test's own call: forgets the catalogue, the receipts, the account and the failure. */
	public static void reset() {
		catalogue.clear();
		owned.clear();
		userId = null;
		paid = false;
		failing = false;
	}

	/** A test's own call: puts an item on sale. */
	public static void addCatalogueItem(String sku, String price) {
		catalogue.put(sku, new Item(sku, price));
	}

	/** A test's own call: the signed-in account (null for none) and whether it pays. */
	public static void setAccount(String id, boolean pays) {
		userId = id;
		paid = pays;
	}

	/** A test's own call: while set, every request answers FAILED. */
	public static void setFailing(boolean fail) {
		failing = fail;
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	/**
	 * SKUs missing from the catalogue are left out of the item map.
	 */
	public static void initiateItemDataRequest(final Set<String> skus) {
		post(new Runnable() {
			public void run() {
				Map<String, Item> items = new HashMap<String, Item>();
				for (String sku : skus) {
					if (catalogue.containsKey(sku))
						items.put(sku, catalogue.get(sku));
				}
				ItemDataResponse.ItemDataRequestStatus st = failing ? ItemDataResponse.ItemDataRequestStatus.FAILED
						: items.size() < skus.size() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS
						: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL;
				observer.onItemDataResponse(new ItemDataResponse(st, items));
			}
		});
	}

	public static void initiateGetUserIdRequest() {
		post(new Runnable() {
			public void run() {
				boolean ok = !failing && userId != null;
				observer.onGetUserIdResponse(new GetUserIdResponse(ok ? GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL
						: GetUserIdResponse.GetUserIdRequestStatus.FAILED, ok ? userId : null));
			}
		});
	}

	/**
	 * Answers one page of the owned receipts, starting at the offset.
	 */
	public static void initiatePurchaseUpdatesRequest(final Offset offset) {
		post(new Runnable() {
			public void run() {
				if (failing || userId == null) {
					observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED, null, false, offset));
					return;
				}
				List<Receipt> all = new ArrayList<Receipt>(owned.values());
				int end = Math.min(offset.index + PAGE, all.size());
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						new LinkedHashSet<Receipt>(all.subList(offset.index, end)), end < all.size(), new Offset(end)));
			}
		});
	}

	/**
	 * An unknown SKU is INVALID_SKU; without a paying account the purchase FAILED. A successful
	 * purchase returns a new receipt and makes the SKU owned.
	 */
	public static void initiatePurchaseRequest(final String sku) {
		post(new Runnable() {
			public void run() {
				PurchaseResponse.PurchaseRequestStatus st;
				Receipt receipt = null;
				if (failing) {
					st = PurchaseResponse.PurchaseRequestStatus.FAILED;
				} else if (!catalogue.containsKey(sku)) {
					st = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
				} else if (userId == null || !paid) {
					st = PurchaseResponse.PurchaseRequestStatus.FAILED;
				} else {
					st = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
					receipt = new Receipt(sku, UUID.randomUUID().toString());
					owned.put(sku, receipt);
				}
				observer.onPurchaseResponse(new PurchaseResponse(st, userId, receipt));
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
