package com.alrebex.fist;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.ad.AppConnect;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does, under Robolectric against the ad-server stand-in, and prints what
 * the screen holds. The README's start command runs it; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AdServer server = new AdServer(new File("stubs/adserver")).start(80);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		try {
			Activity activity = Robolectric.buildActivity(ShaveActivity.class).setup().get();
			for (int i = 0; i < 100 && (ShadowToast.getLatestToast() == null
					|| !AppConnect.getInstance(activity).isShowAd()); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Screen of " + activity.getClass().getName() + ":");
			print(activity.getWindow().getDecorView(), "  ");
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				ShadowAlertDialog shadow = shadowOf(dialog);
				System.out.println("Dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
			}
		} finally {
			server.stop();
		}
	}

	private static void print(View view, String indent) {
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? " id/" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getName() + id + text + " at (" + view.getLeft() + ","
				+ view.getTop() + ") " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
