/* Stand-in for the Alibaba Baichuan trade SDK's OpenType (not served by any registry):
 * how a Taobao page is opened. */
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
	Auto, Native, H5
}
