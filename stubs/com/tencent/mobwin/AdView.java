/*
 * Stand-in for the MobWin ad banner, an outside ad service that is not rebuilt here: a plain bar
 * that shows where the banner stands, in the colours it is given. It loads and shows no ads.
 */
package com.tencent.mobwin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, int backgroundColor, int primaryTextColor,
			int secondaryTextColor, int alpha) {
		super(context);
		setText("MobWin");
		setGravity(Gravity.CENTER);
		setTextColor(primaryTextColor);
		setBackgroundColor(Color.argb(alpha * 255 / 100, Color.red(backgroundColor),
				Color.green(backgroundColor), Color.blue(backgroundColor)));
	}
}
