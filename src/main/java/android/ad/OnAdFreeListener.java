/*
 * A single callback that the banner calls, in place of its ad-free dialog, once it has been set.
 */
package android.ad;

/**
 * 去广告监听器
 */
public interface OnAdFreeListener {
	void onAdFree();
}
