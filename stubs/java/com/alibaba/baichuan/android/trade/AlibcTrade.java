/* Stand-in for the Alibaba Baichuan trade SDK's AlibcTrade (not served by any registry): opens a
 * Taobao item / shop / orders page where the user may buy, i.e. a billing service. There is no
 * Taobao behind it: show() records the page (getLastPage) and answers unpaid, calling
 * callback.onFailure(FAILURE_CODE, "trade not paid: ...") -- unless a test's own call
 * setTradeSucceeds(true) made it answer callback.onTradeSuccess(new TradeResult()). */
package com.alibaba.baichuan.android.trade;

import android.app.Activity;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.AlibcTaokeParams;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;

import java.util.Map;

public class AlibcTrade {

	/** The code passed to onFailure when the trade is not paid. */
	public static final int FAILURE_CODE = -1;

	private static boolean succeeds;
	private static AlibcBasePage lastPage;

	private AlibcTrade() {
	}

	public static int show(Activity activity, AlibcBasePage page, AlibcShowParams showParams,
			AlibcTaokeParams taokeParams, Map<String, String> exParams,
			AlibcTradeCallback callback) {
		boolean paid;
		synchronized (AlibcTrade.class) {
			lastPage = page;
			paid = succeeds;
		}
		if (callback != null) {
			if (paid) {
				callback.onTradeSuccess(new TradeResult());
			} else {
				callback.onFailure(FAILURE_CODE, "trade not paid: no Taobao trade service on this device");
			}
		}
		return 0;
	}

	/** Test hook: make later trades succeed (true) or answer unpaid again (false, the default). */
	public static synchronized void setTradeSucceeds(boolean succeed) {
		succeeds = succeed;
	}

	/** Test hook: the page of the last show() (null if none since clearLastPage). */
	public static synchronized AlibcBasePage getLastPage() {
		return lastPage;
	}

	/** Test hook: forget the last page shown. */
	public static synchronized void clearLastPage() {
		lastPage = null;
	}
}
