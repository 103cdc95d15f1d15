/*
 * Robolectric tests that drive OdnoklassnikiIntegration through login, friends, share and logout,
 * and check the callbacks it sends back to the game. ShadowOk replaces the integration's four
 * static callbacks, so each one appends a space-separated string to the shared calls list, and the
 * tests compare that list exactly. Before each test, calls is emptied, the Odnoklassniki SDK class
 * gets account 42/Ann/p42 and two friends, and GameActivity is launched. Results arrive through
 * background tasks that post to the main looper, so every step is followed by await(n), which
 * pumps that looper until n entries have appeared.
 */
package com.dalravia.cndmbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.ok.android.sdk.Odnoklassniki;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OdnoklassnikiTest.ShadowOk.class)
public class OdnoklassnikiTest {
	/**
	 * Static so the static shadow methods can reach it, and cleared in launch so entries from one
	 * test never reach the next.
	 */
	static final List<String> calls = new ArrayList<String>();
	/**
	 * The expected successful login entry: error 0, then the uid, name and picture of the account
	 * given in launch.
	 */
	static final String ME = "login 0 42 Ann p42";
	/**
	 * The expected friends entry: error 0 and a JSON array of the two friends given in launch, in
	 * the order they were given, with uid, first_name and pic_1 fields.
	 */
	static final String FRIENDS = "friends 0 [{\"uid\":\"7\",\"first_name\":\"Bob\",\"pic_1\":\"p7\"},"
			+ "{\"uid\":\"8\",\"first_name\":\"Cy\",\"pic_1\":\"p8\"}]";

	@Implements(OdnoklassnikiIntegration.class)
	public static class ShadowOk {
		/**
		 * On a failed login the uid, name and picture arrive empty, so the entry reads "login -4"
		 * followed by three spaces.
		 */
		@Implementation
		protected static void apiokDidLogin(int e, String uid, String name, String pic) {
			calls.add("login " + e + " " + uid + " " + name + " " + pic);
		}

		@Implementation
		protected static void apiokRefreshMe(String uid) {
			calls.add("me " + uid);
		}

		@Implementation
		protected static void apiokOnFriends(int e, String list) {
			calls.add("friends " + e + " " + list);
		}

		@Implementation
		protected static void apiokDidPost(int e) {
			calls.add("post " + e);
		}
	}

	@Before
	public void launch() {
		calls.clear();
		Odnoklassniki.giveAccount("42", "Ann", "p42");
		Odnoklassniki.giveFriend("7", "Bob", "p7");
		Odnoklassniki.giveFriend("8", "Cy", "p8");
		Robolectric.buildActivity(GameActivity.class).setup();
	}

	/** Runs the main looper while background tasks work, until n callbacks came, then a little longer. */
	private static void await(int n) throws InterruptedException {
		// The loop is capped at 600 rounds of about 10 ms, roughly six seconds, and stops early
		// once calls holds n entries.
		for (int i = 0; i < 600 && calls.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The extra wait and pump after the count is reached let any surplus callback land, so the
		// exact-list assertions catch duplicates.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginRefusesASecondLoginAndLogoutClearsTheToken() throws Exception {
		assertFalse(OdnoklassnikiIntegration.isLoggedIn());
		OdnoklassnikiIntegration.login();
		// The second login starts while the first is still running, so it is refused with -4, and
		// that refusal is recorded before the first login's results.
		OdnoklassnikiIntegration.login();
		await(3);
		// A successful login reports refreshMe ("me 42") before the login callback itself.
		assertEquals(Arrays.asList("login -4   ", "me 42", ME), calls);
		assertTrue(OdnoklassnikiIntegration.isLoggedIn());
		// Logout takes effect at once, with no await, because isLoggedIn is already false on the
		// next line.
		OdnoklassnikiIntegration.logout();
		assertFalse(OdnoklassnikiIntegration.isLoggedIn());
	}

	@Test
	public void loginWithNoAccountFailsAndMayBeRetried() throws Exception {
		// With no account, login fails with -1; calls is not cleared before the retry, so the
		// failure stays first in the list.
		Odnoklassniki.giveAccount(null, null, null);
		OdnoklassnikiIntegration.login();
		await(1);
		assertEquals(Arrays.asList("login -1   "), calls);
		assertFalse(OdnoklassnikiIntegration.isLoggedIn());
		Odnoklassniki.giveAccount("42", "Ann", "p42");
		OdnoklassnikiIntegration.login();
		await(3);
		assertEquals(Arrays.asList("login -1   ", "me 42", ME), calls);
	}

	@Test
	public void friendsAndShareWhenLoggedIn() throws Exception {
		OdnoklassnikiIntegration.login();
		// Waiting for 2 entries covers "me 42" and the login callback.
		await(2);
		calls.clear();
		OdnoklassnikiIntegration.getFriends();
		await(2);
		// getFriends also reports refreshMe before the friends list.
		assertEquals(Arrays.asList("me 42", FRIENDS), calls);
		calls.clear();
		OdnoklassnikiIntegration.share("Hi", "http://x/1");
		await(2);
		assertEquals(Arrays.asList("me 42", "post 0"), calls);
		// The SDK records exactly one link post, holding the comment and URL given to share.
		assertEquals("[{comment=Hi, linkUrl=http://x/1}]", Odnoklassniki.shared.toString());
	}

	@Test
	public void friendsWithNoTokenLogInFirst() throws Exception {
		// Without a token, getFriends logs in first. The order of the login and friends entries is
		// not fixed, which is why the check uses containsAll plus a size of 3.
		OdnoklassnikiIntegration.getFriends();
		await(3);
		assertEquals(3, calls.size());
		assertTrue(calls.containsAll(Arrays.asList("me 42", ME, FRIENDS)));
		assertTrue(OdnoklassnikiIntegration.isLoggedIn());
	}

	@Test
	public void shareWhileSignedOutPostsOnceAcrossLogins() throws Exception {
		// Sharing while signed out logs in and then posts.
		OdnoklassnikiIntegration.share("My castle", "http://game/c/2");
		await(3);
		assertTrue(calls.contains("post 0"));
		OdnoklassnikiIntegration.logout();
		OdnoklassnikiIntegration.login();
		// Fewer than 5 entries may arrive, so await can run its full loop, which leaves time for a
		// repeated post to show up; shared must still hold the single post.
		await(5);
		assertEquals("[{comment=My castle, linkUrl=http://game/c/2}]", Odnoklassniki.shared.toString());
	}

	@Test
	public void failedRequestsReportOnceAndLetLoginRunAgain() throws Exception {
		// failRequest names the SDK request that fails next. A getLoggedInUser failure reports
		// "login -3" before any refreshMe.
		Odnoklassniki.failRequest("users.getLoggedInUser");
		OdnoklassnikiIntegration.login();
		await(1);
		// A getCurrentUser failure comes after refreshMe, giving "me 42" and then "login -3".
		Odnoklassniki.failRequest("users.getCurrentUser");
		OdnoklassnikiIntegration.login();
		await(3);
		Odnoklassniki.failRequest("users.getInfo");
		OdnoklassnikiIntegration.getFriends();
		await(5);
		Odnoklassniki.failRequest("share.addLink");
		OdnoklassnikiIntegration.share("Hi", "http://x/1");
		await(7);
		Odnoklassniki.failRequest(null);
		OdnoklassnikiIntegration.login();
		await(9);
		// Each failure reports once: -3 for login, -1 with an empty array for friends, -1 for
		// post. The final login, with failRequest(null), succeeds, so earlier failures do not
		// block logging in again.
		assertEquals(Arrays.asList("login -3   ", "me 42", "login -3   ", "me 42", "friends -1 []", "me 42", "post -1",
				"me 42", ME), calls);
	}
}
