package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for Google Play's in-app billing helper: the billing service cannot be had here.
 * It answers as the store does for a user who has paid nothing: setup succeeds, the inventory
 * holds no purchases and no item details, a purchase flow fails, subscriptions are not supported.
 * Only a test's own call of setPaidForTest or setSetupFailsForTest changes that.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static boolean sPaid = false;
	private static boolean sSetupFails = false;

	/** For tests only: the next purchase flows go through. */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	/** For tests only: setup fails. */
	public static void setSetupFailsForTest(boolean fails) {
		sSetupFails = fails;
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(sSetupFails
				? new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing service unavailable")
				: new IabResult(IabResult.OK, "Setup successful"));
	}

	public void queryInventoryAsync(List<String> moreSkus, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful"), new Inventory());
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
			throws IabException {
		return new Inventory();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (sPaid) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(sku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "Not paid"), null);
		}
	}

	public boolean subscriptionsSupported() {
		return false;
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(IabResult.FEATURE_NOT_SUPPORTED, "Subscriptions not supported"), null);
	}

	/**
	 * The stand-in starts no activity, so it takes no result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
