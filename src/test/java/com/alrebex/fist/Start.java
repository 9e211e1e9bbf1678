/*
 * Builds ShaveActivity through its full lifecycle under Robolectric while the AdServerRule is
 * active. It then waits, through waitFor, until a toast has appeared and AppConnect reports that
 * ads may be shown. Finally it prints the window's view tree, the latest toast's text and any
 * dialog that is still showing.
 */
package com.alrebex.fist;

import static adserver.AdServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerRule;
import android.ad.AppConnect;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does, under Robolectric against the ad-server stand-in, and prints what
 * the screen holds. The README's start command runs it; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Rule
	public AdServerRule adServer = new AdServerRule();

	@Test
	public void start() throws Exception {
		// setup() runs create, start, postCreate, resume and visible, so the views are laid out
		// before they are printed.
		Activity activity = Robolectric.buildActivity(ShaveActivity.class).setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null && AppConnect.getInstance(activity).isShowAd());
		System.out.println("Screen of " + activity.getClass().getName() + ":");
		print(activity.getWindow().getDecorView(), "  ");
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog gives null when no dialog was ever built, and isShowing skips one
		// that was already dismissed.
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shadow = shadowOf(dialog);
			System.out.println("Dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
		}
	}

	/**
	 * Walks the tree depth-first, one line per view, adding two spaces of indent per level; left
	 * and top are relative to the parent.
	 */
	private static void print(View view, String indent) {
		// Names only ids whose top byte is 0x7f, the app's own resources (for example 0x7f0a0001);
		// ids from View.generateViewId have a top byte of 0, and getResourceEntryName could not
		// resolve them.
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
