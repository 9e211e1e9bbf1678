/*
 * Builds the paired transitions AdView uses to swap ads. randomAnimation picks one of five styles
 * and returns the out animation at index 0 and the matching in animation at index 1. Only the out
 * animation gets the caller's listener, which tells the caller when to change content and start
 * the in animation. A wabao of 0 gives 500 ms animations and any other value gives 1000 ms; for
 * the push styles it also switches from distances equal to the view's size to a fixed 50 px. The
 * 3D rotation ignores wabao.
 */
package android.ad;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.Random;

final class AnimationFactory {

	/**
	 * Shared by all calls; created on first use and seeded with the current time.
	 */
	private static Random random = null;
	/**
	 * 广告动画效果
	 * */
	public static Animation[] randomAnimation(View view, Animation.AnimationListener listener, int wabao) {
		Animation[] animations = new Animation[2];
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		Animation out, in;
		// nextInt(5) returns 0 to 4, one value per style.
		switch (random.nextInt(5)) {
		case 0:
			out = fadeOut(view, listener, wabao);
			in = fadeIn(view, null, wabao);
			break;
		case 1:
			out = pushUpOut(view, listener, wabao);
			in = pushUpIn(view, null, wabao);
			break;
		case 2:
			out = pushLeftOut(view, listener, wabao);
			in = pushLeftIn(view, null, wabao);
			break;
		case 3:
			out = scaleOut(view, listener, wabao);
			in = scaleIn(view, null, wabao);
			break;
		case 4:
			// The out animation turns from 0 to 90 degrees and the in animation from 90 back to 0,
			// so the new content starts at the angle where the old one stopped; the view's center
			// is passed to Rotate3dAnimation.
			out = rotate(view, listener, 0.0F, 90.0F);
			in = rotate(view, null, 90.0F, 0.0F);
			break;
		default:
			out = fadeOut(view, listener, wabao);
			in = fadeIn(view, null, wabao);
		}

		animations[0] = out;
		animations[1] = in;

		return animations;
	}

	/**
	 * 淡入效果
	 */
	private static Animation fadeIn(View view, Animation.AnimationListener listener, int wabao) {
		Animation alpha = new AlphaAnimation(0.0F, 1.0F);
		// The fade-in decelerates, while the matching fade-out accelerates.
		alpha.setInterpolator(new DecelerateInterpolator());
		alpha.setFillEnabled(false);
		alpha.setFillAfter(false);
		if (wabao == 0) {
			alpha.setDuration(500L);
		} else {
			alpha.setDuration(1000L);
		}
		alpha.setAnimationListener(listener);
		return alpha;
	}

	/**
	 * 淡出效果
	 */
	private static Animation fadeOut(View view, Animation.AnimationListener listener, int wabao) {
		Animation alpha = new AlphaAnimation(1.0F, 0.0F);
		alpha.setInterpolator(new AccelerateInterpolator());
		alpha.setFillEnabled(false);
		alpha.setFillAfter(false);
		if (wabao == 0) {
			alpha.setDuration(500L);
		} else {
			alpha.setDuration(1000L);
		}
		alpha.setAnimationListener(listener);
		return alpha;
	}

	/**
	 * 上推消失效果
	 */
	private static Animation pushUpOut(View view, Animation.AnimationListener listener, int wabao) {
		Animation translate;
		if (wabao == 0) {
			// Distances come from the view's size when the animation is built; before layout
			// getHeight is 0 and nothing moves. With a height of 100 px, the out animation goes
			// from 0 to -100 and the in animation from +100 to 0.
			translate = new TranslateAnimation(0.0F, 0.0F, 0.0F, -view.getHeight());
			translate.setDuration(500L);
		} else {
			translate = new TranslateAnimation(0.0F, 0.0F, 0.0F, -50.0F);
			translate.setDuration(1000L);
		}
		// Fill is off, so the view drops the offset when the animation ends.
		translate.setFillAfter(false);
		translate.setFillEnabled(false);
		translate.setAnimationListener(listener);
		return translate;
	}

	/**
	 * 上推显示效果
	 */
	private static Animation pushUpIn(View view, Animation.AnimationListener listener, int wabao) {
		Animation translate;
		if (wabao == 0) {
			translate = new TranslateAnimation(0.0F, 0.0F, view.getHeight(), 0.0F);
			translate.setDuration(500L);
		} else {
			translate = new TranslateAnimation(0.0F, 0.0F, 50.0F, 0.0F);
			translate.setDuration(1000L);
		}
		translate.setFillAfter(false);
		translate.setFillEnabled(false);
		translate.setAnimationListener(listener);
		return translate;
	}

	/**
	 * 左推消失效果
	 */
	private static Animation pushLeftOut(View view, Animation.AnimationListener listener, int wabao) {
		Animation translate;
		if (wabao == 0) {
			// With a width of 480 px, the out animation moves from 0 to -480 and the in animation
			// from 480 to 0.
			translate = new TranslateAnimation(0.0F, -view.getWidth(), 0.0F, 0.0F);
			translate.setDuration(500L);
		} else {
			translate = new TranslateAnimation(0.0F, 0.0F, 0.0F, -50.0F);
			translate.setDuration(1000L);
		}
		translate.setFillAfter(false);
		translate.setFillEnabled(false);
		translate.setAnimationListener(listener);
		return translate;
	}

	/**
	 * 左推显示效果
	 */
	private static Animation pushLeftIn(View view, Animation.AnimationListener listener, int wabao) {
		Animation translate;
		if (wabao == 0) {
			translate = new TranslateAnimation(view.getWidth(), 0.0F, 0.0F, 0.0F);
			translate.setDuration(500L);
		} else {
			translate = new TranslateAnimation(0.0F, 0.0F, 50.0F, 0.0F);
			translate.setDuration(1000L);

		}
		translate.setFillAfter(false);
		translate.setFillEnabled(false);
		translate.setAnimationListener(listener);

		return translate;
	}

	/**
	 * 缩小
	 */
	private static Animation scaleOut(View view, Animation.AnimationListener listener, int wabao) {
		// Shrinks to 10% around the view's center; a 480 by 100 px view pivots at (240, 50).
		Animation scale = new ScaleAnimation(1.0F, 0.1F, 1.0F, 0.1F, view.getWidth() / 2.0F, view.getHeight() / 2.0F);

		scale.setInterpolator(new AccelerateInterpolator());
		scale.setFillEnabled(false);
		scale.setFillAfter(false);
		if (wabao == 0) {
			scale.setDuration(500L);
		} else {
			scale.setDuration(1000L);
		}
		scale.setAnimationListener(listener);
		return scale;
	}

	/**
	 * 放大
	 */
	private static Animation scaleIn(View view, Animation.AnimationListener listener, int wabao) {
		// Grows back from 10% around the same center used by scaleOut.
		Animation scale = new ScaleAnimation(0.1F, 1.0F, 0.1F, 1.0F, view.getWidth() / 2.0F, view.getHeight() / 2.0F);

		scale.setInterpolator(new AccelerateInterpolator());
		scale.setFillEnabled(false);
		scale.setFillAfter(false);
		if (wabao == 0) {
			scale.setDuration(500L);
		} else {
			scale.setDuration(1000L);
		}
		scale.setAnimationListener(listener);
		return scale;
	}

	/**
	 * 3D旋转
	 */
	private static Animation rotate(View view, Animation.AnimationListener listener, float from, float to) {
		Rotate3dAnimation rotate3dAnimation = new Rotate3dAnimation(from, to, view.getWidth() / 2.0F, view.getHeight() / 2.0F, 0.0F, false);

		rotate3dAnimation.setInterpolator(new AccelerateInterpolator());
		rotate3dAnimation.setFillAfter(false);
		// Always 500 ms, whatever wabao the caller passed.
		rotate3dAnimation.setDuration(500L);
		rotate3dAnimation.setAnimationListener(listener);
		return rotate3dAnimation;
	}
}
