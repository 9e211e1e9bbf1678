/*
 * Draws a full-screen shaver image with a slide button and turns drags on that button into an
 * on/off switch. onTouchEvent sets touchdown, touchmove, touchup and lastY and calls invalidate,
 * and onDraw paints from those fields. Releasing a drag at or above the midpoint of the button's
 * travel starts the looping sound and continuous vibration and shows the LED image, while
 * releasing below it pauses the sound and cancels vibration. Positions are fractions of the screen
 * height read once in the constructor.
 */
package com.alrebex.fist;

import android.ad.AppConnect;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ButtonView extends View {

	private float startY;
	/**
	 * Top of the button while dragged; ACTION_MOVE keeps it at most 0.288 of the screen height.
	 */
	private float lastY;

	private int screenWidth;
	private int screenHeight;
	private boolean touchdown = false;
	private boolean touchup = false;
	private MediaPlayer player;
	private boolean touchmove = false;
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	private Bitmap bitmap3;
	private Bitmap bitmap4;
	private Activity activity;

	public MediaPlayer getPlayer() {
		return player;
	}

	public void setPlayer(MediaPlayer player) {
		this.player = player;
	}

	SoundPool sound;

	int id;

	public ButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Focus is needed so that onKeyDown receives the back key.
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The context is cast, so this view can only be inflated in an Activity.
		activity = (Activity) context;
		WindowManager localWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		this.screenWidth = (localWindowManager.getDefaultDisplay().getWidth());
		this.screenHeight = (localWindowManager.getDefaultDisplay().getHeight());
		bitmap1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.rasierer_gruen);
		bitmap2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.button);
		bitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.led);
		bitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.ac4);
		player = MediaPlayer.create(activity, R.raw.shaverlong);
		player.setLooping(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (player) {

			switch (event.getAction()) {
			// A press starts a drag only inside a box two button widths either side of centre and
			// one button height above or below the rest line: with an 800 pixel screen and a 60
			// pixel button, y must lie between 170.4 and 290.4.
			case MotionEvent.ACTION_DOWN:
				// 在小圆圈的范围内才生效
				if (event.getX() > screenWidth / 2 - bitmap2.getWidth() * 2
						&& event.getX() < screenWidth / 2 + bitmap2.getWidth()
								* 2
						&& event.getY() > (float) (screenHeight * 0.288
								- bitmap2.getHeight())
						&& event.getY() < (float) (screenHeight * 0.288
								+ bitmap2.getHeight())) {
					touchdown = true;
					startY = event.getY();
					invalidate();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchdown
						&& event.getX() > screenWidth / 2 - bitmap2.getWidth()
								* 2
						&& event.getX() < screenWidth / 2 + bitmap2.getWidth()
								* 2
						&& (event.getY() >= (float) (screenHeight * 0.288
								- bitmap2.getHeight() / 3) && event.getY() <= (float) (screenHeight * 0.288)
								+ bitmap2.getHeight())) {
					// In that example the button can rise from 230.4 to 210.4 (a third of its
					// height) but never drops below its rest line.
					if (event.getY() > (float) (screenHeight * 0.288)) {
						lastY = (float) (screenHeight * 0.288);
					} else {
						lastY = event.getY();
					}
					touchmove = true;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				Vibrator vib = (Vibrator) activity
						.getSystemService(Context.VIBRATOR_SERVICE);
				// Midpoint of the travel, 220.4 in the example, so a release with lastY at 215
				// switches on and at 225 switches off.
				float midY = ((float) (screenHeight * 0.288
						- bitmap2.getHeight() / 3) + (float) (screenHeight * 0.288)) / 2.0f;
				// Before the first move, a release changes nothing.
				if (touchmove) {
					// 松手时若已推过中点，弹到顶部固定位置并开始震动和播放
					if (midY >= lastY) {

						lastY = (float) (screenHeight * 0.288 - bitmap2.getHeight() / 3);
						touchup = true;
						invalidate();
						// Alternating off and on durations in milliseconds; repeat index 3 loops
						// on the last on entry, so vibration runs until cancel() in the other
						// branch.
						long pattern[] = { 1, 100000000, 1, 100000000 }; // OFF/ON/OFF/ON
						vib.vibrate(pattern, 3);
						player.start();
						startY = event.getY();
					} else if (midY < lastY || event.getY() > midY) {
						lastY = (float) (screenHeight * 0.288);
						if (player.isPlaying()) {
							player.pause();
						}
						touchup = false;
						invalidate();
						vib.cancel();
						startY = event.getY();
					}
				}
				break;
			default:
				break;
			}
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		rect.left = 0;
		rect.right = screenWidth;
		rect.top = 0;
		rect.bottom = screenHeight;
		// The background is scaled to a rect covering the whole screen, then the LED, the lower
		// image and the button are drawn over it in that order.
		canvas.drawBitmap(bitmap1, null, rect, null);// 背景图铺满屏幕
		if (touchup) {
			drawImage(canvas, bitmap3, screenWidth / 2 - bitmap3.getWidth() / 2,
					(float) (screenHeight * 0.504));
		}
		drawImage(canvas, bitmap4, screenWidth / 2 - bitmap4.getWidth() / 2,
				(int) (screenHeight * 0.7));
		if (!touchmove) {
			drawImage(canvas, bitmap2, screenWidth / 2 - bitmap2.getWidth() / 2,
					(float) (screenHeight * 0.288));
		} else {
			drawImage(canvas, bitmap2, screenWidth / 2 - bitmap2.getWidth() / 2,
					lastY);
		}
	}

	public void drawImage(Canvas canvas, Bitmap bitmap, float x, float y) {
		canvas.drawBitmap(bitmap, x, y, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// 当点击了返回键时停止音乐
			player.stop();
			// Once released the player cannot play again, and System.exit then ends the whole
			// process.
			player.release();
			if (AppConnect.getInstance(activity).isShowAd()) {// 有积分墙广告
				AppConnect.getInstance(activity).getPushAd(
						172800000L,
						3600000L); // 开启自动更新广告
			}
			System.exit(0);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
