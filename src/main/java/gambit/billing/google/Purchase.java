package gambit.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the signed purchase JSON as the store gave it, its signature, and the SKU, token
 * and developer payload read from the JSON.
 */
public class Purchase {
	private final String json;
	private final String signature;
	private final String sku;
	private final String token;
	private final String payload;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		this.signature = signature;
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
		payload = o.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return payload;
	}

	public String getSignature() {
		return signature;
	}

	public String getOriginalJson() {
		return json;
	}

	public String toString() {
		return "Purchase: " + json;
	}
}
