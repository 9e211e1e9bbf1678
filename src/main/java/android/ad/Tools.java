/*
 * Static helpers for the SDK: manifest meta-data lookup, a Wi-Fi check and blocking HTTP GET
 * calls. connectToURL makes the request and keeps only answers with status 200, and connectToJSON
 * is built on it. Every failure along that chain becomes a logged error and a null result rather
 * than an exception.
 */
package android.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class Tools {

	/** 应用ID，取自AndroidManifest.xml的meta-data APP_ID */
	public static String getAPP_ID(Context context) {
		return getMetaData(context, "APP_ID");
	}

	/** 广告位ID，取自AndroidManifest.xml的meta-data ADS_ID */
	public static String getADS_ID(Context context) {
		return getMetaData(context, "ADS_ID");
	}

	private static String getMetaData(Context context, String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// A missing meta-data block or a missing key gives null, and so does an unknown
			// package.
			return metaData == null ? null : metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Tells whether Wi-Fi is switched on, not whether it is connected.
		return wifiManager.isWifiEnabled();
	}

	/**
	 * GET请求，不要在UI线程调用
	 *
	 * @return 状态为200时返回内容，否则返回null
	 */
	public static HttpEntity connectToURL(Context context, String url) {
		try {
			// Uses a new client for each request. The returned entity is still unread, so the
			// caller consumes its stream.
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return response.getEntity();
			}
			// Any other status, such as 404, is logged with its status line and gives null.
			Logger.e(Tools.class, url + " : " + response.getStatusLine());
		} catch (Exception e) {
			Logger.e(Tools.class, url + " : " + e);
		}
		return null;
	}

	/**
	 * GET请求，返回服务器的JSON应答，失败时返回null；不要在UI线程调用
	 */
	public static JSONObject connectToJSON(Context context, String url) {
		HttpEntity entity = connectToURL(context, url);
		try {
			// Reads the body as UTF-8 text. A body that is not a JSON object throws, is logged and
			// returns null, the same as a network failure.
			return entity == null ? null : new JSONObject(EntityUtils.toString(entity, "UTF-8"));
		} catch (Exception e) {
			Logger.e(Tools.class, url + " : " + e);
			return null;
		}
	}
}
