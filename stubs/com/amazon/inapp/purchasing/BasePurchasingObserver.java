// Stand-in for the Amazon in-app purchasing SDK's observer base class: PurchasingManager calls its four answers.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives PurchasingManager's answers on the main thread.
 */
public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public abstract void onItemDataResponse(ItemDataResponse itemDataResponse);

	public abstract void onPurchaseResponse(PurchaseResponse purchaseResponse);

	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);

	public abstract void onGetUserIdResponse(GetUserIdResponse getUserIdResponse);
}
