/*
 * Robolectric tests of FacebookIntegration's login, friends, invite and publish calls from a
 * launched GameActivity, checking the native callbacks that a shadow records as strings in calls,
 * in arrival order. setUp clears the active Session, sets the account and friends that Session
 * will report, and resets the stored user before launching. call(n) pumps the main looper and the
 * GL thread until n callbacks exist and asserts there are exactly n, so each test accounts for
 * every callback it causes.
 */
package com.dalravia.cndmbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.facebook.Session;

import gambit.BaseHelper;
import gambit.FacebookIntegration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookTest.ShadowFacebook.class)
public class FacebookTest {
	/**
	 * Synchronized, because callbacks may be added from threads other than the test thread.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Implements(FacebookIntegration.class)
	public static class ShadowFacebook {
		@Implementation
		protected static void facebookDidLogin(String token, int error, String id, String name) {
			calls.add("login " + error + " " + id + " " + name + " " + token);
		}

		@Implementation
		protected static void facebookRequestLoggedInUserFriendsResponse(int error, String response) {
			calls.add("friends " + error + " " + response);
		}

		@Implementation
		protected static void facebookDidInvite(int error) {
			calls.add("invite " + error);
		}

		@Implementation
		protected static void facebookDidPost(int error) {
			calls.add("post " + error);
		}
	}

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		calls.clear();
		Session.setActiveSession(null);
		Session.account = new JSONObject("{\"id\":\"7\",\"name\":\"Ann\"}");
		Session.friends = new JSONArray("[{\"id\":\"8\",\"name\":\"Bo\"}]");
		// The chained assignment sets both the id and the name to "".
		FacebookIntegration.current_user_id = FacebookIntegration.current_user_name = "";
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** Runs main-thread and GL-thread work until done (at most ~5 s). */
	private static void idleUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			CountDownLatch latch = new CountDownLatch(1);
			BaseHelper.getView().queueEvent(latch::countDown);
			// The latch result is ignored, so a stalled GL thread costs up to 5 s per round rather
			// than failing here; the caller's own assertion reports the outcome.
			latch.await(5, TimeUnit.SECONDS);
			Thread.sleep(5);
		}
	}

	/** The n-th native callback, once it came. */
	private static String call(int n) throws Exception {
		idleUntil(() -> calls.size() >= n);
		// Exactly n, so a callback beyond the one awaited also fails the test.
		assertEquals(n, calls.size());
		return calls.get(n - 1);
	}

	/** facebookLogin, then the login screen's result as the host hands it back. */
	private void login(int result) {
		FacebookIntegration.facebookLogin();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// facebookLogin must have started its login screen for result with this request code; the
		// result is then handed back with null data.
		assertEquals(FacebookIntegration.REQUEST_CODE, screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, result, null);
	}

	/** Presses a button of the next dialog shown. */
	private static void press(int button) throws Exception {
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
	}

	@Test
	public void loginLogoutAndSavedSession() throws Exception {
		login(Activity.RESULT_OK);
		String token = Session.getActiveSession().getAccessToken();
		// Recorded as "login error id name token"; id 7 and name Ann come from Session.account.
		assertEquals("login 0 7 Ann " + token, call(1));
		assertTrue(FacebookIntegration.facebookIsSessionValid());

		Session.setActiveSession(null); // a new start: only the saved token is left
		// With no active session, the check works from the saved token and reports the same login
		// again.
		FacebookIntegration.facebookCheckSession();
		assertEquals("login 0 7 Ann " + token, call(2));

		FacebookIntegration.facebookLogout();
		assertFalse(FacebookIntegration.facebookIsSessionValid());
		FacebookIntegration.facebookCheckSession();
		// Built from error 9999, empty id, empty name and token "?": "login 9999" plus three
		// spaces then "?".
		assertEquals("login 9999   ?", call(3));
	}

	@Test
	public void cancelledOrUnknownLoginFails() throws Exception {
		login(Activity.RESULT_CANCELED);
		// A cancelled screen gives error 1, empty id and name, and a null token.
		assertEquals("login 1   null", call(1));
		Session.account = null;
		login(Activity.RESULT_OK);
		// With no account to report, even an OK result fails in the same way and leaves no valid
		// session.
		assertEquals("login 1   null", call(2));
		assertFalse(FacebookIntegration.facebookIsSessionValid());
	}

	@Test
	public void friends() throws Exception {
		FacebookIntegration.facebookRequestLoggedInUserFriends();
		// Before login the request fails with error 3 and an empty response.
		assertEquals("friends 3 ", call(1));
		login(Activity.RESULT_OK);
		call(2);
		FacebookIntegration.facebookRequestLoggedInUserFriends();
		// After login the friends array arrives wrapped in an object under "data".
		assertEquals("friends 0 {\"data\":[{\"id\":\"8\",\"name\":\"Bo\"}]}", call(3));
	}

	@Test
	public void publishAndInviteDialogs() throws Exception {
		FacebookIntegration.facebookInviteFriends("8", "come");
		assertEquals("invite 3", call(1));
		login(Activity.RESULT_OK);
		call(2);
		FacebookIntegration.facebookPublishStoryOnWall("n", "c", "d", "http://l", "http://p");
		// button1 completes the dialog with 0; button2 gives 2 in the tests below.
		press(android.R.id.button1);
		assertEquals("post 0", call(3));
		FacebookIntegration.facebookPublishStoryOnWall("n", "c", "d", "http://l", "http://p");
		press(android.R.id.button2);
		assertEquals("post 2", call(4));
		FacebookIntegration.facebookInviteFriends("8", "come");
		press(android.R.id.button1);
		assertEquals("invite 0", call(5));
		FacebookIntegration.facebookInviteFriends("8", "come");
		press(android.R.id.button2);
		assertEquals("invite 2", call(6));
	}
}
