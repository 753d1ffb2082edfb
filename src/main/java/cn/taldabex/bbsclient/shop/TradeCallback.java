/*
 * Adds nothing to ShopTradeCallback, so trade results are only logged.
 */
package cn.taldabex.bbsclient.shop;

public class TradeCallback extends ShopTradeCallback {
}
