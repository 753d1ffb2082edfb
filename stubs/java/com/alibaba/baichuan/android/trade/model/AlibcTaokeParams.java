/* Stand-in for the Alibaba Baichuan trade SDK's AlibcTaokeParams (not served by any registry):
 * affiliate (Taoke) parameters of a trade; the app always passes null. */
package com.alibaba.baichuan.android.trade.model;

public class AlibcTaokeParams {
}
