/*
 * Hosts the game. onCreate picks the billing store from the iap_store string resource, then starts
 * billing and install tracking. When that store is Amazon, it also enables Chartboost and the
 * Amazon games client, which onResume connects on every resume. createView stacks the game view, a
 * video layer and a hidden text field. Amazon service and cloud-save events reach native code
 * through the game view's event queue. The static keyboard methods work as a cycle: showKeyboard
 * fills and focuses the field, pollKeyboard reads its text, and isDoneKeyboard reports when input
 * is finished, with static fields shared between the UI thread and callers.
 */
package com.dalravia.cndmbl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.whispersync.WhispersyncEventListener;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.CBPreferences;
import com.chartboost.sdk.Chartboost;
import com.dalravia.billing.BillingIntegration;
import com.dalravia.util.GameVideo;

import gambit.BaseHelper;
import gambit.FacebookIntegration;
import gambit.GambitActivity;
import gambit.GambitRenderer;
import gambit.GambitView;
import gambit.OsUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;

public class GameActivity extends GambitActivity {
	/**
	 * Created only when the store is Amazon and null otherwise, which each lifecycle hook checks
	 * before forwarding to it.
	 */
	private Chartboost cb;
	private FrameLayout vmanager;
	private FrameLayout video_layout;

	static {
		// Runs once when the class is initialized, so the native methods below can be bound before
		// any of them is called.
		System.loadLibrary("AmazonGamesJni");
		System.loadLibrary("openal");
		System.loadLibrary("bridge");
	}
	
	public native static void setReferrerPostId(String postId);
	
	/**
	 * Native hooks told when the Amazon games service becomes ready, fails, or reports a cloud
	 * data change.
	 */
	public native static void amazonWhispersyncReadyToUse();
	public native static void amazonWhispersyncUnableToUse();
	public native static void amazonWhispersyncNewCloudData();

	private static AmazonGamesClient agsClient;
	/**
	 * Counts consecutive failed connection attempts and is reset only when the service becomes
	 * ready.
	 */
	private static int agsRetry;
	private static int agsMaxRetry = 3;
	private static EditText    tedit;
	/**
	 * Volatile because it is written on the UI thread by the listeners and by showKeyboard on its
	 * caller's thread, and read by isDoneKeyboard.
	 */
	private static volatile boolean kbd_done;
	private static boolean     kbd_shown;
	private static MATHelper mat;
	private static OdnoklassnikiIntegration od;
	
	private static GameActivity inst = null;
	private static AmazonGamesCallback agsCallback;
	private FrameLayout text_edit_layout;
	
	@Override
    protected void onCreate(Bundle icicle) {
		
		BaseHelper.TAG = "cndmbl";		
		inst = this;
		
		OsUtils.notification_icon = R.drawable.notification_icon;
		super.onCreate(icicle);
		
		// Exact match on "AMAZON"; any other value, including a different case, selects Google
		// Play.
		boolean iap_is_amazon = getResources().getString(R.string.iap_store).equals("AMAZON");
		BillingIntegration.BillingProvider billingProvider = iap_is_amazon ? BillingIntegration.BillingProvider.AMAZON : BillingIntegration.BillingProvider.GOOGLEPLAY;
		BillingIntegration.init(this, billingProvider, getResources().getString(R.string.google_play_key));

		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
		AppsFlyerLib.sendTracking(getApplicationContext());
		
		// The static matLog methods check this helper for null in case they run before onCreate.
		mat = new MATHelper (this);
		od = new OdnoklassnikiIntegration (this);

		if(iap_is_amazon) {
			Log.d(BaseHelper.TAG, "Enabling chartboost");
			cb = Chartboost.sharedChartboost();
	        cb.onCreate(this, getString(R.string.chartboost_app_id), getString(R.string.chartboost_app_signature),null);
	        CBPreferences.getInstance().setImpressionsUseActivities(true);
		}

        // Handles a launch URI present at creation; onNewIntent covers URIs delivered later to the
        // running activity.
        parseIntent(getIntent());
	      	
       	// Create callback for Amazon game service
    	agsClient = null;
    	agsCallback = new AmazonGamesCallback() {
    		@Override
    		public void onServiceNotReady(AmazonGamesStatus status) {
    			Log.d(BaseHelper.TAG, "AGC: unable to use! Status " + status);
			    // The native notification is handed to the game view's event queue instead of
			    // being called on the thread that delivers this callback.
			    BaseHelper.getView().queueEvent(new Runnable() {
			         public void run() {
			    		amazonWhispersyncUnableToUse();
			    	}
			    });

    			// On failure the client is released and shut down, and then initialization is
    			// requested again with the same callback, at most agsMaxRetry times in a row.
    			AmazonGamesClient.release();
    			AmazonGamesClient.shutdown();
    			// With agsMaxRetry at 3, failures at counts 0, 1 and 2 retry, giving one attempt
    			// plus three retries. The fourth failure leaves the count at 4, and since only
    			// onServiceReady resets it, a failed connect from a later onResume also does not
    			// retry.
    			if (agsRetry++ < agsMaxRetry)
    				connectAmazonGames();
    		}

    		@Override
    		public void onServiceReady(AmazonGamesClient amazonGamesClient) {
    			agsClient = amazonGamesClient;
    			agsRetry = 0;
    			Log.d(BaseHelper.TAG, "AGC: ready to use");
			    BaseHelper.getView().queueEvent(new Runnable() {
			         public void run() {
			    		amazonWhispersyncReadyToUse();
			    	}
			    });

    		    // The listener is installed each time the service becomes ready; upload completion
    		    // and new cloud data both raise the same native notification.
    		    AmazonGamesClient.getWhispersyncClient().setWhispersyncEventListener(new WhispersyncEventListener() {
					@Override
					public void onNewCloudData() {
						Log.d(BaseHelper.TAG, "AGC: onNewCloudData()");
					    BaseHelper.getView().queueEvent(new Runnable() {
					         public void run() {
					    		amazonWhispersyncNewCloudData();
					    	}
					    });
					}

					@Override
					public void onDataUploadedToCloud() {
						Log.d(BaseHelper.TAG, "AGC: onDataUploadedToCloud()");
					    BaseHelper.getView().queueEvent(new Runnable() {
					         public void run() {
					    		amazonWhispersyncNewCloudData();
					    	}
					    });
					}

					@Override
					public void onThrottled() {
						Log.d(BaseHelper.TAG, "AGC: onThrottled()");
					}

					@Override
					public void onDiskWriteComplete() {
						Log.d(BaseHelper.TAG, "AGC: onDiskWriteComplete()");
					}
    		    });
    		}
    	};
    	
    	
    	Log.d(BaseHelper.TAG, "Activity created");

    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// agsClient is never cleared, so once the service has been ready the client is released on
    	// every pause and reconnected by onResume.
    	if(agsClient != null) {
	    	// Release the AmazonGamesClient
    		AmazonGamesClient.release();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	mat.onResume();

		// Same store test as onCreate, so Google Play builds never touch the Amazon games client.
		if(getResources().getString(R.string.iap_store).equals("AMAZON")) {
	    	// (Re)connect to the AGC. 
	    	// If ready, onServiceReady() method of callback instance passed in will be invoked 
	    	// Otherwise, onServiceNotReady() method of callback instance passed in will be invoked
			connectAmazonGames();
		}
    }
    
    private void connectAmazonGames() {
    	// Requests achievements and cloud sync; the outcome arrives through agsCallback, which
    	// onCreate sets before any onResume can call this.
    	EnumSet<AmazonGamesFeature> agsFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Whispersync);
    	Log.d(BaseHelper.TAG, "AGC: AmazonGamesClient try initialize...");
    	AmazonGamesClient.initialize(this, agsCallback, agsFeatures);
    }
    
    /**
     * Logs a Base64 SHA-1 digest of each signing certificate of this package; if the lookup or the
     * digest fails, nothing is logged.
     */
    private void printApplicationKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
            		"com.dalravia.cndmbl", 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(BaseHelper.TAG, "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        Log.d(BaseHelper.TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results are routed by request code, with the billing and Facebook flows each owning one
        // code; other codes reach only the superclass.
        if (requestCode == BillingIntegration.REQUEST_CODE) {
            BillingIntegration.mHelper.handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == FacebookIntegration.REQUEST_CODE) {
        	FacebookIntegration.onRequestResult(requestCode, resultCode, data);
        }
    }
  
	@Override 
	protected void createView() {
		vmanager = new FrameLayout(getApplication());
		video_layout = new FrameLayout(getApplication());
		new GameVideo(video_layout, getAssets(), getApplication());
		
	    view = new GambitView(this);
	    view.setEGLContextClientVersion(2);
	    view.setGambitRenderer(new GambitRenderer());
		
        text_edit_layout = new FrameLayout(getApplication());
        // Must follow the creation of text_edit_layout, since initTextBox adds the field to it.
        initTextBox();        
		
		// Child order sets the stacking: the game view at the bottom, the video layer above it and
		// the text field layer on top.
		vmanager.addView(view, 0);
		vmanager.addView(video_layout, 1);
		vmanager.addView(text_edit_layout, 2);

		setContentView(vmanager);
		
        Log.d(BaseHelper.TAG, "View created");

	}
	
	@Override
	protected void onDestroy() {
		// Billing is torn down for both stores, but Chartboost only when it was created.
		BillingIntegration.destroy();
		if (null != cb) {
			cb.onDestroy(this);
		}
		super.onDestroy();
	}

	public void showVideo() {
		
	}
	public void hideVideo() {
		
	}
	
	public static String pollKeyboard(){
		// Returns an empty string before the field exists; after showKeyboard, its length filter
		// caps the text at 16 characters.
		return tedit != null ? tedit.getText().toString() : "";
	}
	
	// Hidden 1x1 text field used to capture soft keyboard input for the game
	private void initTextBox(){
		
	    kbd_shown = false;
		Log.v(BaseHelper.TAG,"initTextBox tedit is initialized");
		// A new field replaces the static one each time the view is created, so the static
		// keyboard methods act on the latest activity's field.
		tedit = new EditText(getApplication());
		// The field stays invisible until showKeyboard makes it visible; after that, the
		// transparent colours and tiny text still keep it from showing.
		tedit.setHeight(1);
		tedit.setWidth(1);
		// Turns off the full-screen extract editor so the game stays visible while typing.
		tedit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		tedit.setLongClickable(false);
		tedit.setVisibility(View.INVISIBLE);
		tedit.setFocusable(true);
		tedit.setFocusableInTouchMode(true);
		tedit.setBackgroundColor(Color.TRANSPARENT);
		tedit.setTextColor(Color.TRANSPARENT);
		tedit.setTextSize(1);
		tedit.setCursorVisible(false);
			
		kbd_done = false;
		TextView.OnEditorActionListener kbd_listener = 
				new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the Done action finishes input; other actions return false so their default
		        // handling applies.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		            hideKeyboard();
		            kbd_done = true;
		            handled = true;
		        }
		        return handled;
		    }
		};
		tedit.setOnEditorActionListener(kbd_listener);
		
		View.OnFocusChangeListener onfocus = 
				new View.OnFocusChangeListener() {
					
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus also counts as finished, so leaving the field ends input the same
				// way the Done action does.
				if(!hasFocus){
					kbd_done = true;
				}
			}
		};
		tedit.setOnFocusChangeListener(onfocus);
		
		View.OnClickListener onclick = 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
								// Tapping the field while the keyboard is up hides the keyboard.
								if(kbd_shown){
									hideKeyboard();
								}
					}
		};
		tedit.setOnClickListener(onclick);


		
		text_edit_layout.addView(tedit);
		
		if(tedit == null)
		Log.v(BaseHelper.TAG,"initTextBox tedit is NULL");
		
}
	public static boolean isDoneKeyboard(){
	    InputMethodManager imm = (InputMethodManager) BaseHelper.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// True once Done or focus loss has set the flag, or when no view is active in the input
		// method.
		return kbd_done || !imm.isActive();
	}
	
    public static void showKeyboard(final String txt, final boolean numeric) {
		// Cleared on the caller's thread as well, so a poll before the runnable runs is not done.
		kbd_done = false;
		BaseHelper.getActivity().runOnUiThread
		(new Runnable(){
			@Override
			public void run() {
				if(tedit == null){
					Log.v(BaseHelper.TAG,"showKeyboard tedit is NULL");
				} else{
					tedit.setVisibility(View.VISIBLE);
					if(numeric){
						tedit.setInputType(InputType.TYPE_CLASS_NUMBER);
					}else{
						tedit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					}
					// The filter is set before setText, so a longer preset text is cut: for
					// example, 20 characters keep only the first 16.
					int maxlen = 16;
					// Cleared again on the UI thread in case a Done or focus-loss event ran
					// between the caller's reset and this runnable.
					kbd_done = false;
					kbd_shown = true;
					InputFilter[] fArray = new InputFilter[1];
					fArray[0] = new InputFilter.LengthFilter(maxlen);
					tedit.setFilters(fArray);
					tedit.setText(txt);
					// Puts the cursor after the preset text so typing appends to it.
					tedit.setSelection(tedit.getText().length());
					tedit.requestFocus();
					Log.v(BaseHelper.TAG, "pop up keyboard");
					InputMethodManager imm = 
							(InputMethodManager) BaseHelper.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(tedit, 0);
				}
			}
			
		});
		
	}
	
    public static void hideKeyboard() {
		BaseHelper.getActivity().runOnUiThread
		(new Runnable(){
			@Override
			public void run() {
				if(tedit == null){
					Log.v(BaseHelper.TAG,"hideKeyboard tedit is NULL");
				} else{
					// Clearing kbd_shown stops the click listener from hiding again; kbd_done is
					// left to the Done and focus listeners.
					kbd_shown = false;
					tedit.setVisibility(View.INVISIBLE);
					InputMethodManager imm = (InputMethodManager) BaseHelper.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tedit.getWindowToken(), 0);
					Log.v(BaseHelper.TAG,"hide keyboard");

				}
			}

		});


	}

	private void parseIntent(Intent intent) {
        // Passes the wpid query parameter of the launch URI to native code; if there is no URI or
        // no such parameter, nothing is sent.
        Uri threadUri = intent.getData();
        if (threadUri != null) {

        	String wpmId = threadUri.getQueryParameter("wpid");
        	
        	if (wpmId != null) {
        		setReferrerPostId(wpmId);
        	}
        }
	}
	    
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
        parseIntent(intent);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    if (null != cb) {
		    cb.onStart(this);
		    cb.startSession();
		    // With Chartboost enabled, an interstitial is requested on every start of the
		    // activity, not only the first.
		    cb.showInterstitial();
		    Log.v(BaseHelper.TAG, "Chartboost onStart done");
	    }
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    if (null != cb) {
	    	cb.onStop(this);
	    }
	}

	@Override
	public void onBackPressed() {
		if (cb == null) {
			super.onBackPressed();
		} else {
			// Chartboost gets the back press first, and the default handling runs only when it
			// does not consume the press.
			if (!cb.onBackPressed()) {
				super.onBackPressed();
			}
		}
	}
	
	// Methods to access GCS
	public static void updateAchievementAmazon(String id, float percentage) {
		// Does nothing until the Amazon service has reported ready, so progress sent before that
		// is dropped.
		if (agsClient != null ) {
			AchievementsClient acClient = agsClient.getAchievementsClient();
			acClient.updateProgress(id, percentage);
		}
	}
	
	public static void matLogEvent (String event, String aid, String email, String fb_uid) {
		if (null != mat) {
			mat.logEvent (event, aid, email, fb_uid);
		}
	}

	public static void matLogPayment (String userId, String userEmail, String userFBId, String sku, double price, String txId) {
		if (null != mat) {
			mat.logPayment (userId, userEmail, userFBId, sku, price, txId);
		}
	}
	
	public static void allowSleep (final boolean allow) {
		BaseHelper.getActivity().runOnUiThread
		(new Runnable(){
			@Override
			public void run() {
				// Keeping the screen on is the inverse of allowing sleep, and the view call is
				// posted to the UI thread.
				BaseHelper.getView().setKeepScreenOn (!allow);
			}

		});
	}
	
	public static void appsflyerLogEvent(String event, String revenue) {
		Context ctx = BaseHelper.getActivity().getApplicationContext();
		AppsFlyerLib.sendTrackingWithEvent(ctx, event, revenue);
	}
}
