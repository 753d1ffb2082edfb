/* Stand-in for the Alibaba Baichuan trade SDK's AlibcBasePage (not served by any registry):
 * the base of the Taobao pages AlibcTrade.show opens. */
package com.alibaba.baichuan.android.trade.page;

public abstract class AlibcBasePage {
}
