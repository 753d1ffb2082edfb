/*
 * Receives the e-commerce SDK's trade results and only writes them to the log: success at info
 * level, and failures with the SDK's code and message at error level.
 */
package cn.taldabex.bbsclient.shop;

import android.util.Log;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.TradeResult;

public class ShopTradeCallback implements AlibcTradeCallback {

	@Override
	public void onTradeSuccess(TradeResult result) {
		Log.i("ShopTradeCallback", "支付成功");
	}

	@Override
	public void onFailure(int code, String msg) {
		Log.e("ShopTradeCallback", "电商SDK出错,错误码=" + code + " / 错误消息=" + msg);
	}
}
