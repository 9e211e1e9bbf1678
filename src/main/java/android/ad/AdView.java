/*
 * Shows a 50 dp tall ad banner made of an icon, a scrolling title and a scrolling description,
 * with a button on the right that passes a request to hide ads to a listener. When the banner's
 * window becomes visible, a chain starts: the single-thread scheduler fires a refresh, the refresh
 * hands off to the UI handler, and handleAd shows the next ad and schedules the following refresh
 * after delayTime seconds. Each swap first runs an out animation. That animation's end listener
 * posts HalfFinishedRunnable, which fills the views with the new ad, records it in nowAdInfo and
 * runs the in animation. Tapping the banner shakes it and passes the current ad's link and package
 * name to DownloadManager.
 */
package android.ad;

import android.ad.appoffer.DownloadManager;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class AdView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Runs on the scheduler thread. It holds the banner only weakly, so a pending task does not
	 * keep a discarded banner alive, and it does nothing once the banner has been collected.
	 */
	class RefreshAdRunnable implements Runnable {
		WeakReference<AdView> adViewReference;
		public RefreshAdRunnable(AdView adView) {
			 super();
			 adViewReference = new WeakReference<AdView>(adView);
		}
		
		@Override
		public void run() {
			AdView adView = adViewReference.get();
			if(adView != null){
				adView.refreshAd();
			}
		}
	}
	
	/**
	 * Posted through handler so that handleAd, which changes views, runs on the handler's thread
	 * and not on the scheduler thread.
	 */
	class HandleAdRunnable implements Runnable {
		WeakReference<AdView> adViewReference;
		public HandleAdRunnable(AdView adView){
			adViewReference = new WeakReference<AdView>(adView);
		}
		
		@Override
		public void run() {
			AdView adView = adViewReference.get();
			if (adView != null) {
				adView.handleAd();
			}
		}
		
	}
	
	/**
	 * Posted by AnimationHalfFinished when the out animation ends, so the content changes between
	 * the out and in animations.
	 */
	protected class HalfFinishedRunnable implements Runnable {
		// 处理在动画完成一半时 更改View中的值
		AdInfo adInfo;
		Animation animation;
		public HalfFinishedRunnable(AdInfo adInfo, Animation animation) {
			this.adInfo = adInfo;
			this.animation = animation;
		}
		@Override
		public void run() {
			if (animation == null || adInfo == null) {
				return;
			}
			if (adInfo.logoBitmap != null) {
				logo.setImageBitmap(adInfo.logoBitmap);
			} else {
				// An ad without a logo falls back to the platform's default app icon.
				logo.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), android.R.drawable.sym_def_app_icon));
			}
			title.setText(adInfo.title);
			memo.setText(adInfo.memo);
			// nowAdInfo changes only here and not in handleAd, so a click during the out animation
			// still opens the ad that is being shown.
			nowAdInfo = adInfo;
			startAnimation(animation);
		}
		
	}
	
	
	public final WeakReference<Activity> activityReference;
	/**
	 * True while a refresh chain is pending. refreshAd clears it when the banner is hidden, so the
	 * next VISIBLE starts one new chain instead of a second parallel one.
	 */
	private boolean isScheduled = false;
	/**
	 * Seconds between ads; see postRefreshAdRunnableDelayed.
	 */
	private long delayTime = 10;
	/**
	 * Position of the next ad in the list returned by randomAdInfo; it wraps to 0 when it runs
	 * past the end.
	 */
	private Integer index = Integer.valueOf(0);
	private boolean isVisible;
	public final Handler handler;
	public ScheduledExecutorService scheduler;
	private AdInfo nowAdInfo;
	private OnAdFreeListener mAdFreeListener;
	/**
	 * Shared by all banners; -1 means not yet computed. The first banner sets it from its own
	 * display metrics.
	 */
	private static int sIconWidth = -1;
	private static int sIconHeight = -1;
	/** 图标显示 */
	private ImageView logo;
	/** 应用名称 */
	private TextView title;
	/** 应用简介 */
	private TextView memo;

	public AdView(Activity context) {

		super(context);

		setOrientation(HORIZONTAL);
		
		activityReference = new WeakReference<Activity>(context);
		// Bound to the looper of the thread that builds the view, normally the UI thread; handleAd
		// runs there.
		handler = new Handler();
		// One thread, so refreshes run one at a time; onAttachedToWindow replaces it after a
		// shutdown.
		scheduler = Executors.newScheduledThreadPool(1);
		
		// 50 dp converted to pixels, e.g. 100 px at density 2.0; the icon is square.
		if (sIconWidth == -1) {
			// 获得图标大小
			sIconWidth = sIconHeight = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
							.getDisplayMetrics()));
		}

		RelativeLayout layout = new RelativeLayout(getContext());

		logo = new ImageView(context);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The ids let the RelativeLayout rules point at siblings: title goes right of the logo,
		// and memo lines up with the title's left edge and the logo's bottom.
		logo.setId(1);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				sIconWidth, sIconHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// 2.5 dp on each side; at density 1.5 that is 3.75, which rounds to 4 px.
		lp.topMargin = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2.5F, getResources()
						.getDisplayMetrics()));
		lp.bottomMargin = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2.5F, getResources()
						.getDisplayMetrics()));
		lp.leftMargin = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2.5F, getResources()
						.getDisplayMetrics()));
		lp.rightMargin = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2.5F, getResources()
						.getDisplayMetrics()));

		layout.addView(logo, lp);

		title = new TextView(context);
		title.setId(2);
		title.setTextSize(17.0F);
		// A single line with MARQUEE ellipsizing scrolls only while the view is selected, so long
		// text scrolls without needing focus.
		title.setSelected(true);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, logo.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, logo.getId());
		lp.setMargins(0, 0, Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5.0F, getResources()
						.getDisplayMetrics())), 0);

		layout.addView(title, lp);

		memo = new TextView(context);
		memo.setId(3);
		memo.setTextSize(14.0F);
		memo.setSelected(true);
		memo.setSingleLine();
		memo.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_LEFT, title.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, logo.getId());
		lp.setMargins(0, 0, Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5.0F, getResources()
						.getDisplayMetrics())), 0);

		layout.addView(memo, lp);
		
		// The background is looked up by name in the host app's package. An id of 0 means it was
		// not found, so it is logged and left unset.
		int resID = context.getResources().getIdentifier("android_ad_bg", "drawable", context.getPackageName());
		if (resID == 0) {
			Logger.e(WabaoViewLayout.class,
					"can not find android_ad_bg.png");
		} else {
			layout.setBackgroundResource(resID);
		}

		// Weight 1 gives the content area all the width the ad-free button leaves.
		addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0F));

		ImageView adFreeButton = new ImageView(getContext());

		adFreeButton.setId(122);

		// The button only notifies the listener; the banner does not hide itself.
		adFreeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 广告屏蔽
				if (mAdFreeListener != null) {
					mAdFreeListener.onAdFree();
				}
			}
		});
		
		resID = context.getResources().getIdentifier("android_ad_free", "drawable", context.getPackageName());
		if (resID == 0) {
			Logger.e(WabaoViewLayout.class,
					"can not find android_ad_free.png");
		} else {
			adFreeButton.setImageResource(resID);
		}
		addView(adFreeButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		nowAdInfo = null;
		// Click and touch go to the content area only, not to the ad-free button.
		layout.setOnClickListener(this);
		layout.setOnTouchListener(this);
	}

	void setBgColor(int color) {
		this.setBackgroundColor(color);
	}

	void setOnAdFreeListener(OnAdFreeListener onAdFreeListener) {
		mAdFreeListener = onAdFreeListener;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	void setDelayTime(long delayTime) {
		this.delayTime = delayTime;
	}
	
	/**
	 * Called on the scheduler thread. If the banner is hidden, the chain ends here and isScheduled
	 * is cleared. It is synchronized with onWindowVisibilityChanged so both flags change together.
	 */
	private synchronized void refreshAd(){
		if (!isVisible) {
			isScheduled = false;
		} else {
			handler.post(new HandleAdRunnable(this));
		}
	}

	/**
	 * Reads the ad list afresh each time and takes the entry at index. For example, with 3 ads and
	 * index 3, index resets to 0, ad 0 is shown and index becomes 1. An empty list collapses the
	 * banner to height 0.
	 */
	void handleAd(){
		AdInfo adInfo = null;
		List<AdInfo> adInfos = AppConnect.getInstance(getContext())
				.randomAdInfo(getContext());
		if (adInfos.size() == 0) {
			adInfo = null;
		} else {
			if (this.index >= adInfos.size()) {

				this.index = Integer.valueOf(0);
			}
			adInfo = adInfos.get(this.index++);
			adInfos.clear();
		}

		if (adInfo != null) {

			// Restores the 50 dp height after an earlier collapse; this expects the banner to
			// already have layout params from a parent.
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
							.getDisplayMetrics()));
			setLayoutParams(lp);

			// The listener is created without its runnable, because the runnable needs the in
			// animation, which randomAnimation builds alongside the listener's out animation.
			AnimationHalfFinished animationHalfFinished = new AnimationHalfFinished(
					null);
			Animation[] animations = AnimationFactory.randomAnimation(this,
					animationHalfFinished, 0);
			animationHalfFinished.runnable = new HalfFinishedRunnable(adInfo,
					animations[1]);
			startAnimation(animations[0]);
		} else {
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			layoutParams.height = 0;
			setLayoutParams(layoutParams);
		}

		// Scheduled whether or not an ad was found, so a collapsed banner checks again and can
		// reappear.
		postRefreshAdRunnableDelayed(delayTime);
	}

	@Override
	protected synchronized void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			isVisible = true;
			if (!isScheduled) {
				isScheduled = true;
				postRefreshAdRunnableDelayed(0);
			}
		} else {
			isVisible = false;
		}
	}

	/**
	 * A banner taken off its window stops its scheduler thread; put back, it gets a new one and a
	 * fresh refresh chain.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scheduler.isShutdown()) {
			scheduler = Executors.newScheduledThreadPool(1);
			isScheduled = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// shutdownNow drops pending refreshes; postRefreshAdRunnableDelayed schedules nothing
		// until the banner is attached again.
		scheduler.shutdownNow();
	}
	
	@Override
	public void onClick(View v) {
		// nowAdInfo stays null until the first ad is swapped in, so earlier clicks do nothing.
		if(nowAdInfo != null){
			String url = nowAdInfo.link;
			String packName = nowAdInfo.packageName;
			// Downloads go to a "download" folder on external storage when it is mounted, and to
			// the app's cache directory otherwise.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				DownloadManager.getInstanse(getContext()).download(
						getContext(),
						0,
						url,
						nowAdInfo.title,
						packName,
						new File(Environment.getExternalStorageDirectory(),
								"download"), 0, null);
			} else {
				DownloadManager.getInstanse(getContext()).download(
						getContext(),
						0,
						url,
						nowAdInfo.title,
						packName,
						getContext().getCacheDir(),
						0, null);
			}
		}
	}
	
	/**
	 * The delay is in seconds. The default of 10 shows the next ad ten seconds after this one.
	 * Once the banner has left its window, nothing is scheduled.
	 */
	private void postRefreshAdRunnableDelayed(long delayTime) {
		if (!scheduler.isShutdown())
			scheduler.schedule(new RefreshAdRunnable(this), delayTime, TimeUnit.SECONDS);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A shake: CycleInterpolator(2) over 300 ms runs two sine cycles on a 0-to-10 px move, so
		// the view swings between -10 and +10 px and ends back at 0.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			AnimationSet ani = new AnimationSet(false);

			TranslateAnimation ta = new TranslateAnimation(0.0F, 10.0F, 0.0F,
					0.0F);
			ta.setDuration(300L);
			ta.setInterpolator(new CycleInterpolator(2.0F));
			ta.setFillAfter(true);
			ani.addAnimation(ta);

			view.startAnimation(ani);

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		}
		// Returning false leaves the touch unconsumed, so onClick still fires.
		return false;
	}
	
	/**
	 * Only onAnimationEnd acts. It posts the runnable to the view's queue rather than running it
	 * inside the animation callback, and it does nothing until handleAd sets runnable.
	 */
	protected class AnimationHalfFinished implements Animation.AnimationListener {
		HalfFinishedRunnable runnable;

		public AnimationHalfFinished(HalfFinishedRunnable halfFinished) {
			this.runnable = halfFinished;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (this.runnable != null)
				AdView.this.post(this.runnable);

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}
}
