// Stand-in for the Play store's billing service: catalogue and owned items in memory, filled only by a test's own calls; unpaid unless a test says otherwise.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> prices = new HashMap<String, String>();
	/** Owned purchases by token: SKU, purchase JSON and signature. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String paySignature;
	/** What the last buy screen gives back: cancelled unless pay was called before it. */
	public int resultCode;
	public Intent result;

	public PlayStore(Context context) {
		this.context = context;
	}

	/** Test call: puts an item in the catalogue. */
	public void addSku(String sku, String price) {
		prices.put(sku, price);
	}

	/** Test call: the user owns sku, its data signed with the given signature. */
	public void own(String sku, String signature) {
		makePurchase(sku, "", signature);
	}

	/** Test call: the next buy is paid and its data comes back with the given signature. */
	public void pay(String signature) {
		paySignature = signature;
	}

	private String makePurchase(String sku, String payload, String signature) {
		String token = UUID.randomUUID().toString();
		Map<String, String> p = new HashMap<String, String>();
		p.put("packageName", context.getPackageName());
		p.put("productId", sku);
		p.put("purchaseToken", token);
		p.put("developerPayload", payload);
		String json = new JSONObject(p).toString();
		owned.put(token, new String[] { sku, json, signature });
		return json;
	}

	private boolean owns(String sku) {
		for (String[] p : owned.values())
			if (p[0].equals(sku))
				return true;
		return false;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				Map<String, String> d = new HashMap<String, String>();
				d.put("productId", sku);
				d.put("type", type);
				d.put("price", prices.get(sku));
				details.add(new JSONObject(d).toString());
			}
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!prices.containsKey(sku))
			return response(4);
		if (owns(sku))
			return response(7);
		if (paySignature == null) {
			resultCode = Activity.RESULT_CANCELED;
			result = new Intent().putExtra("RESPONSE_CODE", 1);
		} else {
			resultCode = Activity.RESULT_OK;
			result = new Intent().putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", makePurchase(sku, developerPayload, paySignature))
					.putExtra("INAPP_DATA_SIGNATURE", paySignature);
			paySignature = null;
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, 0));
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : owned.values()) {
			data.add(p[1]);
			signatures.add(p[2]);
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
