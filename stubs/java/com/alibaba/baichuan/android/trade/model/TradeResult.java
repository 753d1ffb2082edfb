/* Stand-in for the Alibaba Baichuan trade SDK's TradeResult (not served by any registry):
 * the result of a successful trade, handed to AlibcTradeCallback.onTradeSuccess. */
package com.alibaba.baichuan.android.trade.model;

public class TradeResult {
}
