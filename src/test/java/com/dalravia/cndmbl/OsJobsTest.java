/*
 * Robolectric tests that launch GameActivity and check the Android work the native game asks for
 * through OsUtils, GameActivity and GameVideo: the soft keyboard, alert dialogs, scheduled
 * notifications, the install referrer broadcast, the video layer, device queries and device
 * actions. The shadows record the native dialog callbacks in ShadowOs.got, report an input method
 * as active, fix the surface at 1920x1200 and the video at 1280x720, and make the GL view's pause
 * and resume do nothing. Each test starts with got cleared and a freshly set-up activity. idle()
 * runs the main looper so that work posted to the UI thread has happened before any assertion.
 */
package com.dalravia.cndmbl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.*;
import android.opengl.GLSurfaceView;
import android.os.*;
import android.provider.Settings;
import android.text.InputType;
import android.view.*;
import android.view.inputmethod.*;
import android.widget.EditText;

import com.dalravia.util.GameVideo;

import gambit.BaseHelper;
import gambit.OsUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

/** Keyboard, dialogs, notifications, referrer, video and device queries, from launch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OsJobsTest.ShadowOs.class, OsJobsTest.ShadowImm.class, OsJobsTest.ShadowSurface.class,
		OsJobsTest.ShadowGl.class, OsJobsTest.ShadowPlayer.class})
public class OsJobsTest {
	/** Records the dialog callbacks to the native game; -1 stands for alertDialogResponse. */
	@Implements(OsUtils.class)
	public static class ShadowOs {
		/**
		 * Static so the static shadow methods can reach it, and cleared in launch because tests
		 * share it.
		 */
		static List<Integer> got = new ArrayList<>();
		/**
		 * -1 marks the one-button alert; question answers record the index of the button pressed,
		 * starting at 0.
		 */
		@Implementation protected static void alertDialogResponse() { got.add(-1); }
		@Implementation protected static void alertDialogQuestionResponse(int id) { got.add(id); }
	}

	/** An input method is attached, as on a device. */
	@Implements(InputMethodManager.class)
	public static class ShadowImm extends ShadowInputMethodManager {
		/**
		 * Reports an attached input method, so the activity's show and hide keyboard calls take
		 * effect on the shadowed manager.
		 */
		@Implementation protected boolean isActive() { return true; }
	}

	/** A 1920x1200 surface. */
	@Implements(SurfaceView.class)
	public static class ShadowSurface extends ShadowSurfaceView {
		/**
		 * One holder per view, returned by every getHolder call, so the test can fire the same
		 * callbacks the game registered on it.
		 */
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override public Rect getSurfaceFrame() { return new Rect(0, 0, 1920, 1200); }
		};
		@Implementation protected SurfaceHolder getHolder() { return holder; }
	}

	/** The game view too; pause and resume stay idle as in Robolectric. */
	@Implements(GLSurfaceView.class)
	public static class ShadowGl extends ShadowSurface {
		@Implementation protected void onPause() {}
		@Implementation protected void onResume() {}
	}

	/** A 1280x720 video. */
	@Implements(MediaPlayer.class)
	public static class ShadowPlayer extends ShadowMediaPlayer {
		@Implementation protected int getVideoWidth() { return 1280; }
		@Implementation protected int getVideoHeight() { return 720; }
	}

	private GameActivity a;

	@Before
	public void launch() {
		ShadowOs.got.clear();
		a = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Layer i of the activity's frame: 0 GL view, 1 video, 2 text field. */
	private ViewGroup layer(int i) {
		// The content view's first child is the root frame, and its children are the layers in the
		// order 0, 1, 2; the casts fail if that layout changes.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
	}

	@Test
	public void keyboard() throws Exception {
		ShadowInputMethodManager imm = shadowOf(a.getSystemService(InputMethodManager.class));
		GameActivity.showKeyboard("abc", false);
		idle();
		EditText t = (EditText) layer(2).getChildAt(0);
		assertEquals(View.VISIBLE, t.getVisibility());
		assertTrue(imm.isSoftInputVisible());
		assertEquals("abc", GameActivity.pollKeyboard());
		assertFalse(GameActivity.isDoneKeyboard());
		// A non-numeric request gives a text-class input type.
		assertEquals(InputType.TYPE_CLASS_TEXT, t.getInputType() & InputType.TYPE_MASK_CLASS);
		t.append("defghijklmnopqrstuvwxyz");
		// Typing brings the field to 26 characters, but the text read back holds only the first
		// 16.
		assertEquals("abcdefghijklmnop", GameActivity.pollKeyboard());
		GameActivity.showKeyboard("", true);
		idle();
		// A numeric request sets exactly TYPE_CLASS_NUMBER, with no extra flags.
		assertEquals(InputType.TYPE_CLASS_NUMBER, t.getInputType());
		// Done hides the field and the soft input and raises the done flag that the game polls.
		t.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertTrue(GameActivity.isDoneKeyboard());
		assertEquals(View.INVISIBLE, t.getVisibility());
		assertFalse(imm.isSoftInputVisible());
		// the game asks again from its own thread and polls before the UI thread has run
		Thread game = new Thread(() -> GameActivity.showKeyboard("", false));
		game.start();
		game.join();
		// The done flag must clear on the calling thread itself; otherwise the game would read the
		// previous session's true before the UI thread runs.
		assertFalse(GameActivity.isDoneKeyboard());
		// Runs the UI work the game thread posted.
		idle();
	}

	private static void click(int button) {
		idle();
		// The dialog is created by work posted to the UI thread, so the looper is run first; the
		// latest dialog is then the one just shown.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void dialogs() {
		OsUtils.showAlertDialog("T", "M", "OK");
		click(AlertDialog.BUTTON_NEUTRAL);
		for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			OsUtils.showAlertDialogQuestion("T", "M", "Yes", "No");
			click(b);
		}
		for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
			OsUtils.showAlertDialogQuestion("T", "M", "Yes", "Later", "No");
			click(b);
		}
		// OK gives -1. In the two-button question Yes gives 0 and No gives 1. In the three-button
		// question Yes gives 0, Later (neutral) gives 1 and No (negative) gives 2, so the negative
		// button's index depends on how many buttons there are.
		assertEquals(Arrays.asList(-1, 0, 1, 0, 1, 2), ShadowOs.got);
	}

	@Test
	public void notifications() {
		ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
		ShadowNotificationManager nm = shadowOf(a.getSystemService(NotificationManager.class));
		long when = System.currentTimeMillis() + 60000;
		// init is called before any notification is added.
		OsUtils.init();
		OsUtils.addNotification("Hi", "Come back", when, 7);
		// An empty title tests the fallback title checked further down.
		OsUtils.addNotification("", "Empty", when, 8);
		// Each alarm must wake the device at the exact requested time. The test then acts as the
		// system does and starts GameNotification with the alarm's saved intent.
		for (ScheduledAlarm al : am.getScheduledAlarms()) {
			assertEquals(AlarmManager.RTC_WAKEUP, al.type);
			assertEquals(when, al.triggerAtTime);
			// the system hands the service a copy
			Robolectric.buildService(GameNotification.class, new Intent(shadowOf(al.operation).getSavedIntent())).create().startCommand(0, 1);
		}
		Notification n = nm.getNotification(7);
		assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.notification_icon, n.icon);
		// A notification given an empty title falls back to "Cndmbl".
		assertEquals("Cndmbl", nm.getNotification(8).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		for (int id : new int[] {7, 8})
			assertEquals(id, shadowOf(nm.getNotification(id).contentIntent).getSavedIntent().getIntExtra("NotifID", 0));
		OsUtils.removeNotification(7);
		assertNull(nm.getNotification(7));
		// Removing notification 7 cancels both the shown notification and its alarm. The remaining
		// alarm's request code is 8, matching the notification id.
		assertEquals(1, am.getScheduledAlarms().size());
		assertEquals(8, shadowOf(am.getScheduledAlarms().get(0).operation).getRequestCode());
	}

	@Test
	public void installReferrer() throws Exception {
		File f = new File(a.getFilesDir(), "referrer.dat");
		Intent i = new Intent("com.android.vending.INSTALL_REFERRER");
		a.sendBroadcast(i);
		idle();
		// A referrer broadcast without the referrer extra writes no file.
		assertFalse(f.exists());
		a.sendBroadcast(i.putExtra("referrer", "utm_source=test"));
		idle();
		// The file holds exactly the referrer value, with nothing added.
		assertEquals("utm_source=test", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void video() {
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer the game creates, in order.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		// Every source reports a duration of 1000 ms, so one second of looper time ends playback.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ViewGroup layer = layer(1);
		FakeSurfaceHolder h = (FakeSurfaceHolder) ((SurfaceView) layer.getChildAt(0)).getHolder();
		assertEquals(View.INVISIBLE, layer.getVisibility());
		GameVideo.playVideo("intro.mp4");
		assertEquals(View.VISIBLE, layer.getVisibility());
		assertTrue(GameVideo.isPlaying());
		// playVideo shows the layer and reports playing at once, but no player exists until the
		// surface is created.
		assertTrue(players.isEmpty());
		for (SurfaceHolder.Callback c : h.getCallbacks())
			c.surfaceCreated(h);
		assertTrue(players.get(0).isPlaying());
		// The 1280x720 video is scaled to the 1920-wide surface, giving 1920x1080. The 120 spare
		// pixels of the 1200 height are split as 60 at the top and 60 at the bottom.
		assertEquals(Arrays.asList(0, 60, 0, 60), Arrays.asList(layer.getPaddingLeft(), layer.getPaddingTop(),
				layer.getPaddingRight(), layer.getPaddingBottom()));
		// Playing to the end hides the layer and clears the playing state without any stop call.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, layer.getVisibility());
		assertFalse(GameVideo.isPlaying());
		GameVideo.playVideo("intro.mp4");
		// While the surface still exists, a new video starts a second player at once.
		assertTrue(players.get(1).isPlaying());
		GameVideo.stopVideo();
		assertEquals(View.INVISIBLE, layer.getVisibility());
		assertFalse(GameVideo.isPlaying());
		// the hidden layer loses its surface; the next video waits for a new one
		for (SurfaceHolder.Callback c : h.getCallbacks())
			c.surfaceDestroyed(h);
		GameVideo.playVideo("intro.mp4");
		// After surfaceDestroyed, playVideo creates no player until a new surface arrives.
		assertEquals(2, players.size());
		for (SurfaceHolder.Callback c : h.getCallbacks())
			c.surfaceCreated(h);
		assertTrue(players.get(2).isPlaying());
	}

	@Test
	@Config(qualifiers = "fr-w640dp-h360dp-xhdpi")
	public void deviceQueries() {
		assertEquals(a.getFilesDir().getAbsolutePath(), OsUtils.getInternalFilesStoragePath());
		assertEquals(a.getCacheDir().getPath(), OsUtils.getCacheDirPath());
		assertEquals(a.getApplicationInfo().sourceDir, OsUtils.getAPKPath());
		assertEquals("1.0", OsUtils.getVersionName());
		assertEquals("fr", OsUtils.getLanguage());
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setProduct("x1");
		ShadowBuild.setHardware("hw");
		ShadowBuild.setModel("Acme X1");
		assertEquals("Acme X1 (x1, hw)", OsUtils.getDeviceModel());
		ShadowBuild.setModel("X1");
		// A model without the manufacturer prefix gets it added, and one that already has it is
		// not doubled, so both give "Acme X1".
		assertEquals("Acme X1 (x1, hw)", OsUtils.getDeviceModel());
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", OsUtils.getDeviceId());
		ShadowAccountManager acc = shadowOf(a.getSystemService(AccountManager.class));
		acc.addAccount(new Account("player", "x"));
		acc.addAccount(new Account("first@mail.com", "x"));
		acc.addAccount(new Account("second@mail.com", "y"));
		// "player" is skipped, and the first address-like account name, in the order added, is
		// returned regardless of account type.
		assertEquals("first@mail.com", OsUtils.getPrimaryEmail());
		assertTrue(OsUtils.appIsInstalled("com.dalravia.cndmbl"));
		assertFalse(OsUtils.appIsInstalled("com.example.none"));
		assertTrue(OsUtils.checkInternetConnection());
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// With no active network, the connection check returns false.
		assertFalse(OsUtils.checkInternetConnection());
		// The storage answers follow the state reported by the ACTION_MEDIA_MOUNTED broadcast:
		// read-only counts as available but not writable.
		assertFalse(OsUtils.isExternalStorageAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		idle();
		assertTrue(OsUtils.isExternalStorageAvailable());
		assertFalse(OsUtils.isExternalStorageWritable());
		// 640x360 dp at xhdpi is 1280x720 px. At 320 dpi that is 4 by 2.25 inches, and sqrt(16 +
		// 5.0625) is about 4.59.
		assertEquals(4.59, OsUtils.getScreenSizeInches(), 0.01);
		String udid = OsUtils.getOpenUDID();
		assertFalse(udid.isEmpty());
		String id = OsUtils.getUDID();
		// getUDID returns the same value on every call.
		assertEquals(id, OsUtils.getUDID());
		// a relaunch in a new process reads the id back from the installation file
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "gambit.OsUtils$Installation"), "sID", null);
		Robolectric.buildActivity(GameActivity.class).setup();
		// Both ids come back unchanged, so they outlive the cleared in-memory value.
		assertEquals(udid, OsUtils.getOpenUDID());
		assertEquals(id, OsUtils.getUDID());
	}

	@Test
	public void deviceActions() throws Exception {
		OsUtils.openUrl("http://example.com/");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// openUrl starts an ACTION_VIEW activity for the exact URI.
		assertEquals(Uri.parse("http://example.com/"), i.getData());
		// From here on, Robolectric refuses to start an activity that nothing resolves, so openUrl
		// must fall back to a toast instead of failing.
		shadowOf(a.getApplication()).checkActivities(true);
		OsUtils.openUrl("http://example.com/");
		idle();
		assertEquals("No suitable application found", ShadowToast.getTextOfLatestToast());
		OsUtils.vibrate(50);
		// The vibration duration is passed through in milliseconds.
		assertEquals(50, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
		GameActivity.allowSleep(false);
		// Keep-screen-on is set on the game view from the UI thread, so the looper is run before
		// checking.
		idle();
		assertTrue(BaseHelper.getView().getKeepScreenOn());
		GameActivity.allowSleep(true);
		idle();
		assertFalse(BaseHelper.getView().getKeepScreenOn());
		File png = new File(a.getCacheDir(), "i.png");
		ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB), "png", png);
		int[] px = OsUtils.loadImageFromURL(png.toURI().toString());
		// The result starts with the width and height rounded up to powers of two (128x64), then
		// the real size (100x60).
		assertArrayEquals(new int[] {128, 64, 100, 60}, Arrays.copyOf(px, 4));
		// After those 4 header ints come 128*64 pixels, one int each.
		assertEquals(128 * 64 + 4, px.length);
		// A missing file gives null, not an exception.
		assertNull(OsUtils.loadImageFromURL(new File(a.getCacheDir(), "none.png").toURI().toString()));
	}
}
