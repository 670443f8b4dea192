/*
 * Plain record for one shop entry: identifying sku, price, required level and string resource ids.
 */
package com.evtevo;

public class ShopItem {

	public String sku;
	public int cash;
	public Game.Levels level;
	public int titleId;
	public int descrId;
	
	public ShopItem(String sku, int cash, Game.Levels level, int titleId, int descrId) {
		this.sku = sku;
		this.cash = cash;
		this.level = level;
		this.titleId = titleId;
		this.descrId = descrId;
	}
}
