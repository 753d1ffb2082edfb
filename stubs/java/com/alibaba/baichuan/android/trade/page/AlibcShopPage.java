/* Stand-in for the Alibaba Baichuan trade SDK's AlibcShopPage (not served by any registry):
 * the Taobao page of one shop. */
package com.alibaba.baichuan.android.trade.page;

public class AlibcShopPage extends AlibcBasePage {

	private final String shopId;

	public AlibcShopPage(String shopId) {
		this.shopId = shopId;
	}

	public String getShopId() {
		return shopId;
	}
}
