/*
 * Tests the feedback screen against the local server. A submit with a chosen reason and text must
 * finish the activity, show a thank-you toast and deliver a report whose type and message fields
 * the server records. Cancelling sends nothing, and a submit while the server is down shows the
 * failure toast.
 */
package android.ad.appoffer;

import static adserver.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adserver.AdServerRule;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	@Rule
	public AdServerRule adServer = new AdServerRule();

	private ReportActivity open() {
		return Robolectric.buildActivity(ReportActivity.class).setup().get();
	}

	private int id(ReportActivity activity, String name) {
		// Looks ids up by name at run time rather than through generated constants.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	@Test
	public void submittedFeedbackReachesTheServerAndIsThanked() throws Exception {
		ReportActivity activity = open();
		((RadioButton) activity.findViewById(id(activity, "radio1"))).setChecked(true);
		((EditText) activity.findViewById(id(activity, "msg"))).setText("下载到一半就停了");
		activity.findViewById(id(activity, "submit")).performClick();
		// The activity finishes right away; the toast comes later, after the background send.
		assertTrue(activity.isFinishing());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("感谢您的反馈,我们会尽快处理.", ShadowToast.getTextOfLatestToast());

		JSONObject report = adServer.server.reports.get(0);
		// Checking radio1 gives type 1, while the untouched form further down gives type 0.
		assertEquals(1, report.getInt("type"));
		JSONObject message = report.getJSONObject("message");
		assertEquals("下载到一半就停了", message.getString("message"));
		assertEquals("1.0", message.getString("appVersion"));
		// appId and adsId are expected to carry the manifest's APP_ID and ADS_ID meta-data, which
		// Tools reads.
		assertEquals("demo-app-id", message.getString("appId"));
		assertEquals("demo-ads-id", message.getString("adsId"));
		assertEquals("00000", message.getString("imsi"));
		// Only the presence of wifi is checked, since its value depends on the host.
		assertTrue(message.has("wifi"));

		ReportActivity unchanged = open();
		unchanged.findViewById(id(unchanged, "submit")).performClick();
		// Nothing else signals the second report, so the test waits for it to arrive on the
		// server.
		waitFor(() -> adServer.server.reports.size() == 2);
		assertEquals(0, adServer.server.reports.get(1).getInt("type"));
	}

	@Test
	public void cancelSendsNothingAndAFailedSubmitSaysSo() throws Exception {
		ReportActivity activity = open();
		activity.findViewById(id(activity, "cancel")).performClick();
		// Cancel closes the screen; the report count checked at the end shows that nothing was
		// sent.
		assertTrue(activity.isFinishing());

		adServer.stop();
		ReportActivity failing = open();
		failing.findViewById(id(failing, "submit")).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("提交反馈失败，请稍后重试。", ShadowToast.getTextOfLatestToast());
		// A failed submit leaves no report on the server.
		assertEquals(0, adServer.server.reports.size());
	}
}
