/*
 * Receives Amazon in-app purchasing callbacks and feeds their results into BillingIntegration's
 * shared amazonInventory and its queued native notifications. Item data replies fill in SKU
 * details and end the inventory query. Purchase replies reach onAmazonPurchase as a numeric code.
 * The purchase query runs as a chain: a user id reply requests purchase updates from the
 * beginning, and each updates reply adds receipts and then either requests the next page or
 * reports completion.
 */
package com.dalravia.billing;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;
import java.util.Set;

public class AmazonObserver extends BasePurchasingObserver {
	private static final String TAG = "AMAZON IAP";
	/**
	 * Set only by a successful user id reply; stays null until then and is kept unchanged when a
	 * later reply fails.
	 */
	private String currentUserID=null;

	public AmazonObserver(Context context) {
		super(context);
	}

	
	/**
	 * Both successful statuses copy every returned Item into amazonInventory before signalling
	 * success, so getSkuPrice can read those prices. FAILED signals failure, and a status not
	 * listed here signals nothing.
	 */
	public void onItemDataResponse (ItemDataResponse itemDataResponse){
		switch(itemDataResponse.getItemDataRequestStatus()) {
            case SUCCESSFUL:
            	Log.v(TAG, "onItemDataResponce SUCCESSFUL");
                // Get the item data from itemDataResponse
                Map<String, Item> items=itemDataResponse.getItemData();
                for(Item item : items.values()){
                	BillingIntegration.amazonInventory.addSkuDetails(item);
                }
                BillingIntegration.notifyAmazonInventoryQueryComplete(true);
                break;
            // The map holds only available items here, so unavailable SKUs get no details and
            // getSkuPrice returns an empty string for them.
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
            	Log.v(TAG, "onItemDataResponce HANDLE UNAVAILABLE SKU");
                // Get the available items from itemDataResponse
                Map<String, Item> items2=itemDataResponse.getItemData();
                for(Item item : items2.values()){
                	BillingIntegration.amazonInventory.addSkuDetails(item);
                }
                BillingIntegration.notifyAmazonInventoryQueryComplete(true);
                break;
            case FAILED:
            	Log.v(TAG, "onItemDataResponce FAILED");
            	BillingIntegration.notifyAmazonInventoryQueryComplete(false);
                break;
		}
	}
	
	/**
	 * Maps the status to a code for onAmazonPurchase: SUCCESSFUL sends 0 with the user id and
	 * token, INVALID_SKU sends 6, and any other status sends 1, both with empty strings. A null
	 * response produces no callback.
	 */
	public void onPurchaseResponse (PurchaseResponse purchaseResponse){
		if(purchaseResponse!=null){
            PurchaseResponse.PurchaseRequestStatus st = purchaseResponse.getPurchaseRequestStatus();
            Log.v(TAG, "onPurchaseResponce="+st.toString());
            if(st == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL){
            	Log.v(TAG, "onPurchaseResponce="+purchaseResponse.getReceipt().getSku());
            	BillingIntegration.onAmazonPurchase(0,purchaseResponse.getUserId(),purchaseResponse.getReceipt().getPurchaseToken());
            }else if(st == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU){
            	BillingIntegration.onAmazonPurchase(6, "", "");
            }else{
            	BillingIntegration.onAmazonPurchase(1, "", "");
            }
		}
	}
	
	/**
	 * Receipts accumulate in amazonInventory across pages, and success is reported only after the
	 * page with isMore false. For example, three pages lead to two follow-up requests and one
	 * notification.
	 */
	public void onPurchaseUpdatesResponse (PurchaseUpdatesResponse purchaseUpdatesResponse){
		switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())
        {
            case FAILED:
            	BillingIntegration.notifyAmazonPurchaseQueryComplete(false);
                break;
            case SUCCESSFUL:
                //Process Receipts
            	Set<Receipt> receipts=purchaseUpdatesResponse.getReceipts();
            	for(Receipt r : receipts){
            		BillingIntegration.amazonInventory.addPurchase(r);
            	}
            	// Check if there are more purchases available
                if (purchaseUpdatesResponse.isMore())
                {
                    Offset newOffset = purchaseUpdatesResponse.getOffset();
                    Log.v(TAG, "Initiating Another Purchase Updates with offset: "+ newOffset.toString());
                    PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                }else{
                	BillingIntegration.notifyAmazonPurchaseQueryComplete(true);
                }
                break;
		}
	}
	
	/**
	 * Starts receipt paging from Offset.BEGINNING on success; otherwise it ends the query started
	 * by queryPurchases with a failure notice.
	 */
	public void onGetUserIdResponse	(GetUserIdResponse	getUserIdResponse	){
		if(getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL){
			currentUserID=getUserIdResponse.getUserId();
			Log.v(TAG, "Got user id: "+ currentUserID);
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}else{
			BillingIntegration.notifyAmazonPurchaseQueryComplete(false);
		}
	}
}
