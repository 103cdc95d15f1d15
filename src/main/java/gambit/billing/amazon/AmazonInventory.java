package gambit.billing.amazon;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Amazon item details and owned receipts, both keyed by SKU; a later entry for the same SKU
 * replaces the earlier one.
 */
public class AmazonInventory {
	private Map<String, Item> mSkuMap = new HashMap<String, Item>();
	private Map<String, Receipt> mPurchaseMap = new LinkedHashMap<String, Receipt>();

	public void addSkuDetails(Item item) {
		mSkuMap.put(item.getSku(), item);
	}

	/**
	 * Returns null for a SKU whose details were never added.
	 */
	public Item getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public void addPurchase(Receipt receipt) {
		mPurchaseMap.put(receipt.getSku(), receipt);
	}

	/**
	 * The SKUs of the receipts added, in the order they were first added.
	 */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}
}
