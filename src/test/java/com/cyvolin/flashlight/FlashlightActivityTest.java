/*
 * Robolectric tests drive FlashlightActivity through its lifecycle, button clicks, battery
 * broadcasts and key events, then check the flash mode, pictures, button states, window brightness
 * and power-key broadcasts. Camera opening runs on background threads, so each test snapshots the
 * live threads before an action, and awaitCameraThreads joins the new ones and idles the main
 * looper to run what they posted. ShadowDeviceCamera replaces Robolectric's camera so a test can
 * make opening fail or block through two static fields, which newProcess resets before each test
 * along with the activity's static flags.
 */
package com.cyvolin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs ShadowDeviceCamera for every test in the class, so each Camera.open() from the activity
 * goes through its busy and latch checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashlightActivityTest.ShadowDeviceCamera.class)
public class FlashlightActivityTest {

	/**
	 * powerKeyStates keeps only broadcasts with this action and reads each one's "state" extra.
	 */
	private static final String DISABLE_POWER_KEY_ACTION = "android.intent.action.DISABLE_POWER_KEY";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Snapshot of live threads; awaitCameraThreads joins only threads missing from it, so it must
	 * be retaken right before any action that may start a camera thread.
	 */
	private Set<Thread> threadsBefore;

	/** The activity's flags are static and outlive a test: start each as a new process would. */
	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(FlashlightActivity.class, "beClosed", true);
		ReflectionHelpers.setStaticField(FlashlightActivity.class, "isLED", true);
		ReflectionHelpers.setStaticField(FlashlightActivity.class, "showToast", true);
		ShadowDeviceCamera.busy = false;
		// A latch with count 0 lets open() return at once; only the test that needs a slow open
		// swaps in a count of 1.
		ShadowDeviceCamera.opening = new CountDownLatch(0);
	}

	@Test
	public void startsFromLauncher() throws Exception {
		// Limited to the app's own package, and exactly one activity must answer it.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(1, found.size());
		Class<? extends Activity> launched = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// Only create runs here, so the spinner dialog can be checked before start and resume.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launched, launcher).create();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());

		// Taken after create but before start and resume, so a camera thread started by either is
		// joined below.
		threadsBefore = Thread.getAllStackTraces().keySet();
		controller.start().resume().visible();
		Activity activity = controller.get();
		assertTrue(activity.findViewById(R.id.mybutton).isEnabled());
		assertChosen(activity, R.id.ledbutton, R.id.lcdbutton);
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// By now exactly one power-key broadcast has gone out, with state true.
		assertEquals(List.of(true), powerKeyStates());

		// Only after the camera threads finish and their posted work runs is the spinner dismissed
		// and the preview running.
		awaitCameraThreads();
		assertFalse(spinner.isShowing());
		assertTrue(shadowOf(camera(activity)).isPreviewing());
	}

	@Test
	public void ledButtonTogglesTheTorch() throws Exception {
		Activity activity = launch().get();
		click(activity, R.id.mybutton);
		assertEquals(Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
		assertPicture(activity, R.drawable.bgon);
		// While lit, both mode buttons are hidden and disabled, so the mode can't change under a
		// lit torch.
		for (int id : new int[] {R.id.ledbutton, R.id.lcdbutton}) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
			assertFalse(activity.findViewById(id).isEnabled());
		}

		click(activity, R.id.mybutton);
		assertEquals(Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
		assertPicture(activity, R.drawable.bgoff);
		// After switching off, LED is shown as the chosen mode: its button disabled, the LCD
		// button enabled.
		assertChosen(activity, R.id.ledbutton, R.id.lcdbutton);
	}

	@Test
	public void ledButtonOpensTheCameraWhenItWasBusyAtStart() throws Exception {
		// The open during launch fails, so the first click lights nothing and leaves the mode
		// buttons as they were.
		ShadowDeviceCamera.busy = true;
		Activity activity = launch().get();
		click(activity, R.id.mybutton);
		assertChosen(activity, R.id.ledbutton, R.id.lcdbutton);

		ShadowDeviceCamera.busy = false;
		click(activity, R.id.mybutton);
		assertEquals(Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
		assertPicture(activity, R.drawable.bgon);
	}

	@Test
	public void ledButtonTriesAgainAfterAFailedReopen() throws Exception {
		ActivityController<FlashlightActivity> controller = launch();
		Activity activity = controller.get();
		// Pausing gives up the camera; resuming while busy makes the reopen fail on its thread,
		// which awaitCameraThreads joins.
		controller.pause();
		ShadowDeviceCamera.busy = true;
		threadsBefore = Thread.getAllStackTraces().keySet();
		controller.resume();
		awaitCameraThreads();
		// A click with no camera may start another open; it fails too because busy is still set.
		click(activity, R.id.mybutton);
		awaitCameraThreads();

		ShadowDeviceCamera.busy = false;
		click(activity, R.id.mybutton);
		awaitCameraThreads();
		assertEquals(Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
		// The camera field now holds the one from the successful retry, and it is still open.
		assertFalse(shadowOf(camera(activity)).isReleased());
	}

	@Test
	public void lcdModeLightsTheScreenAndRestoresTheSetting() throws Exception {
		ActivityController<FlashlightActivity> controller = launch();
		Activity activity = controller.get();
		click(activity, R.id.lcdbutton);
		click(activity, R.id.mybutton);
		// Lit LCD mode means an opaque white background and window brightness forced to 1.
		assertEquals(0xFFFFFFFF, background(activity));
		assertPicture(activity, R.drawable.bgwhite);
		assertEquals(1f, brightness(activity), 0f);

		// The system setting is 51 out of 255, so turning off should set window brightness to 51 /
		// 255 = 0.2.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		click(activity, R.id.mybutton);
		assertEquals(0xFF000000, background(activity));
		assertPicture(activity, R.drawable.bgoff);
		assertEquals(0.2f, brightness(activity), 0.001f);

		// Lit again, then paused: pausing must put back 0.2, not leave the forced 1.
		click(activity, R.id.mybutton);
		controller.pause();
		assertEquals(0.2f, brightness(activity), 0.001f);
	}

	@Test
	public void modeChoiceHoldsForANewActivity() throws Exception {
		ActivityController<FlashlightActivity> first = launch();
		click(first.get(), R.id.lcdbutton);
		assertChosen(first.get(), R.id.lcdbutton, R.id.ledbutton);
		// The choice lives in static state, which survives this destroy because newProcess runs
		// only between tests.
		first.pause().stop().destroy();

		Activity second = launch().get();
		assertChosen(second, R.id.lcdbutton, R.id.ledbutton);
		click(second, R.id.ledbutton);
		assertChosen(second, R.id.ledbutton, R.id.lcdbutton);
	}

	@Test
	public void lowBatteryTurnsTheLightOffAndWarnsOncePerProcess() throws Exception {
		Activity activity = launch().get();
		View main = activity.findViewById(R.id.mybutton);
		click(activity, R.id.mybutton);
		// 999 / 10000 is about 9.99%, which turns the light off, disables the main button and
		// shows the no_power toast.
		battery(999, 10000);
		assertEquals(Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
		assertFalse(main.isEnabled());
		assertEquals(activity.getString(R.string.no_power), ShadowToast.getTextOfLatestToast());

		// 50 / 500 is exactly 10% and re-enables the button; 1 / 100 disables it again, yet the
		// toast count stays 1 because of the static showToast flag.
		battery(50, 500);
		assertTrue(main.isEnabled());
		battery(1, 100);
		assertFalse(main.isEnabled());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void powerKeyIsLockedOnlyWhileInFront() throws Exception {
		ActivityController<FlashlightActivity> controller = launch();
		controller.pause();
		controller.stop();
		// One broadcast per step: true on resume, false on pause, false again on stop.
		assertEquals(List.of(true, false, false), powerKeyStates());
	}

	@Test
	public void backTurnsALitLightOffAndFinishes() throws Exception {
		Activity activity = launch().get();
		click(activity, R.id.mybutton);
		// Only the key-down event is sent; that alone must turn the torch off and finish.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingWhileLitReleasesTheCameraAndStopsBatteryChecks() throws Exception {
		ActivityController<FlashlightActivity> controller = launch();
		Activity activity = controller.get();
		click(activity, R.id.mybutton);
		controller.pause();
		assertEquals(Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
		assertPicture(activity, R.drawable.bgoff);
		assertTrue(shadowOf(camera(activity)).isReleased());
		// Pausing must also unregister the battery receiver, leaving no receiver for
		// ACTION_BATTERY_CHANGED.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
	}

	@Test
	public void leavingBeforeTheCameraOpensStillReleasesIt() throws Exception {
		// Count 1 makes open() block on the camera thread until the latch is counted down.
		ShadowDeviceCamera.opening = new CountDownLatch(1);
		threadsBefore = Thread.getAllStackTraces().keySet();
		ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
		// The latch opens after 200 ms on an executor thread, so pause runs while open is still
		// blocked; the camera that opens later must still end up released.
		Executors.newSingleThreadScheduledExecutor().schedule(ShadowDeviceCamera.opening::countDown, 200, TimeUnit.MILLISECONDS);
		controller.pause();
		awaitCameraThreads();
		assertTrue(shadowOf(camera(controller.get())).isReleased());
	}

	@Test
	public void homeRestoresFullBacklightWithoutABrightnessSetting() throws Exception {
		ActivityController<FlashlightActivity> controller = launch();
		controller.userLeaving();
		assertEquals(1f, brightness(controller.get()), 0f);
	}

	private ActivityController<FlashlightActivity> launch() throws InterruptedException {
		// Taken before setup so every camera thread started during launch is joined.
		threadsBefore = Thread.getAllStackTraces().keySet();
		ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
		awaitCameraThreads();
		return controller;
	}

	/** Waits for the threads started since threadsBefore to open the camera, then runs what they posted. */
	private void awaitCameraThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// "Thread-" is the default name of a plain new Thread, so executor threads such as the
			// "pool-" one used for the delayed latch countdown are never joined.
			if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join();
			}
		}
		// Runs whatever the joined threads posted to the main thread, such as dismissing the
		// spinner.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs whatever the click posted to the main looper before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void battery(int level, int scale) {
		// The idle delivers the broadcast to whatever receiver the activity has registered.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Camera camera(Activity activity) {
		// Reads the activity's private camera field by reflection; it is null if no open has
		// succeeded.
		return ReflectionHelpers.getField(activity, "camera");
	}

	private static void assertChosen(Activity activity, int chosen, int other) {
		assertEquals(View.VISIBLE, activity.findViewById(chosen).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(other).getVisibility());
		assertFalse(activity.findViewById(chosen).isEnabled());
		assertTrue(activity.findViewById(other).isEnabled());
	}

	private static void assertPicture(Activity activity, int drawable) {
		ImageView bgView = activity.findViewById(R.id.bgView);
		// Compares the resource id the shown drawable was created from, not the drawable itself.
		assertEquals(drawable, shadowOf(bgView.getDrawable()).getCreatedFromResId());
	}

	private static int background(Activity activity) {
		// Assumes the layout background is a ColorDrawable; any other type throws
		// ClassCastException.
		return ((ColorDrawable) activity.findViewById(R.id.relativelayout).getBackground()).getColor();
	}

	private static float brightness(Activity activity) {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private List<Boolean> powerKeyStates() {
		List<Boolean> states = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (DISABLE_POWER_KEY_ACTION.equals(intent.getAction())) {
				// A broadcast without the extra counts as false.
				states.add(intent.getBooleanExtra("state", false));
			}
		}
		return states;
	}

	/** The device's camera where Robolectric's never fails: it can be busy or slow to open, and a released one refuses parameters. */
	@Implements(Camera.class)
	public static class ShadowDeviceCamera extends ShadowCamera {
		/**
		 * Volatile because camera threads read these while the test thread writes them.
		 */
		static volatile boolean busy;
		static volatile CountDownLatch opening;

		@Implementation
		protected static Camera open() {
			try {
				// Blocks the opening thread until the latch reaches zero; an interrupt becomes a
				// RuntimeException.
				opening.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (busy) {
				// Fails like a device whose camera is held by another client.
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open();
		}

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			// Throws after release, so a test fails if the activity sets flash mode on a camera it
			// has already released.
			if (isReleased()) {
				throw new RuntimeException("method called after release()");
			}
			super.setParameters(params);
		}
	}
}
