/*
 * Robolectric tests for the app's main screen against the local ad server. The screen shows a
 * ButtonView switch alongside a banner; sliding the switch up past its middle draws the LED,
 * starts a vibration pattern and loops the sound. Pressing back releases the player, exits the
 * process and arms the push-ad alarm unless ads are off. At start the app checks for updates and
 * offers a download. slide synthesizes the touches, and the drawn frame is inspected through the
 * canvas description.
 */
package com.alrebex.fist;

import static adserver.AdServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerRule;
import android.ad.AppConnect;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;


import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class ShaveActivityTest {

	@Rule
	public AdServerRule adServer = new AdServerRule();

	private ShaveActivity activity;
	private ButtonView shaver;
	/** Where the switch rests, and how tall it is. */
	private float rest;
	private float height;

	private void start() throws InterruptedException {
		activity = Robolectric.buildActivity(ShaveActivity.class).setup().get();
		shaver = (ButtonView) activity.findViewById(R.id.view);
		rest = (float) (shaver.getHeight() * 0.288);
		// height is the button drawable's own height; slides are sized as fractions of it.
		height = activity.getResources().getDrawable(R.drawable.button).getIntrinsicHeight();
		waitFor(() -> AppConnect.getInstance(activity).isShowAd());
	}

	private void slide(float fromY, float toY, float x) {
		long now = SystemClock.uptimeMillis();
		// Down, move and up share one timestamp, since only the positions matter to the switch.
		shaver.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
		shaver.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, toY, 0));
		shaver.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, toY, 0));
	}

	private boolean ledDrawn() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		shaver.draw(canvas);
		// The canvas description lists what was drawn, so the LED drawable's name shows whether
		// the light is on.
		return shadowOf(canvas).getDescription().contains("drawable/led");
	}

	private ShadowVibrator vibrator() {
		return shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void startShowsShaverAndBanner() throws Exception {
		start();
		RelativeLayout parent = (RelativeLayout) activity.findViewById(R.id.layout_parent);
		assertTrue(parent.getChildAt(0) instanceof com.tencent.mobwin.AdView);
		// The shaver fills the window and holds focus, and the light starts off.
		assertEquals(activity.getWindow().getDecorView().getHeight(), shaver.getHeight());
		assertTrue(shaver.hasFocus());
		assertFalse(ledDrawn());
	}

	@Test
	public void slidingTheSwitchUpShavesAndDownStops() throws Exception {
		start();
		// Sliding from just below the rest point up by a third of the button's height passes the
		// middle and turns everything on.
		slide(rest + 5, rest - height / 3, 160);
		assertTrue(ledDrawn());
		assertArrayEquals(new long[] {1, 100000000, 1, 100000000}, vibrator().getPattern());
		// A repeat index of 3 makes the vibration loop from the pattern's fourth entry after the
		// first pass.
		assertEquals(3, vibrator().getRepeat());
		assertTrue(shaver.getPlayer().isPlaying());
		assertTrue(shaver.getPlayer().isLooping());

		// Sliding down to half the button's height below rest turns everything off again and
		// cancels the vibration.
		slide(rest - height / 3, rest + height / 2, 160);
		assertFalse(ledDrawn());
		assertFalse(shaver.getPlayer().isPlaying());
		assertTrue(vibrator().isCancelled());
	}

	@Test
	public void theSwitchTurnsOnOnlyPastTheMidpointAndOnlyWhenPressed() throws Exception {
		start();
		// Stopping 2 pixels short of a sixth of the height above rest leaves the switch off. The
		// later slide that goes 2 pixels beyond that point turns it on, so the threshold lies at
		// rest minus height/6.
		slide(rest + 5, rest - height / 6 + 2, 160);
		assertFalse(ledDrawn());
		assertFalse(vibrator().isVibrating());
		assertFalse(shaver.getPlayer().isPlaying());

		// A fresh start resets the switch before the checks on where the press lands.
		start();
		// A press starting 200 pixels below rest misses the switch, and one at x 10 is off to the
		// side, so neither turns it on.
		slide(rest + 200, rest - height / 3, 160);
		slide(rest + 5, rest - height / 3, 10);
		assertFalse(ledDrawn());
		assertFalse(vibrator().isVibrating());

		slide(rest + 5, rest - height / 6 - 2, 160);
		assertTrue(ledDrawn());
		assertTrue(vibrator().isVibrating());
	}

	private void pressBack() {
		SecurityManager previous = System.getSecurityManager();
		// checkPermission allows everything, so installing the manager and the app's other work
		// still pass. checkExit turns System.exit into an exception the test catches, so the JVM
		// does not end.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Reached only if the back key returned without calling System.exit.
			fail("the process did not exit");
		} catch (SecurityException expected) {
		} finally {
			// Restored in finally so later tests run without the throwing manager.
			System.setSecurityManager(previous);
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void backReleasesTheSoundExitsAndLaterPushesAnAd() throws Exception {
		start();
		ShadowMediaPlayer player = shadowOf(shaver.getPlayer());
		long now = ShadowSystem.currentTimeMillis();
		pressBack();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// 172800000 ms is two days between pushes. The first push is expected one hour after the
		// back press, with 5 seconds of slack.
		assertEquals(172800000L, alarm.getIntervalMs());
		assertEquals(now + 3600000L, alarm.getTriggerAtMs(), 5000);

		// Firing the alarm by hand sends the broadcast to PushReceiver, whose thread then posts
		// the notification.
		alarm.operation.send();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		String title = shadowOf(notification).getContentTitle().toString();
		assertTrue(title, title.matches("天气预报|记事本|手电筒"));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The link opened from the notification is the ad's download address as the local server
		// delivers it.
		assertTrue(open.getDataString().matches("http://client.example/files/app\\d.apk"));
	}

	@Test
	public void backWhileAdFreeSchedulesNoPushAds() throws Exception {
		start();
		// With ads off, back still exits but arms no alarm.
		AppConnect.getInstance(activity).setAdFree(true);
		pressBack();
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void anOfferedUpdateIsDownloadedForTheInstaller() throws Exception {
		start();
		// The toast appears once the startup update check returns a newer version.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("有更新", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowApplication application = shadowOf(activity.getApplication());
		waitFor(() -> application.peekNextStartedActivity() != null);
		Intent installer = application.getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		// The file is named after the app's package, which is how DownloadManager builds the name.
		assertEquals("com.alrebex.fist.apk", apk.getName());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/adserver/files/fist-1.1.apk")),
				Files.readAllBytes(apk.toPath()));

		// Stopping the server makes the second download fail, so only a failure toast follows and
		// no installer starts.
		adServer.stop();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "1.1 下载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(application.getNextStartedActivity());
	}

	@Test
	public void updateCheckAnswersOneWhenCurrentAndThreeWhenItFails() throws Exception {
		// A served versionCode of 1 is not greater than the installed code, so update answers 1
		// and no toast appears.
		adServer.server.data.getJSONObject("apps").getJSONObject("com.alrebex.fist").put("versionCode", 1);
		start();
		List<Integer> codes = new ArrayList<Integer>();
		AppConnect.getInstance(activity).update(activity, codes::add);
		waitFor(() -> codes.size() == 1);
		assertEquals(Integer.valueOf(1), codes.get(0));
		assertNull(ShadowToast.getLatestToast());

		adServer.stop();
		// A new screen's startup check fails while the server is down, and the app reports this
		// with a toast.
		Robolectric.buildActivity(ShaveActivity.class).setup();
		waitFor(() -> "检测更新失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
