/* Stand-in for the Alibaba Baichuan trade SDK's AlibcTradeCallback (not served by any registry):
 * the outcome of AlibcTrade.show. */
package com.alibaba.baichuan.android.trade.callback;

import com.alibaba.baichuan.android.trade.model.TradeResult;

public interface AlibcTradeCallback {

	void onTradeSuccess(TradeResult result);

	void onFailure(int code, String msg);
}
