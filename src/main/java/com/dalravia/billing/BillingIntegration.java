/*
 * Connects the app's native code to one billing store, Google Play through IabHelper or Amazon
 * through PurchasingManager, chosen once by init. Shared static state (the provider,
 * isBillingEnabled, inventory and amazonInventory) is written by init and by store callbacks, and
 * read by the query and purchase methods. Most entry points return at once and deliver results
 * later by calling native methods through BaseHelper.getView().queueEvent. A Google purchase goes
 * from purchase through the purchase listener to native validate. Native code then answers with
 * onValidated, which consumes or keeps the purchase and ends by calling native complete.
 */
package com.dalravia.billing;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import gambit.BaseHelper;
import gambit.billing.amazon.AmazonInventory;
import gambit.billing.google.IabException;
import gambit.billing.google.IabHelper;
import gambit.billing.google.IabResult;
import gambit.billing.google.Inventory;
import gambit.billing.google.Purchase;
import gambit.billing.google.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingIntegration {
	
	//helper for google payments
	public static IabHelper mHelper;
	/**
	 * Passed to launchPurchaseFlow as the activity request code for Google purchases.
	 */
	public static int REQUEST_CODE=18908755;

	// Inventory of available items and consumable items already purchased.
    public static Inventory inventory = new Inventory();
    public static AmazonInventory amazonInventory = new AmazonInventory();
    /**
     * Gates queryInventory, queryPurchases, purchase and consumePurchased, which refuse with
     * BILLING_ERR_NOT_ENABLED while false. For Google it turns true only in the asynchronous setup
     * callback, so calls made right after init are still refused.
     */
    public static boolean isBillingEnabled=false;
    /**
     * Makes init run once: a second call does nothing, even one naming another provider. destroy
     * does not reset it.
     */
    public static boolean isInitedAlready=false;
    
	public static enum BillingProvider {
		GOOGLEPLAY,
		AMAZON
	};
	/**
	 * Set by init. A switch on it in getSkuPrice or the query methods needs init to have run
	 * first.
	 */
	public static BillingProvider BillingServiceProvider;
	
	//callbacks for google payments
	public static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Replaces the shared inventory only on success; a failure keeps the previous contents.
        public void onQueryInventoryFinished(IabResult result,Inventory _inventory) {
        	BillingIntegration.logPurchase("Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
            	BillingIntegration.logPurchase("Failed to query inventory: " + result);
                return;
            }
            
            inventory=_inventory;

            BillingIntegration.logPurchase("Query inventory was successful.");
        }
    };
    
    //callback for purchase
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 
    	new IabHelper.OnIabPurchaseFinishedListener() {
		// Failures go straight to native complete with the store's response code. Successes go to
		// native validate with the signature and original JSON, and nothing is consumed until
		// native code calls onValidated.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(BaseHelper.TAG, "BILLING: Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				BillingIntegration.logPurchase("Error purchasing: " + result);
				BillingIntegration.completePurchase(result.getResponse());
				return;
			}
			else {      
				BillingIntegration.logPurchase("Purchase successful, validating");
				BillingIntegration.validatePurchase(purchase.getSignature(),purchase.getOriginalJson(),purchase);
			}
		}
    };
    
    //callbacks for consumption requests
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
        // Passes the consume result code to native complete, whether the consumption succeeded or
        // failed.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	BillingIntegration.logPurchase("Consuming. Purchase: " + purchase + ", result: " + result);
        	BillingIntegration.completePurchase(result.getResponse());
            BillingIntegration.logPurchase("End consumption flow.");
        }
    };
    
    static IabHelper.OnConsumeFinishedListener mConsumeInvalidFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
        // Reports BILLING_ERR_VALIDATION whatever the consume result, because this path is used
        // for purchases that native validation rejected.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	BillingIntegration.logPurchase("Consuming invalid. Purchase: " + purchase + ", result: " + result);
            BillingIntegration.completePurchase(BillingIntegration.BILLING_ERR_VALIDATION);
            BillingIntegration.logPurchase("End invalid consumption flow.");
        }
    };
    
    

	/**
	 * Each of these wrappers defers its native call to the view's event queue instead of calling
	 * it on the calling thread, which may be a worker thread or a store callback.
	 */
	private static void validatePurchase(final String signature, final String signed_data, final Purchase purchase){
		BaseHelper.getView().queueEvent(new Runnable() {
			public void run() {
				BillingIntegration.validate(signature, signed_data,purchase);
			}
		});
	}
	
	
	private static void completePurchase(final int response){
		BaseHelper.getView().queueEvent(new Runnable() {
			public void run() {
				BillingIntegration.complete(response);
			}
		});
	}
	
	/**
	 * Writes to the Android log right away, while the native log call waits for the queue.
	 */
	private static void logPurchase(final String msg){
		Log.d(BaseHelper.TAG, "BILLING: "+msg);
		BaseHelper.getView().queueEvent(new Runnable() {
			public void run() {
				BillingIntegration.log(msg);
			}
		});
	}
	
	/**
	 * Implemented in native code; every Java caller except the direct calls in the query methods
	 * goes through a queueEvent wrapper.
	 */
	public native static void validate(String signature, String signed_data, Purchase purchase);
	public native static void complete(int response);
	public native static void log(String msg);
	public native static void onPurchasesList(int status, String[] skuList);
	public native static void onInventory(int invStatus);
	public native static void validateAndCompleteAmazon(final int code, final String user_id,final String token);
    
    /**
     * Custom failures are negative so they stay apart from the zero-or-positive codes the stores
     * report through IabResult.
     */
    public static final int BILLING_OK=0;
    public static final int BILLING_ERR_NOT_ENABLED=-10000;
    public static final int BILLING_ERR_BAD_PROVIDER=-10001;
    public static final int BILLING_ERR_CONSUME_LATER=-10002;
    public static final int BILLING_ERR_BAD_PRODUCT=-10003;
    public static final int BILLING_ERR_IAB_EXCEPTION=-10004;
    public static final int BILLING_ERR_VALIDATION=-10005;
    
    /**
     * The code comes from AmazonObserver: 0 with user id and token on success, 6 or 1 with empty
     * strings otherwise.
     */
    public static void onAmazonPurchase(final int code, final String user_id,final String purchaseToken){
		BaseHelper.getView().queueEvent(new Runnable() {
			public void run() {
				BillingIntegration.validateAndCompleteAmazon(code,user_id,purchaseToken);
			}
		});
    }

	/**
	 * base64PublicKey is used only for Google Play.
	 */
	public static void init(Activity activity, BillingProvider prov,String base64PublicKey) {
		if(isInitedAlready==false){
			isBillingEnabled=false;
			BillingServiceProvider=prov;
			if(BillingServiceProvider==BillingProvider.GOOGLEPLAY) {
				mHelper = new IabHelper(activity,base64PublicKey);
                mHelper.enableDebugLogging(true);
                AttachGooglePlay();
				logPurchase("Google Play store is being attached");
			} else if(BillingServiceProvider==BillingProvider.AMAZON) {
				// Amazon is enabled at once, as soon as the observer registers without throwing.
				isBillingEnabled=AttachAmazonMarket();
				logPurchase("Amazon store is being attached"); 
			} else {
				logPurchase("Bad store");
			}
			isInitedAlready=true;
		}
	}
	
	/**
	 * Only disposes the Google helper; the Amazon observer stays registered.
	 */
	public static void destroy() {
		if(BillingServiceProvider==BillingProvider.GOOGLEPLAY) {
			if(mHelper!=null)
				mHelper.dispose();
		}
		isBillingEnabled=false;
	}
	
	/**
	 * Reports an Amazon item query as BILLING_OK, or as BILLING_ERR_NOT_ENABLED for any failure.
	 */
	public static void notifyAmazonInventoryQueryComplete(final boolean success){
		BaseHelper.getView().queueEvent(new Runnable() {
			public void run() {
				if(success)
					BillingIntegration.onInventory(BillingIntegration.BILLING_OK);
				else
					BillingIntegration.onInventory(BillingIntegration.BILLING_ERR_NOT_ENABLED);
			}
		});
	}
	
	/**
	 * Results arrive only through native onInventory. Google queries on a new thread and reports
	 * there, while Amazon results come later through AmazonObserver.onItemDataResponse.
	 */
	public static void queryInventory(String[] _inAppSkus) {
		if(isBillingEnabled==false){
			onInventory(BillingIntegration.BILLING_ERR_NOT_ENABLED);
		} else {
			switch(BillingServiceProvider){
				case GOOGLEPLAY:
					// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList
					// before being handed to the helper.
					final List<String> InAppSkus = new ArrayList<String>(Arrays.asList(_inAppSkus));
					new Thread(){
						 @Override
						 public void run() {
							try {
								inventory = mHelper.queryInventory(true, InAppSkus);
								BaseHelper.getView().queueEvent(new Runnable() {
									public void run() {
										BillingIntegration.onInventory(BillingIntegration.BILLING_OK);
									}
								});
							} catch (IabException e) {
								BillingIntegration.onInventory(e.getResult().getResponse());
							}
						 }
					}.start();
					break;
				case AMAZON:
					// The HashSet drops duplicate SKUs, so ["a","a","b"] is requested as two SKUs.
					Set<String> skuSet=new HashSet<String>(Arrays.asList(_inAppSkus));
					PurchasingManager.initiateItemDataRequest(skuSet);
					break;
			}
		}
	}
	
	/**
	 * Returns an empty array for an empty list.
	 */
	public static String[] list2arr(List<String> list){
    	String[] arr = list.toArray(new String[list.size()]);
    	return arr;
    }

	/**
	 * On success it sends every SKU owned in amazonInventory, which includes receipts from earlier
	 * queries in the same run.
	 */
	public static void notifyAmazonPurchaseQueryComplete(final boolean success) {
		BaseHelper.getView().queueEvent(new Runnable() {
			public void run() {
				if(success)
					BillingIntegration.onPurchasesList(BillingIntegration.BILLING_OK,list2arr(amazonInventory.getAllOwnedSkus()));
				else
					BillingIntegration.onPurchasesList(BillingIntegration.BILLING_ERR_NOT_ENABLED,new String[0]);
			}
		});
		
	}
    
    /**
     * Reports owned SKUs through native onPurchasesList. On Google the inventory is queried with
     * an empty SKU list, so the answer depends on owned purchases. On Amazon the three-step chain
     * in AmazonObserver runs first.
     */
    public static void queryPurchases() {
    	if(isBillingEnabled==false){
    		onPurchasesList(BillingIntegration.BILLING_ERR_NOT_ENABLED,new String[0]);
		} else {
			switch(BillingServiceProvider){
				case GOOGLEPLAY:
					new Thread(){
						 @Override
						 public void run() {
							try {
								Inventory inv = mHelper.queryInventory(true, new ArrayList<String>());
								final List<String> prods=inv.getAllOwnedSkus();
								BaseHelper.getView().queueEvent(new Runnable() {
									public void run() {
										BillingIntegration.onPurchasesList(BillingIntegration.BILLING_OK,list2arr(prods));
									}
								});
							} catch (IabException e) {
								logPurchase("queryPurchase error: "+e.getResult());
								onPurchasesList(BillingIntegration.BILLING_ERR_IAB_EXCEPTION,new String[0]);
							}
						 }
					}.start();
					break;
				case AMAZON:
					PurchasingManager.initiateGetUserIdRequest();
					break;
			}
		}
    }
    
    /**
     * Reads the cached details filled by queryInventory. It returns "" if that query has not run
     * or the SKU was not returned.
     */
    public static String getSkuPrice(String sku) {
			String price="";
    		switch(BillingServiceProvider){
    			case GOOGLEPLAY:
				{
    				SkuDetails sku_details=inventory.getSkuDetails(sku);
    				if(sku_details!=null)
    					price=sku_details.getPrice();
    				break;
    			}
    			case AMAZON:
				{
    				Item item_details=amazonInventory.getSkuDetails(sku);
    				if(item_details!=null){
    					price=item_details.getPrice();
    				}
    				break;
    			}
			}

			return price;
    }
    
    /**
     * Returns whether registration finished without an exception, and init stores that as
     * isBillingEnabled.
     */
    public static boolean AttachAmazonMarket(){
    	try{
	    	AmazonObserver amObserver=new AmazonObserver(BaseHelper.getContext());
	    	PurchasingManager.registerObserver(amObserver);
    		logPurchase("Amazon set up successfully");
    		return true;
    	}catch(Exception ex){
    		ex.printStackTrace();
    		logPurchase("Problem setting up Amazon");
    		return false;
    	}
    }
    

	/**
	 * Needs mHelper created first, as init does. The listener later sets isBillingEnabled to true
	 * or false.
	 */
	public static void AttachGooglePlay() {
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult iabresult) {
                if (!iabresult.isSuccess()) {
                    // Oh noes, there was a problem.
                	logPurchase("Problem setting up Google Play: " + iabresult);
            		isBillingEnabled=false;
                    return;
                }

                // Google Play store attached
                logPurchase("Google Play store attached");
        		isBillingEnabled=true;
            }
        });
        
        
	}
	
	/**
	 * BILLING_OK only means the request was started. The result comes later through
	 * mPurchaseFinishedListener for Google or AmazonObserver.onPurchaseResponse for Amazon. The
	 * nonce is sent to Google as the payload string and is not used for Amazon.
	 */
	public static int purchase(final String ProductId,long nonce)
	{
		if(isBillingEnabled==false){
			return BILLING_ERR_NOT_ENABLED;
		} else {
			switch(BillingServiceProvider){
				case GOOGLEPLAY:
					Activity activity=BaseHelper.getActivity();
					mHelper.launchPurchaseFlow(activity, ProductId, REQUEST_CODE, mPurchaseFinishedListener,String.valueOf(nonce));
					return BillingIntegration.BILLING_OK;
				case AMAZON:
					new Thread(){
						 @Override
						 public void run() {
							// Gives this new thread a Looper before the request is made; loop then
							// keeps handling that thread's messages.
							Looper.prepare();
							PurchasingManager.initiatePurchaseRequest(ProductId);
							Looper.loop();
						 }
					}.start();
					return BillingIntegration.BILLING_OK;
			}
		}
		// Reached only if the provider matches neither case, for example when init never ran.
		return BillingIntegration.BILLING_ERR_BAD_PROVIDER;
	}
	
	//consume product in background
	public static int consumePurchased(final String ProductId)
	{
		// Handles only Google. With Amazon the switch matches nothing and BILLING_ERR_BAD_PROVIDER
		// is returned. A Google purchase found for ProductId is sent back to native validation, so
		// consumption still waits for onValidated.
		if(isBillingEnabled==false){
			return BILLING_ERR_NOT_ENABLED;
		} else {
			switch(BillingServiceProvider){
				case GOOGLEPLAY:
					new Thread(){
						 @Override
						 public void run() {
							try {
								Inventory inv = mHelper.queryInventory(true, new ArrayList<String>());
								Purchase purchase=inv.getPurchase(ProductId);
								if(purchase!=null){
									validatePurchase(purchase.getSignature(),purchase.getOriginalJson(),purchase);
								} else {
									completePurchase(BillingIntegration.BILLING_ERR_BAD_PRODUCT);
								}
							} catch (IabException e) {
								// A failed inventory query leaves the purchase in place and
								// reports BILLING_ERR_CONSUME_LATER.
								completePurchase(BillingIntegration.BILLING_ERR_CONSUME_LATER);
							}
						 }
					}.start();
					return BillingIntegration.BILLING_OK;
			}
		}
		return BillingIntegration.BILLING_ERR_BAD_PROVIDER;
	}

	/**
	 * Status 0 consumes normally, 2 consumes and reports a validation error, and any other status
	 * leaves the purchase owned with BILLING_ERR_CONSUME_LATER. A null or non-Purchase object,
	 * such as any Amazon value, gets that same result.
	 */
	public static void onValidated(int status, final Object purchase){
		logPurchase("Validation status "+status);
		if(purchase!=null && purchase instanceof Purchase){
			if(status==0){
				//consume it
				new Thread(){
		    		 @Override
					 public void run() {
		    			 Looper.prepare();
		    			 mHelper.consumeAsync((Purchase)purchase,mConsumeFinishedListener);
		    			 Looper.loop();
		    		 }
		        }.start();
			} else if(status==2){
				//consume it as invalid
				new Thread(){
		    		 @Override
					 public void run() {
		    			 Looper.prepare();
		    			 mHelper.consumeAsync((Purchase)purchase,mConsumeInvalidFinishedListener);
		    			 Looper.loop();
		    		 }
		        }.start();
			} else {
				logPurchase("Leave purchase non consumed");
				completePurchase(BillingIntegration.BILLING_ERR_CONSUME_LATER);
			}
		} else {
			logPurchase("Bad purchase object");
			completePurchase(BillingIntegration.BILLING_ERR_CONSUME_LATER);
		}
	}
}
