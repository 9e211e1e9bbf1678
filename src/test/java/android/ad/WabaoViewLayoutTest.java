/*
 * Robolectric tests for the banner against the local ad server. start builds an activity, waits
 * until AppConnect has fetched ads, shows a WabaoViewLayout and marks its window visible, which
 * the banner needs before it refreshes. The tests cover ad rotation and tap-to-download, shutdown
 * of the refresh scheduler, and the ad-free dialog with enough points, with too few points and
 * with an unknown balance. They also check that a listener replaces the dialog. hideBanner hides
 * the window afterwards so refreshing stops between tests.
 */
package android.ad;

import static adserver.AdServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerRule;
import android.ad.appoffer.PointHelper;
import android.ad.appoffer.ReportActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WabaoViewLayoutTest {

	@Rule
	public AdServerRule adServer = new AdServerRule();

	private ActivityController<Activity> screen;
	private Activity activity;
	private WabaoViewLayout banner;
	private View adView;
	private TextView title;

	/** An activity shows the banner as the README's example does. */
	private void start() throws Exception {
		screen = Robolectric.buildActivity(Activity.class).setup();
		activity = screen.get();
		// Waiting here makes sure the banner has ads to show from its first refresh.
		waitFor(() -> AppConnect.getInstance(activity).isShowAd());
		banner = new WabaoViewLayout(activity);
		banner.setDelayTime(1);
		banner.setBgColor(Color.BLACK);
		activity.setContentView(banner);
		// Robolectric does not tell the window that it is shown, as Android does once it is drawn.
		((ViewRootImpl) banner.getViewRootImpl()).dispatchAppVisibility(true);
		// adView is the banner's first child; the tests check its height and its scheduler.
		adView = banner.getChildAt(0);
		title = (TextView) banner.findViewById(WabaoViewLayout.ID_TITLE);
	}

	/** Stops the banner's refreshing, which would otherwise go on into the next test. */
	@After
	public void hideBanner() {
		// Skipped when the banner never reached a window.
		if (banner.getViewRootImpl() != null)
			((ViewRootImpl) banner.getViewRootImpl()).dispatchAppVisibility(false);
		// Runs pending main-looper work so the hidden-window handling completes before the next
		// test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog clickAdFree() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the view with id 122, which the tests treat as the ad-free button. The dialog's
		// message includes the current balance, so it appears only after a point query returns,
		// which is why the wait is needed.
		banner.findViewById(122).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the click's posted work, such as toasts and new dialogs, finish before the
		// assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String deviceId() {
		// Sets a fixed ANDROID_ID so PointHelper sends the same id the server was credited under.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		return "0123456789abcdef";
	}

	/** The APK that the stand-in offers for the ad with this title. */
	private byte[] apkOf(String adTitle) throws Exception {
		JSONArray ads = adServer.server.data.getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			if (ads.getJSONObject(i).getString("title").equals(adTitle)) {
				// Reads the file the server delivers for that ad, named by the ad's "apk" field
				// under stubs/adserver/files.
				return Files.readAllBytes(Paths.get("stubs/adserver/files", ads.getJSONObject(i).getString("apk")));
			}
		}
		throw new AssertionError("no ad " + adTitle);
	}

	private byte[] installed() throws Exception {
		ShadowApplication application = shadowOf(activity.getApplication());
		// The download runs in the background, so this waits for the install intent before reading
		// the saved file.
		waitFor(() -> application.peekNextStartedActivity() != null);
		Intent installer = application.getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		return Files.readAllBytes(new File(installer.getData().getPath()).toPath());
	}

	@Test
	public void bannerShowsTheAdsInTurnAndATapDownloadsTheShownOne() throws Exception {
		start();
		waitFor(() -> title.getText().length() > 0);
		String shown = title.getText().toString();
		assertTrue(shown, shown.matches("天气预报|记事本|手电筒"));
		// The banner is 50 density-independent pixels tall; at a density of 1.5 that rounds to 75
		// pixels.
		assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), adView.getLayoutParams().height);
		// Clearing the title and waiting for new text shows that the banner refreshes on its own.
		title.setText("");
		waitFor(() -> title.getText().length() > 0);

		((View) title.getParent()).performClick();
		// The tap downloads whichever ad is showing at that moment, so the expected APK is chosen
		// by the current title.
		assertArrayEquals(apkOf(title.getText().toString()), installed());
	}

	@Test
	public void aClosedScreenLeavesNoRefreshThreadBehind() throws Exception {
		start();
		waitFor(() -> title.getText().length() > 0);
		screen.destroy();
		// Destroying the screen must shut down the banner's scheduler; awaitTermination returns
		// true only once its threads have ended.
		assertTrue(((AdView) adView).scheduler.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	public void adFreeWithEnoughPointsSpendsThemAndEmptiesTheBanner() throws Exception {
		start();
		// With 7 points and the price of 5 that the dialog states, the server should be left with
		// 2 after confirming.
		adServer.server.addPoints(deviceId(), 7);
		AlertDialog dialog = clickAdFree();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith("好消息！只需5积分") && message.endsWith("您的当前积分：7"));

		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("去广告成功！", ShadowToast.getTextOfLatestToast());
		// A height of zero shows that the banner emptied itself after going ad-free.
		waitFor(() -> adView.getLayoutParams().height == 0);
		List<Integer> left = new ArrayList<Integer>();
		PointHelper.getInstanse(activity).getPoints(new UpdatePointsLinstener() {
			@Override
			public void getUpdatePoints(String currencyName, int pointTotal) {
				left.add(pointTotal);
			}

			@Override
			public void getUpdatePointsFailed(String error) {
			}
		});
		waitFor(() -> left.size() == 1);
		assertEquals(Integer.valueOf(2), left.get(0));
	}

	@Test
	public void withoutPointsAdFreeOpensTheOffersWhereAPickDownloadsAndFeedbackOpens() throws Exception {
		start();
		// No points were credited in this test, so confirming opens the offers list with a
		// shortage toast.
		press(clickAdFree(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("积分不足,请下载应用免费获取积分", ShadowToast.getTextOfLatestToast());
		AlertDialog offers = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("免费获取积分", shadowOf(offers).getTitle());
		// Item 1 is the second ad. Its label is the title, a newline and the memo, so the title is
		// the text before the newline.
		Object item = offers.getListView().getAdapter().getItem(1);
		shadowOf(offers).clickOnItem(1);
		assertArrayEquals(apkOf(item.toString().split("\n")[0]), installed());

		press(offers, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(ReportActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Opening the offers and the feedback screen does not turn ads off.
		assertTrue(AppConnect.getInstance(activity).isShowAd());
	}

	@Test
	public void unknownBalanceOverspendingAndAListenerInsteadOfTheDialog() throws Exception {
		start();
		List<String> answers = new ArrayList<String>();
		// deviceId() is not called here and no points are credited, so the spend gets no balance
		// back and the listener receives the failure message.
		PointHelper.getInstanse(activity).spendPoints("adfree", 1, new UpdatePointsLinstener() {
			@Override
			public void getUpdatePoints(String currencyName, int pointTotal) {
				answers.add(currencyName + pointTotal);
			}

			@Override
			public void getUpdatePointsFailed(String error) {
				answers.add(error);
			}
		});
		waitFor(() -> answers.size() == 1);
		assertEquals("积分查询失败", answers.get(0));

		// With the server down, the dialog shows the balance as unknown, and confirming treats it
		// as too low.
		adServer.stop();
		AlertDialog dialog = clickAdFree();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("您的当前积分：未知"));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("积分不足,请下载应用免费获取积分", ShadowToast.getTextOfLatestToast());

		// Once a listener is set, tapping ad-free calls it at once and no new dialog appears.
		banner.setOnAdFreeListener(() -> answers.add("listener"));
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		banner.findViewById(122).performClick();
		assertEquals("listener", answers.get(1));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == last);
	}
}
