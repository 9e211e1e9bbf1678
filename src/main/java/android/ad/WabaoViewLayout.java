/*
 * Puts an AdView in a full-width, 50dp-high RelativeLayout and passes color, interval and request
 * calls through to it. The layout registers itself as the view's ad-free listener. When that event
 * fires, a caller-set listener takes over if there is one. Otherwise it fetches the user's points
 * and shows a dialog where ads can be removed by spending points, or points can be earned from app
 * offers.
 */
package android.ad;

import android.ad.appoffer.PointHelper;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * 自定义样式广告
 */
public final class WabaoViewLayout extends RelativeLayout implements OnAdFreeListener {
	/** Logo图标控件ID */
	public static final int ID_LOGO = 1;
	/** 标题控件ID */
	public static final int ID_TITLE = 2;
	/** 详情控件ID */
	public static final int ID_DETAIL = 3;
	private AdView mAdView;
	private OnAdFreeListener mAdFreeListener;
	
	public WabaoViewLayout(Activity activity) {
		super(activity);
		mAdView = new AdView(activity);
		// The 50dp height becomes pixels using the activity's display density, rounded; for
		// example, density 1.5 gives 75px.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				50, activity.getResources().getDisplayMetrics())));
		addView(mAdView, lp);
		// This sends the ad view's ad-free event to onAdFree below, so the wrapper decides how it
		// is handled.
		mAdView.setOnAdFreeListener(this);
	}
	public void setBgColor(int iBgColor) {
		mAdView.setBgColor(iBgColor);
	}
	
	/**
	 * 设置广告刷新时间间隔
	 * 
	 * @param sec 广告切换间隔，单位：秒
	 */
	public void setDelayTime(long sec){
		mAdView.setDelayTime(sec);
	}
	/**
	 * 设置去广告监听器
	 */
	public void setOnAdFreeListener(OnAdFreeListener listener){
		mAdFreeListener = listener;
	}
	/**
	 *广告请求入口
	 */
	public void handleAd(){
		mAdView.handleAd();
	}
	@Override
	public void onAdFree() {
		// Setting a listener replaces the built-in points dialog entirely; with none, the dialog
		// is used.
		if(mAdFreeListener == null)
			noAd();
		else
			mAdFreeListener.onAdFree();
	}
	/**
	 * 查询当前积分后展示去广告对话框.
	 */
	private void noAd() {
		PointHelper.getInstanse(getContext()).getPoints(new UpdatePointsLinstener() {
			
			@Override
			public void getUpdatePointsFailed(String error) {
				// A failed query passes -1, which the dialog shows as unknown points.
				showFreeDialog(-1);
			}
			
			@Override
			public void getUpdatePoints(String currencyName, int pointTotal) {
				showFreeDialog(pointTotal);
			}
		});
	}
	/**
	 * 展示去广告Dialog
	 * @param point 当前积分，小于0表示未知
	 */
	private void showFreeDialog(final int point){
		final int FREE = AppConnect.getInstance(getContext()).getAdFreePoints(5);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("去广告");
		StringBuilder sb = new StringBuilder();
		sb.append("好消息！只需").append(FREE);
		sb.append("积分即可去除烦人的广告显示！\n");
		sb.append("免费下载安装推荐软件即可获得积分，所有推荐软件均为免费实用软件，请放心下载！\n");
		sb.append("您的当前积分：");
		if(point < 0)
			sb.append("未知");
		else
			sb.append(point);
		builder.setMessage(sb.toString());
		builder.setPositiveButton("去广告", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With unknown points (-1), this branch is taken whenever FREE is zero or more;
				// for example, with 3 points and FREE 5 the offers wall opens.
				if(point < FREE){
					//免费获取积分
					AppConnect.getInstance(getContext()).showAppOffers(getContext());
					showToastLong("积分不足,请下载应用免费获取积分");
				}else{
					//扣除积分，去广告
					
					PointHelper.getInstanse(getContext()).spendPoints("adfree", FREE,null);
					AppConnect.getInstance(getContext()).setAdFree(true);
					showToastLong("去广告成功！");
					handleAd();
				}
			}
		});
		builder.setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppConnect.getInstance(getContext()).showAppOffers(getContext());
			}
		});
		// A null listener lets the close button simply dismiss the dialog.
		builder.setNegativeButton("关闭", null);
		builder.show();
	}
	/**
	 * 较长时间显示Toast
	 */
	private void showToastLong(String msg){
		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	}
}
