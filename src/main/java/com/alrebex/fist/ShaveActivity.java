/*
 * Main screen: sets the main layout, hooks MobclickAgent error reporting and its pause/resume
 * session calls, asks AppConnect for an update check, and adds a banner AdView across the top of
 * layout_parent.
 */
package com.alrebex.fist;

import android.ad.AppConnect;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.tencent.mobwin.AdView;

public class ShaveActivity extends Activity {

	private AdView adView;

	private RelativeLayout parent;

	private RelativeLayout.LayoutParams params;
	
	public int id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		 MobclickAgent.onError(this);
		
		AppConnect.getInstance(this).update(this, new AppConnect.IUpdateListener() {
			
			@Override
			public void onUpdateReturned(int arg0) {
				// Code 0 shows a toast and then the update dialog; code 3 shows a failure toast
				// and falls through to the empty default; other codes do nothing.
				switch (arg0) {
				case 0:
					showToast("有更新");
					// The dialog gets the activity, not the application context used to fetch the
					// instance.
					AppConnect.getInstance(getApplicationContext()).showUpdateDialog(
							ShaveActivity.this); // 有更新，显示更新提示
					break;
				case 3:
					showToast("检测更新失败");
				default:
					break;
				}

			}
		});
		
		parent=(RelativeLayout)findViewById(R.id.layout_parent);
		
		adView = new AdView(this, Color.BLUE, Color.RED, Color.GREEN, 70);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		parent.addView(adView, params);
	}
	
	private void showToast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so each session opens and closes with the activity's lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
