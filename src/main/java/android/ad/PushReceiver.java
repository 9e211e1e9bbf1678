/*
 * Handles the repeating alarm that AppConnect.getPushAd arms. It fetches a fresh ad list itself
 * instead of going through the AppConnect instance, picks one ad at random and posts it as a
 * notification whose tap opens the ad's link. The network work runs on a new thread, which goAsync
 * keeps alive.
 */
package android.ad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Random;

/**
 * 推送广告：getPushAd设定的闹钟到时，取广告列表，把其中一条显示为通知，点击打开广告链接
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// goAsync keeps the broadcast pending after onReceive returns, so the thread can finish
		// its network work; finish must then be called on every path.
		final PendingResult result = goAsync();
		new Thread() {
			@Override
			public void run() {
				List<AdInfo> adInfos = AppConnect.toAdInfos(context, AppConnect.requestAdList(context));
				if (!adInfos.isEmpty()) {
					// Picks an index from 0 to size-1; with three ads, any of the three can be
					// shown.
					AdInfo adInfo = adInfos.get(new Random().nextInt(adInfos.size()));
					Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.link));
					Notification notification = new Notification.Builder(context)
							.setSmallIcon(context.getApplicationInfo().icon)
							.setLargeIcon(adInfo.logoBitmap)
							.setContentTitle(adInfo.title)
							.setContentText(adInfo.memo)
							.setContentIntent(PendingIntent.getActivity(context, 0, open, 0))
							.setAutoCancel(true).build();
					((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
							.notify(1, notification);
				}
				// Reached whether or not an ad was posted, so the pending broadcast is always
				// released.
				result.finish();
			}
		}.start();
	}
}
