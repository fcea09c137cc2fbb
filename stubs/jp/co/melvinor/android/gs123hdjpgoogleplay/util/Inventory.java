package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

/**
 * Stand-in for the store's inventory of a user who has bought nothing: no purchases, and no item
 * details.
 */
public class Inventory {
	public boolean hasPurchase(String sku) {
		return false;
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
