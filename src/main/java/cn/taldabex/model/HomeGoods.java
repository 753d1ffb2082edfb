/*
 * Holds one product's display data: id, title, current and previous price as strings, sales count
 * and image address, exposed only through getters.
 */
package cn.taldabex.model;

public class HomeGoods {
	private String itemId;
	private String title;
	private String price;
	private String oldPrice;
	private int salesNum;
	private String imageUrl;

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getOldPrice() {
		return oldPrice;
	}

	public int getSalesNum() {
		return salesNum;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
