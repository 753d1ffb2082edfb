/* Stand-in for the Alibaba Baichuan trade SDK's AlibcShowParams (not served by any registry):
 * how AlibcTrade.show opens a page. */
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {

	private final OpenType openType;
	private final boolean backUrl;

	public AlibcShowParams(OpenType openType, boolean backUrl) {
		this.openType = openType;
		this.backUrl = backUrl;
	}

	public OpenType getOpenType() {
		return openType;
	}

	public boolean isBackUrl() {
		return backUrl;
	}
}
