/*
 * Presents a feedback form for ad-offer problems. It has three radio choices tagged with error
 * codes 0 to 2 and a free-text box. On submit, onClick takes the checked button's tag as errorId
 * and getMessage packs app, device and SIM details with the typed text into a JSON string.
 * SubmitTask then sends both as query parameters on a background thread while the activity
 * finishes at once.
 */
package android.ad.appoffer;

import android.ad.Tools;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportActivity extends Activity implements View.OnClickListener {

	TextView bookName;

	/**
	 * 取消
	 */
	Button cancel;

	EditText editText;

	TextView fileName;

	/**
	 * 选择区
	 */
	RadioGroup radioGroup;

	/**
	 * 提交
	 */
	Button submit;

	/**
	 * 错误ID 0：安装后无积分 1：无法下载 2:其他
	 */
	int errorId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and every view below are found by name with getIdentifier, which returns 0
		// when the name is absent, so renaming a layout or id in the resources breaks this screen
		// at runtime, not at build time.
		int resID = getResources().getIdentifier("android_ad_report_layout",
				"layout", getPackageName());
		setContentView(resID);

		// Must come after setContentView, because findViewById only searches the inflated layout.
		setupViews();
	}

	@SuppressWarnings("deprecation")
	private void setupViews() {
		int resID = getResources().getIdentifier("submit", "id",
				getPackageName());
		submit = (Button) findViewById(resID);
		submit.setOnClickListener(this);

		resID = getResources().getIdentifier("cancel", "id", getPackageName());
		cancel = (Button) findViewById(resID);
		cancel.setOnClickListener(this);

		resID = getResources().getIdentifier("msg", "id", getPackageName());
		editText = (EditText) findViewById(resID);

		resID = getResources().getIdentifier("reason", "id", getPackageName());
		radioGroup = (RadioGroup) findViewById(resID);

		resID = getResources().getIdentifier("radio0", "id", getPackageName());
		RadioButton temp = (RadioButton) findViewById(resID);
		// The tags 0, 1 and 2 are the codes onClick copies into errorId; onClick casts the tag
		// straight to Integer, so any radio button added to the group needs one too.
		temp.setTag(Integer.valueOf(0));
		temp.setText(buildeString("安装后无积分", "遇到软件下载安装后无积分的错误"));

		resID = getResources().getIdentifier("radio1", "id", getPackageName());
		RadioButton temp1 = (RadioButton) findViewById(resID);
		temp1.setTag(Integer.valueOf(1));
		temp1.setText(buildeString("无法下载", "遇到软件无法完整下载的问题"));

		resID = getResources().getIdentifier("radio2", "id", getPackageName());
		RadioButton temp2 = (RadioButton) findViewById(resID);
		temp2.setTag(Integer.valueOf(2));
		temp2.setText(buildeString("其他", "遇到软件的其他问题"));
	}

	/**
	 * Builds a two-line label: bigString keeps the button's own style, and smailString after the
	 * newline is drawn at 14sp in gray. Both spans cover only [start, end), the second line; for
	 * the third button start is 3 (two characters plus the newline) and end is 12.
	 */
	private SpannableStringBuilder buildeString(String bigString,
			String smailString) {
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
				bigString);
		spannableStringBuilder.append("\n");
		int start = spannableStringBuilder.length();
		spannableStringBuilder.append(smailString);
		int end = spannableStringBuilder.length();
		// Setting the size in both updateDrawState and updateMeasureState keeps the measured line
		// height in step with what is drawn.
		spannableStringBuilder.setSpan(new ScaleXSpan(0.8f) {

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setTextSize(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP, 14, getResources()
								.getDisplayMetrics()));
			}

			@Override
			public void updateMeasureState(TextPaint ds) {
				ds.setTextSize(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP, 14, getResources()
								.getDisplayMetrics()));
			}
		}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.rgb(89,
				89, 89)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableStringBuilder;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == submit.getId()) {
			// getMessage runs here on the UI thread, so the JSON captures the text box before
			// finish() closes the screen.
			errorId = (Integer) findViewById(
					radioGroup.getCheckedRadioButtonId()).getTag();
			new SubmitTask(errorId, getMessage()).execute();
			// finish() does not wait for the task; its toast appears after this screen has closed.
			finish();
		} else if (v.getId() == cancel.getId()) {
			finish();
		}

	}

	/**
	 * 获得应用的版本号
	 */
	private String getVersion() {
		String appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	/**
	 * 获得sim卡的imsi号
	 *
	 * @param context
	 *            上下文
	 * @return sim卡的imsi号
	 */
	private static String getSimOperator(Context context) {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId needs the READ_PHONE_STATE permission and may return null; the
		// placeholder keeps the imsi field a non-null string.
		String imsi = telManager.getSubscriberId();
		if (imsi == null) {
			imsi = "00000";// 默认值
		}
		return imsi;
	}

	/**
	 *
	 * 数据包内容
	 */
	public String getMessage() {
		JSONObject jsonObject = new JSONObject();
		// One catch covers every put, so a failure part-way still returns the fields added so far.
		try {
			jsonObject.put("appVersion", getVersion());// APP版本
			jsonObject.put("sdk", Build.VERSION.SDK);// sdk版本
			jsonObject.put("os", Build.VERSION.RELEASE);// 系统版本号
			jsonObject.put("device", Build.MODEL + Build.DEVICE);// 机器型号
			jsonObject.put("SDKVer", "2.0_R");// sdk版本
			jsonObject.put("appId", Tools.getAPP_ID(this)); // AppId
			jsonObject.put("adsId", Tools.getADS_ID(this)); // AdsId
			jsonObject.put("wifi", Tools.isWifiEnabled(this));// wifi连通性
			jsonObject.put("imsi", getSimOperator(this));// 获取sim卡的IMSI号
			jsonObject.put("message", editText.getText());// 实际的回复内容
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Carries its own errorId and message, shadowing the activity's errorId, so the request uses
	 * the values from the moment of the click.
	 */
	class SubmitTask extends AsyncTask<Void, Void, Boolean> {
		int errorId;
		String message;

		public SubmitTask(int errorId, String message) {
			this.errorId = errorId;
			this.message = message;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int errorTemp = errorId;
			// The JSON goes into a query string, so its quotes, braces and spaces must be escaped;
			// this encode overload uses the platform default charset.
			String msgTemp = URLEncoder.encode(message);
			HttpEntity entity = Tools.connectToURL(getApplicationContext(),
					"http://client.example/json/push_report_error.jsp" + "?type=" + errorTemp
							+ "&message=" + msgTemp);
			// Success means only that connectToURL returned a non-null entity; the response body
			// is not read here.
			return entity != null ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(ReportActivity.this, "感谢您的反馈,我们会尽快处理.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ReportActivity.this, "提交反馈失败，请稍后重试。",
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
