/*
 * Bridges the game's native code to the Facebook Android SDK's session API. Native code calls the
 * static action methods, and each one checks the active Session, then starts a Graph request or a
 * web dialog, usually on the UI thread. Outcomes come back through passResult, which queues a call
 * to the matching native callback on the game view's event queue. Session changes from login and
 * session checks arrive through statusCallback, which loads the current user into current_user_id
 * and current_user_name. The host activity must forward its onActivityResult to onRequestResult,
 * or the login and permission flows cannot finish. Status 0 means success and 3 means no open
 * session; 1 and 2 vary by command.
 */
package gambit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookIntegration {

	static public int REQUEST_CODE = 64206;

    /**
     * Pairs a numeric status with a response text; the one-argument form uses an empty string, so
     * the native side never receives null from it.
     */
    private static class FacebookResult {
    	int error;
    	String response;
    	public FacebookResult(int err, String resp) {
    		this.error = err;
    		this.response = resp;
    	}
    	
    	public FacebookResult(int err) {
    		this(err, "");
    	}
    }
    
    /**
     * Command IDs that passResult uses to pick which native callback to invoke.
     */
    public static final int CMD_LOGIN = 1;
    public static final int CMD_GET_FRIENDS = 2;
    public static final int CMD_INVITE = 3;
    public static final int CMD_POST = 4;
    private static String app_id = "";
    
    /**
     * Set on the view's event queue after a successful user fetch, and cleared when the session
     * closes or the fetch fails; passed to facebookDidLogin.
     */
    public static String current_user_id = "";
    public static String current_user_name = "";
    
    /**
     * Shared by facebookLogin and facebookCheckSession so that every session transition goes
     * through onSessionStateChange.
     */
    private static Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Without an active session the result is dropped.
     */
    public static void onRequestResult(int req, int res, Intent data) {
    	Session se = Session.getActiveSession();
    	if(se != null)
    		se.onActivityResult(BaseHelper.getActivity(), req, res, data);
	}
    
    /**
     * Returns true for an empty subset; for example, ["publish_actions"] against ["user_friends"]
     * returns false at the first element.
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
    	for(String string : subset) {
    		if(!superset.contains(string)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Asks for publish_actions only when the session lacks it; the caller does not wait for the
     * grant and carries on at once.
     */
    private static void checkPublishPermissions()
    {    
        Session se = Session.getActiveSession();
        if((se == null) || se.isClosed())
        	return;
        
        List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
        List<String> permissions = se.getPermissions(); 
        
        logWrite("FB PERMISSIONS:" + permissions.toString());
        if(!isSubsetOf(PUBLISH_PERMISSIONS, permissions))
        {
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(BaseHelper.getActivity(), PUBLISH_PERMISSIONS);
            se.requestNewPublishPermissions(newPermissionsRequest);
        }
    }
    
    /**
     * Reports 3 without showing anything when no session is open; otherwise the dialog's listener
     * later reports 0 when a request ID comes back, 1 on an error other than cancellation, and 2
     * on cancel or on completion with no request ID.
     */
    private static void showInviteDialog(final String action, final Bundle params) {
    	
    	Session se = Session.getActiveSession();
    	if((se == null) || se.isClosed()) {
    		passResult(CMD_INVITE, new FacebookResult(3));
    		return;
    	}
    	
    	
        new Thread() {
        	public void run() {
        		// The worker thread runs its own looper until the UI-thread runnable calls quit
        		// after showing the dialog, so the thread exits only after the dialog is up.
        		Looper.prepare();
        		final Looper looper = Looper.myLooper();
        		BaseHelper.getActivity().runOnUiThread(new Runnable() {
                	public void run() {
	                	WebDialog dialog = (new WebDialog.Builder(BaseHelper.getContext(),
	                			Session.getActiveSession(),
	                			action,
	                			params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
	                	    @Override
	                	    public void onComplete(Bundle values, FacebookException error) {
	                    		FacebookIntegration.logWrite("FB WEB DIALOG COMPLETE");
	                	        if (error == null && values != null && values.getString("request") != null) {
	                	        	passResult(CMD_INVITE, new FacebookResult(0));
	                	        }
	                	        else if (error != null && !(error instanceof FacebookOperationCanceledException)) {
	                	        	passResult(CMD_INVITE, new FacebookResult(1));
	                	        }
	                	        else {
	                	        	passResult(CMD_INVITE, new FacebookResult(2));
	                	        }
	                	    }
	                	}).build();
	                	// Makes the dialog window full screen to match the game's display.
	                	dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
	                	dialog.show();
	                	looper.quit();
                	}
                });
	        	Looper.loop();
        	}
        }.start();
    	
    }
    
    
    /**
     * All results reach native code on the game view's queued-event thread, not on the UI or SDK
     * thread. For login, the active session's token is sent with the stored status; with no active
     * session, "?" and 9999 are sent in place of both.
     */
    private static void passResult(final int cmd, final FacebookResult res)
    {
    	//Post on game
    	BaseHelper.getView().queueEvent(new Runnable() {
        	public void run() {
        		if(cmd == CMD_LOGIN) {
        			if(Session.getActiveSession() != null) {
        				facebookDidLogin(Session.getActiveSession().getAccessToken(), res.error, current_user_id, current_user_name);
        			}
        			else {
        				facebookDidLogin("?", 9999, current_user_id, current_user_name);
        			}
        		}
	    		else if (cmd == CMD_GET_FRIENDS) {
	    			facebookRequestLoggedInUserFriendsResponse(res.error, res.response);
	    		}
	    		else if(cmd == CMD_INVITE) {
	    			facebookDidInvite(res.error);
	    		}
	    		else if(cmd == CMD_POST) {
	    			facebookDidPost(res.error);
	    		}
        	}
        });
    }
    
    /**
     * An opened session triggers a fetch of the current user; closed states clear the stored user
     * fields through the view's queue.
     */
    private static void onSessionStateChange(final Session session, SessionState state, Exception exception) {
    	logWrite("FB SESSION STATE CHANGE TO: " + state.toString());
        if (state.isOpened()) {
            Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
            	@Override
        		public void onCompleted(final GraphUser user, Response response) {
            		if (user != null) {
            			// The ID and name are queued ahead of the login result on the same queue,
            			// so they are already set when facebookDidLogin reads them.
            			BaseHelper.getView().queueEvent(new Runnable() {
    	                	public void run() {
    	    					current_user_id = user.getId();
    	    					current_user_name = user.getName();
    	                	}
    	                });
    	        		passResult(CMD_LOGIN, new FacebookResult(0));
	            	}
	        		else {
	        			// Unlike the success path, these fields are cleared directly on the SDK
	        			// callback thread before the result is queued.
	        			current_user_id = "";
	        			current_user_name = "";
	            		passResult(CMD_LOGIN, new FacebookResult(2));
	            	}
        		}
        	});
            req.executeAsync();
        }
        // CLOSED_LOGIN_FAILED is also a closed state, so the block after this one queues a second
        // clearing of the same fields.
        if (state == SessionState.CLOSED_LOGIN_FAILED)
        {
        	passResult(CMD_LOGIN, new FacebookResult(1));
        	BaseHelper.getView().queueEvent(new Runnable() {
            	public void run() {
        			current_user_id = "";
        			current_user_name = "";

            	}
            });
        }
        if (state.isClosed())
        {
        	BaseHelper.getView().queueEvent(new Runnable() {
            	public void run() {
        			current_user_id = "";
        			current_user_name = "";

            	}
            });
        }
    }
	
    /**
     * Posts straight to me/feed with an empty callback, so native code is told nothing about the
     * outcome.
     */
    private static void fbPublishStory(String name, String caption, String description, String link, String picture) {
        
    	final Session se = Session.getActiveSession();
    	if((se == null) || se.isClosed()) {
    		return;
    	}

        Bundle postParams = new Bundle();
        postParams.putString("name", name);
        postParams.putString("caption", caption);
        postParams.putString("description", description);
        postParams.putString("link", link);
        postParams.putString("picture", picture);

        BaseHelper.getActivity().runOnUiThread(new Runnable() {
        	public void run() {
		        Request.Callback callback= new Request.Callback() {
		            public void onCompleted(Response response) {}
		        };
		
		        Request request = new Request(se, "me/feed", postParams, 
		                                      HttpMethod.POST, callback);
		
		        RequestAsyncTask task = new RequestAsyncTask(request);
		        task.execute();
        	}
        });
        
    }
    
    
	/*
	 * JNI
	 */
    
	public static native void facebookDidLogin(String token, int error, String id, String name);
	public static native void facebookDidLogout();
	/**
	 * These run in native code; passResult calls them on the view's queue, but facebookLogin calls
	 * facebookDidLogin directly on its own caller's thread.
	 */
	public static native void facebookRequestLoggedInUserFriendsResponse(int error, String response);
	public static native void facebookDidInvite(int error);
	public static native void facebookDidPost(int error);
    
	/*
	 * Misc
	 */
	
	static public void logWrite(String log) {
		Log.v(BaseHelper.TAG, log);
	}
	
	/*
	 * Actions
	 */
	
	public static void facebookInit(String fb_app_id) {
		app_id = fb_app_id;
	}
	/**
	 * True only when a session exists and is open; a created but unopened session counts as
	 * invalid.
	 */
	public static boolean facebookIsSessionValid() {
		Session se = Session.getActiveSession();
	    if (se != null && se.isOpened()) {
	        return true;
	    }
	    else {
	    	return false;
	    }
	}
	
	/**
	 * Tries to reopen a cached session without showing login UI. With nothing to open, the failure
	 * is reported through the callback, and because no active session exists passResult then sends
	 * "?" with status 9999.
	 */
	public static void facebookCheckSession() {
		logWrite("FB SESSION AUTO OPEN");
		Session se = Session.openActiveSession(BaseHelper.getActivity(), false, statusCallback);
		if (se == null)
			statusCallback.call(null, SessionState.CLOSED_LOGIN_FAILED, null);
	}
	
	/**
	 * An already open session is reported at once with status 0 and the stored user; otherwise
	 * login UI opens asking for user_friends, and the result arrives later through statusCallback.
	 */
	public static void facebookLogin() {
		
		if (facebookIsSessionValid()) {
			facebookDidLogin(Session.getActiveSession().getAccessToken(),0,current_user_id, current_user_name);
		}
		else {
			logWrite("FB SESSION OPEN");
			Session.openActiveSession(BaseHelper.getActivity(), true, Arrays.asList("user_friends"), statusCallback);
		}
	}
	
	/**
	 * Clears the stored token even when no session is active, by opening the cached one without UI
	 * only to close it; the active session is then reset, so facebookIsSessionValid returns false.
	 */
	public static void facebookLogout() {
		logWrite("FB LOGOUT");
		Session se = Session.getActiveSession();
		if(se != null)
			se.closeAndClearTokenInformation();
		else
		{
			se = Session.openActiveSession(BaseHelper.getActivity(), false, null);
			if(se != null)
				se.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
	}
	
	/**
	 * On success, native code gets the response's whole JSON object as a string, with fields
	 * limited to id and name; status 1 means no graph object came back.
	 */
	public static void facebookRequestLoggedInUserFriends() {
		
		Session se = Session.getActiveSession();
        if((se == null) || se.isClosed()) {
        	passResult(CMD_GET_FRIENDS, new FacebookResult(3));
        	return;
        }
    	
		logWrite("FB START FRIEND REQUEST");
		
		Request friendRequest =  Request.newMyFriendsRequest(se, new Request.GraphUserListCallback() {
			@Override
            public void onCompleted(List<GraphUser> users, Response response) {
				GraphObject obj = response.getGraphObject();
				if (obj != null) {
					passResult(CMD_GET_FRIENDS, new FacebookResult(0, obj.getInnerJSONObject().toString()));
				}
				else
				{
					passResult(CMD_GET_FRIENDS, new FacebookResult(1));	
				}
			}
		});
		 
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name");
		friendRequest.setParameters(parameters);
		
		BaseHelper.getActivity().runOnUiThread(new Runnable() {
        	public void run() {
				friendRequest.executeAsync();
        	}
        });
	}
	
	/**
	 * Reports 0 when the feed dialog returns a post_id, 1 when it completes without one, and 2 on
	 * any error, cancellation included; 3 when no session is open.
	 */
	public static void facebookPublishStoryOnWall(String name, String caption, String description, String link, String picture) {
		
		Session se = Session.getActiveSession();
        if((se == null) || se.isClosed()) {
        	passResult(CMD_POST, new FacebookResult(3));
        	return;
        }
        
        checkPublishPermissions();
        
		Bundle postParams = new Bundle();
        postParams.putString("name", name);
        postParams.putString("caption", caption);
        postParams.putString("description", description);
        postParams.putString("link", link);
        postParams.putString("picture", picture);
        
        BaseHelper.getActivity().runOnUiThread(new Runnable() {
        	public void run() {
        		WebDialog feedDialog = new WebDialog.FeedDialogBuilder(BaseHelper.getActivity(),
                        se, postParams)
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values, FacebookException error) {

                                if (error == null) {

                                    final String postId = values.getString("post_id");
                                    if (postId != null) {
                            		    passResult(CMD_POST, new FacebookResult(0));
                                    } else {
                						passResult(CMD_POST, new FacebookResult(1));
                                    }
                                } else {
                					passResult(CMD_POST, new FacebookResult(2));
                                }
                            }

                        })
                        .build();
        		feedDialog.show();
        	}
        });
	}
	
	/**
	 * uids goes into the "to" parameter unchanged; the outcome is reported as a CMD_INVITE result.
	 */
	public static void facebookInviteFriends(String uids, String message) {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		parameters.putString("to", uids);
		FacebookIntegration.showInviteDialog("apprequests", parameters);
	}
}
