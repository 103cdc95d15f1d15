package gambit.billing.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details by SKU, as filled by IabHelper.queryInventory.
 */
public class Inventory {
	final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/** null when the SKU's details were not queried or the store does not list it. */
	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	/** null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(purchases.keySet());
	}
}
