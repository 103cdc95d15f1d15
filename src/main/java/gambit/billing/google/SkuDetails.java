package gambit.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product, read from the service's details JSON.
 */
public class SkuDetails {
	private final String sku;
	private final String price;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		price = o.optString("price");
	}

	public String getSku() {
		return sku;
	}

	/** The formatted price, currency included. */
	public String getPrice() {
		return price;
	}
}
