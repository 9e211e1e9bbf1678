/*
 * Keeps one connection to the ad server per application. Building it starts a background fetch
 * that fills the volatile ad list and ad-free price, which the banner, the offers dialog and
 * randomAdInfo read later without locking. Whether ads are switched off is kept in
 * SharedPreferences, so it outlives the process. Version checking takes two calls in order: update
 * stores the server's answer in newVersion, and showUpdateDialog reads that answer. Both dialogs
 * pass the chosen file to DownloadManager, and getPushAd arms an alarm that later wakes
 * PushReceiver, which fetches ads on its own.
 */
package android.ad;

import android.ad.appoffer.DownloadManager;
import android.ad.appoffer.ReportActivity;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告SDK入口：广告列表、去广告、推荐应用、版本更新和推送广告
 */
public final class AppConnect {

	/**
	 * 版本检测结果：0 有新版本，1 已是最新版本，3 检测失败
	 */
	public interface IUpdateListener {
		void onUpdateReturned(int code);
	}

	private static AppConnect instance;

	private final Context context;
	private final SharedPreferences preferences;
	/** 服务器给出的广告，取到之前为空 */
	private volatile List<AdInfo> adInfos = new ArrayList<AdInfo>();
	/** 去广告所需积分，服务器未给出时为-1 */
	private volatile int adFreePoints = -1;
	/** 服务器提供的最新版本 */
	private volatile JSONObject newVersion;

	/**
	 * 每个进程一个实例，建立时在后台取一次广告列表
	 */
	public static synchronized AppConnect getInstance(Context context) {
		Context application = context.getApplicationContext();
		// Comparing application contexts rather than the caller's context lets every activity of
		// one app share the instance. A different application context builds a new instance and
		// starts another fetch.
		if (instance == null || instance.context != application) {
			instance = new AppConnect(application);
		}
		return instance;
	}

	private AppConnect(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("android_ad", Context.MODE_PRIVATE);
		new Thread() {
			@Override
			public void run() {
				// Runs on its own thread because the request and the icon downloads block. If the
				// request fails, adFreePoints stays -1 and adInfos becomes an empty list, so
				// isShowAd stays false.
				JSONObject adList = requestAdList(AppConnect.this.context);
				if (adList != null) {
					adFreePoints = adList.optInt("adFreePoints", -1);
				}
				// The whole list is swapped in with one write to the volatile field, so readers
				// see either the old empty list or the finished new one, never a half-built list.
				adInfos = toAdInfos(AppConnect.this.context, adList);
			}
		}.start();
	}

	/**
	 * 本应用的广告列表和去广告所需积分，失败时为null；不要在UI线程调用
	 */
	static JSONObject requestAdList(Context context) {
		return Tools.connectToJSON(context, "http://client.example/json/get_ad_list.jsp?app_id="
				+ Tools.getAPP_ID(context) + "&package=" + context.getPackageName());
	}

	/**
	 * 广告列表转为AdInfo，并下载各自的图标；不要在UI线程调用
	 */
	static List<AdInfo> toAdInfos(Context context, JSONObject adList) {
		List<AdInfo> list = new ArrayList<AdInfo>();
		// A null answer, or one with no "ads" array, yields an empty list, never null.
		JSONArray ads = adList == null ? null : adList.optJSONArray("ads");
		for (int i = 0; ads != null && i < ads.length(); i++) {
			JSONObject ad = ads.optJSONObject(i);
			AdInfo adInfo = new AdInfo();
			adInfo.title = ad.optString("title");
			adInfo.memo = ad.optString("memo");
			adInfo.link = ad.optString("link");
			adInfo.packageName = ad.optString("packageName");
			// Icons are fetched one after another on the calling thread, so the time this takes
			// grows with the number of ads.
			HttpEntity icon = Tools.connectToURL(context, ad.optString("icon"));
			try {
				adInfo.logoBitmap = icon == null ? null : BitmapFactory.decodeStream(icon.getContent());
			} catch (Exception e) {
				// A broken icon is only logged: the ad keeps a null logoBitmap and is still added.
				Logger.e(AppConnect.class, "icon of " + adInfo.title + " : " + e);
			}
			list.add(adInfo);
		}
		return list;
	}

	/**
	 * 随机排列的广告，每次一个新列表；广告未取到或已去广告时为空
	 */
	public List<AdInfo> randomAdInfo(Context context) {
		// Shuffles a copy, so the shared list keeps the order that showAppOffers relies on for its
		// item positions.
		List<AdInfo> list = new ArrayList<AdInfo>();
		if (!isAdFree()) {
			list.addAll(adInfos);
			Collections.shuffle(list);
		}
		return list;
	}

	/**
	 * @return 服务器给出的去广告所需积分，未给出时为defaultPoints
	 */
	public int getAdFreePoints(int defaultPoints) {
		// Before the fetch ends, or when the answer lacks adFreePoints, the field is -1 and
		// getAdFreePoints(5) returns 5; after an answer of 10 it returns 10.
		return adFreePoints < 0 ? defaultPoints : adFreePoints;
	}

	public void setAdFree(boolean adFree) {
		// commit writes at once, so the next isAdFree check sees the new value.
		preferences.edit().putBoolean("ad_free", adFree).commit();
	}

	private boolean isAdFree() {
		return preferences.getBoolean("ad_free", false);
	}

	/**
	 * 有广告且未去广告
	 */
	public boolean isShowAd() {
		// False until the constructor's fetch has stored at least one ad, which is why the tests
		// wait on it before using the banner.
		return !adInfos.isEmpty() && !isAdFree();
	}

	/**
	 * 推荐应用列表：点击一个下载它，"反馈"打开反馈界面
	 */
	public void showAppOffers(final Context context) {
		// Read once, so the dialog's items and its click positions refer to the same list even if
		// the fetch swaps adInfos meanwhile. While the list is still empty, the dialog has no
		// items.
		final List<AdInfo> offers = adInfos;
		String[] items = new String[offers.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = offers.get(i).title + "\n" + offers.get(i).memo;
		}
		new AlertDialog.Builder(context).setTitle("免费获取积分")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AdInfo offer = offers.get(which);
						download(context, offer.link, offer.title, offer.packageName);
					}
				})
				.setNeutralButton("反馈", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, ReportActivity.class));
					}
				})
				.setNegativeButton("关闭", null).show();
	}

	/**
	 * 在后台向服务器查询本应用的最新版本，在UI线程回调结果
	 */
	public void update(Activity activity, final IUpdateListener listener) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// The request and the package lookup run on the AsyncTask's worker thread; only
				// onPostExecute calls the listener, and it does so on the main thread.
				JSONObject version = Tools.connectToJSON(context,
						"http://client.example/json/check_update.jsp?app_id=" + Tools.getAPP_ID(context)
								+ "&package=" + context.getPackageName());
				try {
					int installed = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode;
					// Stored before the comparison so showUpdateDialog can use the answer. For
					// example, a served versionCode of 2 against an installed 1 returns 0, and
					// equal codes return 1.
					newVersion = version;
					return version.getInt("versionCode") > installed ? 0 : 1;
				} catch (Exception e) {
					// Every failure reports 3. That includes a null answer from the server,
					// because calling getInt on it throws.
					return 3;
				}
			}

			@Override
			protected void onPostExecute(Integer code) {
				listener.onUpdateReturned(code);
			}
		}.execute();
	}

	/**
	 * 新版本提示，"更新"下载并安装新版本
	 */
	public void showUpdateDialog(final Activity activity) {
		// Uses whatever the last update call stored, so update must have received a server answer
		// before this is called.
		final JSONObject version = newVersion;
		new AlertDialog.Builder(activity).setTitle("发现新版本 " + version.optString("versionName"))
				.setMessage(version.optString("notes"))
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(activity, version.optString("url"), version.optString("versionName"),
								activity.getPackageName());
					}
				})
				.setNegativeButton("以后再说", null).show();
	}

	private static void download(Context context, String url, String title, String packageName) {
		// Saves into a "download" folder on external storage when it is mounted, and otherwise
		// into the app's private cache directory.
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? new File(Environment.getExternalStorageDirectory(), "download")
				: context.getCacheDir();
		DownloadManager.getInstanse(context).download(context, 0, url, title, packageName, dir, 0, null);
	}

	/**
	 * 用闹钟定时推送广告，进程退出后仍然有效
	 *
	 * @param interval 两次推送之间的时间，毫秒
	 * @param delay 到第一次推送的等待时间，毫秒
	 */
	public void getPushAd(long interval, long delay) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same explicit intent give the same PendingIntent each time, so a
		// later call replaces the earlier alarm instead of adding a second one.
		PendingIntent operation = PendingIntent.getBroadcast(context, 0,
				new Intent(context, PushReceiver.class), 0);
		// RTC counts wall-clock time and does not wake a sleeping device. With a delay of 3600000
		// and an interval of 172800000, the first push comes one hour from now and then every two
		// days.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, interval,
				operation);
	}
}
