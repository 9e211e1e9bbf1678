/*
 * Callbacks for PointHelper's requests: one receives the currency name and the balance, the other
 * an error message.
 */
package android.ad;

/**
 * 积分查询、消费的结果，在UI线程回调
 */
public interface UpdatePointsLinstener {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
