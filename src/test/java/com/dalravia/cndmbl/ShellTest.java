/*
 * Robolectric tests of GameActivity's shell: the layers and BaseHelper registration at launch,
 * wpid deep links passed to the game, the back key passed to the game and quit finishing the
 * activity, and accelerometer readings taken only while resumed. Two shadows replace the static
 * native entry points setReferrerPostId and nativeOnBack, which append strings to calls. The tests
 * compare that list. drainGl waits for the GL event queue, because the back key reaches the game
 * through that queue.
 */
package com.dalravia.cndmbl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import gambit.BaseHelper;
import gambit.GambitView;
import gambit.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShellTest.ShadowGame.class, ShellTest.ShadowView.class})
public class ShellTest {
	// Static so the static shadow methods can reach it, and cleared in setUp.
	static final List<String> calls = new ArrayList<>();

	@Implements(GameActivity.class)
	public static class ShadowGame extends ShadowActivity {
		@Implementation
		protected static void setReferrerPostId(String postId) {
			calls.add("referrer " + postId);
		}
	}

	@Implements(GambitView.class)
	public static class ShadowView extends ShadowGLSurfaceView {
		@Implementation
		protected static void nativeOnBack() {
			calls.add("back");
		}
	}

	@Before
	public void setUp() {
		calls.clear();
	}

	// Queues a countdown behind events already queued on the game view. When it has run, those
	// earlier events have had their turn. The 5-second limit fails the test instead of hanging.
	static void drainGl() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		BaseHelper.getView().queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void launchBuildsTheLayersAndRegistersBaseHelper() {
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity a = c.get();
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The GL view registered with BaseHelper is layer 0, followed by the video frame and the
		// frame holding the text field.
		assertSame(BaseHelper.getView(), root.getChildAt(0));
		assertTrue(root.getChildAt(1) instanceof FrameLayout);
		assertTrue(((ViewGroup) root.getChildAt(2)).getChildAt(0) instanceof EditText);
		assertSame(a, BaseHelper.getActivity());
		assertSame(a, BaseHelper.getContext());
		// Takes the activity through its full teardown.
		c.pause().stop().destroy();
	}

	@Test
	public void deepLinkWpidReachesTheGame() {
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("cndmbl://open?wpid=42"));
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, launch).setup();
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cndmbl://open?wpid=43")));
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cndmbl://open?other=1")));
		// The wpid arrives both from the launch intent and from newIntent; a link without wpid
		// sends nothing.
		assertEquals(List.of("referrer 42", "referrer 43"), calls);
	}

	@Test
	public void backKeyReachesTheGameAndQuitFinishes() throws Exception {
		GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
		a.onBackPressed();
		// The back key reaches the game through the GL queue, so the queue is drained before
		// checking.
		drainGl();
		assertEquals(List.of("back"), calls);
		// Back alone does not finish the activity; only OsUtils.quit does.
		assertFalse(a.isFinishing());
		OsUtils.quit();
		assertTrue(a.isFinishing());
	}

	@Test
	public void accelerometerIsReadOnlyWhileResumed() {
		// Only create runs here, so the sensor is added before resume registers the listener.
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).create();
		GameActivity a = c.get();
		ShadowSensorManager ssm = shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE));
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ssm.addSensor(acc);
		c.start().resume();
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {1f, 2f, 9.8f}).build());
		assertEquals(9.8f, a.mSensorListener.z, 0f);
		c.pause();
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {1f, 2f, 0f}).build());
		// After pause, the z=0 event is ignored and the last value seen while resumed stays.
		assertEquals(9.8f, a.mSensorListener.z, 0f);
		assertEquals(0, a.getRotation());
	}
}
