/*
 * Same product data as HomeGoods, adding no fields or methods.
 */
package cn.taldabex.model;

public class CateGoods extends HomeGoods {
}
