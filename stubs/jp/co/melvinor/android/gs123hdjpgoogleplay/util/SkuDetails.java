package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

/**
 * Stand-in for the store's details of one item; the stand-in store gives none.
 */
public class SkuDetails {
	private String mTitle;
	private String mPrice;

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}
}
