/*
 * Plain record that AppConnect fills from one entry of the server's ad list, one object per ad.
 */
package android.ad;

import android.graphics.Bitmap;

/**
 * 一条广告：推荐应用的名称、简介、下载地址、包名和图标
 */
public final class AdInfo {
	public String title;
	public String memo;
	/** 应用的下载地址 */
	public String link;
	public String packageName;
	/** 图标，取不到时为null */
	public Bitmap logoBitmap;
}
