/*
 * Client for this device's point balance, which is kept on the server. getPoints and spendPoints
 * only build a query string containing the device's ANDROID_ID. request sends it on an AsyncTask
 * and turns the JSON answer into a listener call on the main thread. The server decides the
 * balance and whether a spend is allowed, and nothing is cached locally.
 */
package android.ad.appoffer;

import android.ad.Tools;
import android.ad.UpdatePointsLinstener;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 本机在广告平台上的积分：查询和消费都由服务器完成
 */
public final class PointHelper {

	private static PointHelper instance;

	private final Context context;

	private PointHelper(Context context) {
		this.context = context;
	}

	public static synchronized PointHelper getInstanse(Context context) {
		Context application = context.getApplicationContext();
		// Rebuilt when called with a different application context, and it never holds on to an
		// activity.
		if (instance == null || instance.context != application) {
			instance = new PointHelper(application);
		}
		return instance;
	}

	/**
	 * 在后台查询积分，在UI线程回调
	 */
	public void getPoints(UpdatePointsLinstener listener) {
		request("get_points.jsp?device=" + getDeviceId(), listener);
	}

	/**
	 * 在后台扣除积分，积分不足时服务器拒绝；listener可以为null
	 */
	public void spendPoints(String reason, int points, UpdatePointsLinstener listener) {
		// The reason is URL-encoded so that spaces and Chinese text survive in the query; points
		// is sent as given, with no check here.
		request("spend_points.jsp?device=" + getDeviceId() + "&reason=" + URLEncoder.encode(reason)
				+ "&points=" + points, listener);
	}

	private String getDeviceId() {
		// The device is identified by ANDROID_ID, the same value the tests credit points to on the
		// server.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private void request(final String query, final UpdatePointsLinstener listener) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return Tools.connectToJSON(context, "http://client.example/json/" + query);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				// With a null listener the request is still sent; only the answer is dropped.
				if (listener == null) {
					return;
				}
				// A failed request and an answer without "points", such as a refused spend, report
				// the same message. An answer of {"points":2} calls getUpdatePoints with an empty
				// currency and 2.
				if (result == null || !result.has("points")) {
					listener.getUpdatePointsFailed("积分查询失败");
				} else {
					listener.getUpdatePoints(result.optString("currency"), result.optInt("points"));
				}
			}
		}.execute();
	}
}
