/* Stand-in for the Alibaba Baichuan trade SDK's AlibcDetailPage (not served by any registry):
 * the Taobao page of one item. */
package com.alibaba.baichuan.android.trade.page;

public class AlibcDetailPage extends AlibcBasePage {

	private final String itemId;

	public AlibcDetailPage(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
