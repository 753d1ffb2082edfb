/* Stand-in for the Alibaba Baichuan trade SDK's AlibcMyOrdersPage (not served by any registry):
 * the user's Taobao orders page. */
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyOrdersPage extends AlibcBasePage {

	private final int status;
	private final boolean allOrder;

	public AlibcMyOrdersPage(int status, boolean allOrder) {
		this.status = status;
		this.allOrder = allOrder;
	}

	public int getStatus() {
		return status;
	}

	public boolean isAllOrder() {
		return allOrder;
	}
}
