/*
 * Sells three single scenarios and one bundle through an IabHelper and tracks which the user owns.
 * setupBilling starts the helper, and its callback queries the inventory for all four SKUs. The
 * inventory callback then fills the owned flags, swaps the built-in names and prices for store
 * details and relabels owned or blocked items. It posts BILLING_SETUP_OK to the optional Handler,
 * or BILLING_SETUP_NG if setup or the query fails. The flag, name and price arrays are indexed by
 * the SCENARIO_NO_* constants. Purchase calls need setupBilling first and must not follow
 * tearDownBilling.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import jp.co.melvinor.android.gs123hdjpgoogleplay.util.IabHelper;
import jp.co.melvinor.android.gs123hdjpgoogleplay.util.IabResult;
import jp.co.melvinor.android.gs123hdjpgoogleplay.util.Inventory;
import jp.co.melvinor.android.gs123hdjpgoogleplay.util.Purchase;
import jp.co.melvinor.android.gs123hdjpgoogleplay.util.SkuDetails;

public class NaBilling {

	/**
	 * Message.what for a successful purchase; kept apart from the setup values 0 and 1 so one
	 * Handler can switch on all three.
	 */
	public static final int BILLING_PURCHASE_FINISH = 100;

	public static final String BILLING_PUT_EXTRA_KEY_GS1 = "billing_put_extra_key_for_gs1";
	public static final String BILLING_PUT_EXTRA_KEY_GS2 = "billing_put_extra_key_for_gs2";
	public static final String BILLING_PUT_EXTRA_KEY_GS3 = "billing_put_extra_key_for_gs3";

	private static final String BASE64_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	/**
	 * One request code serves every SKU, so the purchase listener tells items apart by the
	 * Purchase's SKU, not by this code.
	 */
	public static final int REQUEST_CODE_PURCHASE_PREMIUM = 9317;
	public static final String GET_PURCHASE_TYPE = "purchaseType";
	private static final String SKU_PREMIUM_SUBSCRIPTION = " ";
	private static final String SCENARIO_1 = "jp.co.melvinor.gs.ep1";
	private static final String SCENARIO_2 = "jp.co.melvinor.gs.ep2";
	private static final String SCENARIO_3 = "jp.co.melvinor.gs.ep3";
	private static final String SCENARIO_ALL = "jp.co.melvinor.gs.ep123";
	/**
	 * Indexes shared by mIsPremium, mBillingName, mBillingPrice and getScenarioID; SCENARIO_MAX is
	 * the length of those arrays.
	 */
	public static final int SCENARIO_NO_1 = 0;
	public static final int SCENARIO_NO_2 = 1;
	public static final int SCENARIO_NO_3 = 2;
	public static final int SCENARIO_NO_ALL = 3;
	public static final int SCENARIO_MAX = 4;
	/**
	 * Sent when helper setup fails or when the inventory query fails.
	 */
	public static final int  BILLING_SETUP_NG = 0;
	public static final int BILLING_SETUP_OK = 1;


	/**
	 * Created by setupBilling and set to null by tearDownBilling; the purchase methods dereference
	 * it, so they only work between those two calls.
	 */
	IabHelper mBillingHelper;

	// ****************************************************************
	//	変数
	// ****************************************************************

	// ****** 購入済みフラグ
	boolean mIsPremium[] = new boolean[SCENARIO_MAX];

	// ******* シナリオ名
	private String[] mBillingName = {"逆転裁判・蘇る逆転", "逆転裁判２", "逆転裁判３" ,"全タイトル一括購入"};

	// ******* 金額
	private String[] mBillingPrice = { "¥ 500", "¥ 600", "¥ 600", "¥ 1500"};
	/**
	 * Written into mBillingPrice in place of a price, so the price list doubles as a status
	 * display.
	 */
	private final String mPurchasedStr = "購入済";
	private final String mCantBuyStr = "購入不可";

	// *********** 月額購入
	private boolean mIsSubscriber = false;
	protected boolean isSubscriber() {
		return mIsSubscriber;
	}

	/**
	 * The purchase flows cast this to Activity, so it must be an Activity whenever requestBilling
	 * or requestSubscriptionBilling is called.
	 */
	private Context mContext = null;

	/**
	 * Set only once the inventory query succeeds; a successful helper setup alone leaves it false.
	 */
	private boolean mSetupDone = false;

	/**
	 * Null with the one-argument constructor; every send checks for null, so no messages are
	 * posted then.
	 */
	private Handler handler = null;

	// ****************************************************************
	//	コンストラクタ
	// ****************************************************************
	NaBilling(Context context) {
		mContext = context;
	}
	NaBilling(Context context, Handler handler) {
		mContext = context;
		this.handler  = handler;
	}

	public void setupBilling() {
		Log.d("billing", "Setup Billing start.");

		mBillingHelper = new IabHelper(mContext, BASE64_KEY);
		// Enable for log display.
		mBillingHelper.enableDebugLogging(true);

		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				int size = getScenarioNum();

				Log.d("billing", "Setup finished.");
				if (result.isFailure() == false) {
					Log.d("billing", "Setup successful. Querying inventory.");
					ArrayList<String> addSkuList = new ArrayList<String>();
					// Asking for i = 0 to 3 puts all four SKUs in the query, so their store
					// details come back and setItemInfo can read them.
					for (int i = 0; i < size; i++) {
						addSkuList.add(getScenarioID(i));
					}

					mBillingHelper.queryInventoryAsync(addSkuList, mGotInventoryListener);
				} else if (handler != null) {
					handler.sendEmptyMessage(BILLING_SETUP_NG);
				}
			}
		});
	}

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.d("billing", "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				if (handler != null) handler.sendEmptyMessage(BILLING_SETUP_NG);
				return;
			}

			// Reached only on success; the flags below are overwritten from the server on each
			// query.
			mSetupDone = true;

			Log.d("billing", "Query inventory was successful.");

			// Check for purchases.
			mIsPremium[SCENARIO_NO_1] = inventory.hasPurchase(SCENARIO_1);
			mIsPremium[SCENARIO_NO_2] = inventory.hasPurchase(SCENARIO_2);
			mIsPremium[SCENARIO_NO_3] = inventory.hasPurchase(SCENARIO_3);
			mIsPremium[SCENARIO_NO_ALL] = inventory.hasPurchase(SCENARIO_ALL);

			Log.d("billing", "User is " + (mIsPremium[SCENARIO_NO_1] ? "PREMIUM SCENEARIO_1" : "NOT PREMIUM SCENEARIO_1"));
			Log.d("billing", "User is " + (mIsPremium[SCENARIO_NO_2] ? "PREMIUM SCENEARIO_2" : "NOT PREMIUM SCENEARIO_2"));
			Log.d("billing", "User is " + (mIsPremium[SCENARIO_NO_3] ? "PREMIUM SCENEARIO_3" : "NOT PREMIUM SCENEARIO_3"));
			Log.d("billing", "User is " + (mIsPremium[SCENARIO_NO_ALL] ? "PREMIUM SCENEARIO_ALL" : "NOT PREMIUM SCENEARIO_ALL"));

			// Runs after the flags are set because setPurchasedItemPrice reads them to choose the
			// labels.
			setItemInfo(inventory);


			/**
			 * activity側にデータ返却
			 */
			if (handler != null) {
				Log.d("billing", "Query inventory send message.");

				Message message = new Message();
				message.what = BILLING_SETUP_OK;
				handler.sendMessage(message);
			}

		}
	};


	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			Log.d("billing", "Purchase finished: " + result + ", purchase: " + purchase);

			// Is it a failure?
			if (result.isFailure()) {
				// A failed or cancelled purchase returns without changing flags or posting any
				// message.
				return;
			}

			Log.d("billing", "Purchase successful.");
			// Buying the bundle sets only its own flag, not the three single flags; getListEnable
			// and setPurchasedItemPrice check the bundle flag separately.
			if (purchase.getSku().equals(SCENARIO_ALL)) {
				Log.d("billing", "Purchase SCENARIO_ALL");
				mIsPremium[SCENARIO_NO_ALL] = true;
			} else if (purchase.getSku().equals(SCENARIO_1)) {
				Log.d("billing", "Purchase SCENARIO_1");
				mIsPremium[SCENARIO_NO_1] = true;
			} else if (purchase.getSku().equals(SCENARIO_2)) {
				Log.d("billing", "Purchase SCENARIO_2");
				mIsPremium[SCENARIO_NO_2] = true;
			} else if (purchase.getSku().equals(SCENARIO_3)) {
				Log.d("billing", "Purchase SCENARIO_3");
				mIsPremium[SCENARIO_NO_3] = true;
			}



			// Posted for every successful purchase, even for a SKU matching none of the four. Only
			// the flags change here; price labels stay as they were until setPurchasedItemPrice
			// runs again.
			if (handler != null) {
				Log.d("billing", "Query inventory send message.");

				Message message = new Message();
				message.what = BILLING_PURCHASE_FINISH;
				handler.sendMessage(message);
			}
		}
	};



	/**
	 * パラメータのGoogleID_iを返す
	 * @param	l_no	パラメータのno
	 * @return	GoogleID
	 */
	public String getScenarioID(int l_no) {
		String ret = "";
		Log.d("billing", "getScenarioID:" + l_no);
		// Numbers of 4 or more return the empty string; a negative number passes this check but
		// matches no case, so it returns the empty string too.
		if (l_no >= SCENARIO_MAX) { return ret; }
		switch (l_no) {
		case SCENARIO_NO_1: ret = SCENARIO_1; break;
		case SCENARIO_NO_2: ret = SCENARIO_2; break;
		case SCENARIO_NO_3: ret = SCENARIO_3; break;
		case SCENARIO_NO_ALL: ret = SCENARIO_ALL;	break;
		}
		Log.d("billing", "getScenarioID:" + l_no + " ret:" + ret);
		return ret;	// Google ID
	}

	/**
	 * パラメータの名前を返す
	 * @param	l_no	パラメータのno
	 * @return	名前
	 */
	public String getScenarioName(int l_no) {
		if (l_no >= SCENARIO_MAX) { return ""; }

		// Holds the built-in names until a successful inventory query replaces them with store
		// titles.
		return mBillingName[l_no];
	}

	/**
	 * シナリオの数を返す
	 * @return	シナリオの数
	 */
	public int getScenarioNum() {
		return SCENARIO_MAX;
	}

	public String getItemPrice(int l_no) {
		if (l_no >= SCENARIO_MAX) { return ""; }

		return mBillingPrice[l_no];
	}

	/**
	 * Numbers outside 0 to 3 match no case and return true.
	 */
	public boolean getListEnable(int l_no) {
		boolean ret = true;
		switch (l_no) {
		case SCENARIO_NO_1:
		case SCENARIO_NO_2:
		case SCENARIO_NO_3:
			// A single scenario is disabled if it or the bundle is owned. Example: owning only
			// scenario 2 disables index 1 and, through the next case, index 3.
			if (mIsPremium[l_no] || mIsPremium[SCENARIO_NO_ALL]) { ret = false; }
			break;

		case SCENARIO_NO_ALL:
			// The bundle is disabled once any item is owned, so owning scenario 1 alone blocks it.
			if (mIsPremium[SCENARIO_NO_1] || mIsPremium[SCENARIO_NO_2] || mIsPremium[SCENARIO_NO_3] || mIsPremium[SCENARIO_NO_ALL]) { ret = false; }
			break;
		}

		return ret;
	}

	/**
	 * サーバーから取得した金額と名前を設定する
	 * @param inventory
	 */
	protected void setItemInfo(Inventory inventory) {
		// One try covers all four lookups. If one throws, the entries copied before it stay
		// updated and the rest keep their old values. The labels are applied on either path.
		try {
			SkuDetails detail;

			detail = inventory.getSkuDetails(SCENARIO_1);
			Log.d("billing", "SCENARIO_1:" + detail.getTitle());
			mBillingPrice[NaBilling.SCENARIO_NO_1] = detail.getPrice();
			mBillingName[NaBilling.SCENARIO_NO_1] = detail.getTitle();

			detail = inventory.getSkuDetails(SCENARIO_2);
			Log.d("billing", "SCENARIO_2:" + detail.getTitle());
			mBillingPrice[NaBilling.SCENARIO_NO_2] = detail.getPrice();
			mBillingName[NaBilling.SCENARIO_NO_2] = detail.getTitle();

			detail = inventory.getSkuDetails(SCENARIO_3);
			Log.d("billing", "SCENARIO_3:" + detail.getTitle());
			mBillingPrice[NaBilling.SCENARIO_NO_3] = detail.getPrice();
			mBillingName[NaBilling.SCENARIO_NO_3] = detail.getTitle();

			detail = inventory.getSkuDetails(SCENARIO_ALL);
			Log.d("billing", "SCENARIO_ALL:" + detail.getTitle());
			mBillingPrice[NaBilling.SCENARIO_NO_ALL] = detail.getPrice();
			mBillingName[NaBilling.SCENARIO_NO_ALL] = detail.getTitle();

			setPurchasedItemPrice();	// 購入済みや購入不可の表示

		} catch (Exception e) {
			setPurchasedItemPrice();	// 購入済みや購入不可の表示
		}
		return;
	}

	/**
	 * 購入済みの場合は"購入済み"、他を既に購入済みの場合は"購入不可"
	 */
	protected void setPurchasedItemPrice() {

		int l_no;

		// Runs over all four indexes, and an index changes only when an item involved is owned.
		// Otherwise the store price stays.
		for (int i = 0; i < SCENARIO_MAX; i++) {
			l_no = i;

			switch (l_no) {
			case NaBilling.SCENARIO_NO_1:
			case NaBilling.SCENARIO_NO_2:
			case NaBilling.SCENARIO_NO_3:
				if (mIsPremium[l_no] || mIsPremium[NaBilling.SCENARIO_NO_ALL]) {

					// Owning the bundle marks each single scenario as not purchasable, even one
					// bought separately. Otherwise the scenario itself is owned and is shown as
					// purchased.
					if (mIsPremium[NaBilling.SCENARIO_NO_ALL]) { mBillingPrice[l_no] = mCantBuyStr; }
					else { mBillingPrice[l_no] = mPurchasedStr; }
				}
				break;

			case NaBilling.SCENARIO_NO_ALL:
				if (mIsPremium[NaBilling.SCENARIO_NO_1] || mIsPremium[NaBilling.SCENARIO_NO_2]
						|| mIsPremium[NaBilling.SCENARIO_NO_3] || mIsPremium[NaBilling.SCENARIO_NO_ALL]) {

					// Example: owning only scenario 1 labels index 0 purchased and index 3 not
					// purchasable, and leaves indexes 1 and 2 with their prices.
					if (mIsPremium[NaBilling.SCENARIO_NO_ALL]) { mBillingPrice[l_no] = mPurchasedStr; }
					else { mBillingPrice[l_no] = mCantBuyStr; }

				}
				break;
			}
		}
	}

	public boolean getSetupDone(){
		return mSetupDone;
	}

	/**
	 * 購入したときの処理
	 * @param no
	 */
    public void requestBilling(int no){
    	// Numbers other than 0 to 3 start no flow and give no callback.
    	if (no == SCENARIO_NO_1){
    		mBillingHelper.launchPurchaseFlow((Activity)mContext, SCENARIO_1, REQUEST_CODE_PURCHASE_PREMIUM, mPurchaseFinishedListener);
    	} else if (no == SCENARIO_NO_2){
    		mBillingHelper.launchPurchaseFlow((Activity)mContext, SCENARIO_2, REQUEST_CODE_PURCHASE_PREMIUM, mPurchaseFinishedListener);
    	} else if (no == SCENARIO_NO_3){
    		mBillingHelper.launchPurchaseFlow((Activity)mContext, SCENARIO_3, REQUEST_CODE_PURCHASE_PREMIUM, mPurchaseFinishedListener);
    	} else if (no == SCENARIO_NO_ALL){
    		mBillingHelper.launchPurchaseFlow((Activity)mContext, SCENARIO_ALL, REQUEST_CODE_PURCHASE_PREMIUM, mPurchaseFinishedListener);
    	}
    }

    public void requestBilling(String id){
		// The id is passed through unchecked; the listener sets a flag only if it equals one of
		// the four SKUs.
		mBillingHelper.launchPurchaseFlow((Activity)mContext, id, REQUEST_CODE_PURCHASE_PREMIUM, mPurchaseFinishedListener);
    }

	protected void requestSubscriptionBilling() {
		// If subscriptions are unsupported, nothing starts and no callback follows.
		if (mBillingHelper.subscriptionsSupported()) {
			mBillingHelper.launchSubscriptionPurchaseFlow((Activity)mContext, SKU_PREMIUM_SUBSCRIPTION, REQUEST_CODE_PURCHASE_PREMIUM,
					mPurchaseFinishedListener);
		}
	}

	protected void cancelSubscription() {
	}

	/**
	 * BILLINGの処理終了
	 */
	public void tearDownBilling() {
		// The field is cleared even when it was already null, so repeated calls are harmless, but
		// purchase calls after this need a new setupBilling.
		if (mBillingHelper != null) { mBillingHelper.dispose();}

		mBillingHelper = null;

	}
}
