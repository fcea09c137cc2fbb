package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

/**
 * Stand-in for a store purchase: the item that was bought.
 */
public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku;
	}
}
