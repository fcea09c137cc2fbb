/*
 * Runs a billing screen that lists the purchasable scenarios and buys the one whose row is tapped.
 * onCreate reads three purchase flags from the launching intent and starts billing setup. Results
 * come back as handler messages to handleMessage, which builds the list when setup succeeds, shows
 * an error dialog when it fails and returns when a purchase finishes. The purchase screen's result
 * is passed to the billing helper in onActivityResult. Rows live in a static list shown through
 * the inner adapter, whose isEnabled keeps rows that can't be bought from being tapped.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvinor.android.gs123hdjpgoogleplay.billinglist.NaBillingListCell;
import jp.co.melvinor.android.gs123hdjpgoogleplay.util.IabException;
import jp.co.melvinor.android.gs123hdjpgoogleplay.util.Inventory;

/**
 * Lists the purchasable scenarios and starts a purchase when a row is tapped. It returns the
 * purchase flags with RESULT_FIRST_USER, or RESULT_CANCELED on cancel or setup failure.
 */
@SuppressLint("InflateParams")
public class BillingList extends Activity implements Handler.Callback {
	//---------- メンバー変数 ----------
	/**
	 * リストビュー
	 */
	ListView listView = null;

	/**
	 * アダプタ
	 */
	static BillingListAdapter adapter = null;

	/**
	 * データリスト
	 */
	static List<NaBillingListCell> dataList = new ArrayList<>();

	/**
	 * ハンドラ
	 */
	protected Handler handler = null;

	/**
	 * 課金インスタンス
	 */
	protected NaBilling billing = null;

	/**
	 * リスト取得データ
	 */
	protected Inventory mInv = null;

	/**
	 * 通信待ち受けスレッド
	 */
	protected Thread waitThread = null;

	/**
	 * One flag per purchase slot. Slots 0 to 2 come from the launching intent, and slot 3 is
	 * always false.
	 */
	protected boolean[] purchaseState = {false,false,false,false};
	//---------- イベントメソッド ----------
	/**
	 * 開始
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ハンドラ用意
		handler = new Handler(this);

		// 購入データ
		billing = new NaBilling(this, handler);

		// ウィンドウ調整
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, which is called later in
		// createBillingList once setup succeeds.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// 取得したデータを退避
		Intent it = getIntent();
		purchaseState[0] = it.getBooleanExtra("billing_put_extra_key_for_gs1", false);
		purchaseState[1] = it.getBooleanExtra("billing_put_extra_key_for_gs2", false);
		purchaseState[2] = it.getBooleanExtra("billing_put_extra_key_for_gs3", false);
		purchaseState[3] = false;

		// Billing通信開始
		billing.setupBilling();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing connection this screen opened in onCreate, whatever way the screen
		// was left.
		billing.tearDownBilling();
	}


	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = false;
		// Messages come from NaBilling through the handler built in onCreate. A failed setup shows
		// the error dialog, and its OK button cancels back to the caller.
		switch(msg.what) {
			case NaBilling.BILLING_SETUP_OK:
				createBillingList();
				ret = true;
				break;
			case NaBilling.BILLING_SETUP_NG:
				new AlertDialog.Builder(BillingList.this)
						.setTitle("エラー")
						.setMessage("通信に失敗しました。\n通信状態などを確認してください。")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// 戻る
								backToMainForCancel();
							}
						})
						.show();
				break;
			case NaBilling.BILLING_PURCHASE_FINISH:
				Log.d("billing","handleMessage BILLING_PURCHASE_FINISH");
				backToMain();
				ret = true;
				Log.d("billing","handleMessage BILLING_PURCHASE_FINISH end");
				break;
		}
		return ret;
	}

	/**
	 * 課金リストメニューを生成
	 */
	protected void createBillingList() {
		// layout セット
		setContentView(R.layout.billing_list);

		// dataList and adapter are static and outlive this instance, so leftover rows are cleared
		// before the new adapter and rows are set.
		if (listView == null)
			listView = (ListView) findViewById(R.id.list);

		// 項目を削除
		delItemAll();

		// アダプタ セット(各項目の描画など)
		setAdapters();

		// Only true flags are copied, so a purchase already recorded in billing.mIsPremium is
		// never cleared here. Prices are set after this merge, so they reflect both sources.
		for(int i = 0; i <3; i++ ) {
			if(purchaseState[i]) {
				billing.mIsPremium[i] = purchaseState[i];
			}
		}
		billing.setPurchasedItemPrice();

		// 各項目を追加
		for (int i = 0; i < billing.getScenarioNum(); i++)
			addItem(billing.getScenarioName(i), billing.getItemPrice(i), billing.getListEnable(i));

		// リスト押下時の処理
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 購入処理
				billing.requestBilling(position);
			}
		});

		// 戻るボタン処理
		Button cancelBtn = (Button) findViewById(R.id.billing_list_button_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelBtn_OnClickListener(v);
			}
		});

	}

	/**
	 * 項目のレイアウト調整
	 */
	protected void setAdapters() {

		// アダプタ
		adapter = new BillingListAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * 項目追加
	 *
	 * @param _title タイトル
	 * @param _value 値
	 * @param _enabled イネーブル
	 */
	protected void addItem(String _title, String _value, boolean _enabled) {
		// Each addition refreshes the adapter, so rows appear as they are added.
		dataList.add(new NaBillingListCell(_title, _value, _enabled));
		adapter.notifyDataSetChanged();
	}

	/**
	 * 項目削除
	 */
	protected void delItemAll() {
		if (dataList != null) {
			while (dataList.size() > 0)
				dataList.remove(0);
		}
	}

	/**
	 * 購入済かを判定
	 */
	protected Inventory getPurchaseData(){

		Inventory inv = null;

		int size = billing.getScenarioNum();

		if (billing != null) {

			ArrayList<String> skuList = new ArrayList<>();
			for (int i=0; i<size; i++) {
				skuList.add(billing.getScenarioID(i));
			}
			try {
				billing.mBillingHelper.queryInventory(true, skuList, null);
			} catch (IabException e) {
				e.printStackTrace();
			}

		}

		return inv;
	}

	/**
	 * onActivityResultハンドラ
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("billing","onActivityResult:: requestCode="+requestCode+ " resultCode="+resultCode);

		// Results the billing helper does not handle return to the caller at once, with the
		// current purchase flags.
		if (requestCode == NaBilling.REQUEST_CODE_PURCHASE_PREMIUM) {
			Log.d("billing","onActivityResult1");
			if (!billing.mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.d("billing","onActivityResult2");
				backToMain();
				Log.d("billing","onActivityResult3");
			}
		}
	}


	//---------- 自作メソッド ----------
	/**
	 * キャンセル
	 *
	 * @param v
	 */
	private void cancelBtn_OnClickListener(View v) {
		// 戻る
		backToMainForCancel();
	}

	/**
	 * 前画面に戻る(キャンセル用)
	 */
	protected void backToMainForCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * 前画面に戻る
	 */
	protected void backToMain() {
		// メイン画面戻る
		Intent l_intent  = new Intent();
		// Writes four extras, purchaseType0 to purchaseType3, the keys AppMain reads back into its
		// own naBilling.mIsPremium.
		for(int i = 0; i < 4; i++) {
			l_intent.putExtra("purchaseType" + i, billing.mIsPremium[i]);
		}

		// AppMain checks for RESULT_FIRST_USER, not RESULT_OK.
		setResult(RESULT_FIRST_USER,l_intent);
		finish();
	}

	/**
	 * 課金リストアダプタ
	 */
	private class BillingListAdapter extends BaseAdapter {
		public int getCount() {
			// 現在のデータ数を返す
			return dataList.size();
		}

		public Object getItem(int position) {
			// 指定した位置にあるデータを返す
			return dataList.get(position);
		}

		public long getItemId(int position) {
			// 指定した位置にある行のIDを返す
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// 指定した位置にあるViewを返す
			// このメソッド内で、表示しているデータを元に、
			// 表示するためのViewを作成する

			View v = convertView;

			// 指定した位置にある行データを取得する
			NaBillingListCell item = (NaBillingListCell) getItem(position);

			// Row views are recycled, so a layout is inflated only when there is none to reuse.
			if (v == null) {
				// 行Viewのためのレイアウトを読み込む
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.billing_list_cell, null);
			}

			if (item != null) {
				TextView textView1 = (TextView) v.findViewById(R.id.billintg_list_cell_title);
				TextView textView2 = (TextView) v.findViewById(R.id.billintg_list_cell_price);

				textView1.setText(item.getTitle());
				textView2.setText(item.getValue());

				// Both branches set the color because a recycled view keeps the color from its
				// previous row.
				if (!item.getEnabled()) {
					textView1.setTextColor(Color.GRAY);
					textView2.setTextColor(Color.GRAY);
				}
				else {
					textView1.setTextColor(Color.WHITE);
					textView2.setTextColor(Color.WHITE);
				}
			}

			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			NaBillingListCell item = dataList.get(position);
			return item.getEnabled();
		}
	}
}
