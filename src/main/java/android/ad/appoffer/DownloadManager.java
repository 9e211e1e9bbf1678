/*
 * A single shared downloader. download fetches the URL on an AsyncTask worker and writes it into
 * dir, named after the package with ".apk" added. Back on the main thread it either shows a
 * failure toast or starts the system installer and then runs the optional callback. Each download
 * of the same package overwrites the previous file.
 */
package android.ad.appoffer;

import android.ad.Logger;
import android.ad.Tools;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

/**
 * 下载应用并交给系统安装
 */
public final class DownloadManager {

	private static DownloadManager instance;

	public static synchronized DownloadManager getInstanse(Context context) {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * 在后台把url下载为dir下的packageName.apk，然后打开安装界面；下载失败时提示
	 *
	 * @param onFinished 打开安装界面后执行，可以为null
	 */
	public void download(final Context context, int id, final String url, final String title,
			String packageName, final File dir, int flag, final Runnable onFinished) {
		// For packageName com.alrebex.fist, the file is com.alrebex.fist.apk inside dir.
		final File file = new File(dir, packageName + ".apk");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				HttpEntity entity = Tools.connectToURL(context, url);
				if (entity == null) {
					return false;
				}
				try {
					// Creates any missing folders, such as the external "download" folder on first
					// use.
					dir.mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						entity.writeTo(out);
					} finally {
						// Closed in finally, so a failed write still releases the file.
						out.close();
					}
					return true;
				} catch (IOException e) {
					Logger.e(DownloadManager.class, file + " : " + e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					Toast.makeText(context, title + " 下载失败", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// NEW_TASK lets the installer start even when context is not an activity, such as
				// an application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				if (onFinished != null) {
					onFinished.run();
				}
			}
		}.execute();
	}
}
