/*
 * Tests of the purchase flow: BillingList opened straight from an intent carrying the three bought
 * flags, the home screen's 購入 button that waits for billing setup and then opens that list, and
 * the failure paths. openList builds the list activity and idles so its setup work finishes;
 * purchaseButton drives the running game to press 購入 and returns the activity start it asked for.
 * IabHelper's test switches decide whether setup fails and whether a purchase is paid.
 */
package jp.co.melvinor.android.gs123hdjpgoogleplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.melvinor.android.gs123hdjpgoogleplay.util.IabHelper;

public class BillingTest extends GameDriver {

	/**
	 * bought must have at least three entries, in GS1, GS2, GS3 order.
	 */
	private static BillingList openList(boolean... bought) {
		Intent it = new Intent();
		it.putExtra(NaBilling.BILLING_PUT_EXTRA_KEY_GS1, bought[0]);
		it.putExtra(NaBilling.BILLING_PUT_EXTRA_KEY_GS2, bought[1]);
		it.putExtra(NaBilling.BILLING_PUT_EXTRA_KEY_GS3, bought[2]);
		return openList(it);
	}

	private static BillingList openList(Intent it) {
		BillingList list = Robolectric.buildActivity(BillingList.class, it).setup().get();
		idle();
		return list;
	}

	private static String row(ListView lv, int i, int id) {
		// Builds the adapter's row view for position i and reads the TextView with the given id
		// from it.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void billingSetupAtLaunchReportsOk() {
		launch(true);
		assertTrue(AppMain.billingSetupFinish);
	}

	@Test
	public void listShowsTitlesAndPricesAndMarksWhatWasBought() {
		// Only GS2 is marked bought, so row 1 shows 購入済 and is disabled while row 0 shows its
		// price and stays enabled; row 3 is expected to be unpurchasable and disabled.
		BillingList list = openList(false, true, false);
		ListView lv = list.findViewById(R.id.list);
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("¥ 500", row(lv, 0, R.id.billintg_list_cell_price));
		assertEquals("購入済", row(lv, 1, R.id.billintg_list_cell_price));
		assertEquals("購入不可", row(lv, 3, R.id.billintg_list_cell_price));
		assertEquals(list.billing.getScenarioName(2), row(lv, 2, R.id.billintg_list_cell_title));
		assertTrue(lv.getAdapter().isEnabled(0));
		assertFalse(lv.getAdapter().isEnabled(1));
		assertFalse(lv.getAdapter().isEnabled(3));

		list.findViewById(R.id.billing_list_button_cancel).performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	private ShadowActivity.IntentForResult purchaseButton() {
		// Two frames let the game reach the home screen before the tap; 360, 140 lies in
		// HOME_RECT's first rectangle, x 240 to 479 and y 110 to 173, the 購入 button.
		frames(2);
		tap(360, 140);
		waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		return shadowOf(app).getNextStartedActivityForResult();
	}

	@Test
	public void buyingGoesThroughOnlyWhenTheStoreIsPaid() {
		launch(true);
		ShadowActivity.IntentForResult started = purchaseButton();
		BillingList list = openList(started.intent);
		ListView lv = list.findViewById(R.id.list);
		// Until the store is set to paid, clicking row 2 leaves the list open with its four rows.
		lv.performItemClick(null, 2, 2);
		idle();
		assertFalse(list.isFinishing());
		assertEquals(4, lv.getAdapter().getCount());

		IabHelper.setPaidForTest(true);
		lv.performItemClick(null, 2, 2);
		idle();
		assertTrue(list.isFinishing());
		assertEquals(1, shadowOf(list).getResultCode());
		// Handing the list's result back to the game activity with code 1 must mark only index 2
		// bought in the four-entry flag array.
		shadowOf(app).receiveResult(started.intent, 1, shadowOf(list).getResultIntent());
		assertArrayEquals(new boolean[]{false, false, true, false}, AppMain.naBilling.mIsPremium);
	}

	@Test
	public void setupFailureShowsTheErrorAndTheHomeButtonGivesUp() {
		IabHelper.setSetupFailsForTest(true);
		// With setup failing and a 5-frame limit, the eight frames after the tap cover the 5
		// waiting frames procWait counts before it shows the connection error, and no activity is
		// started.
		AppMain.billingSetupCnt = 5;
		launch(true);
		assertFalse(AppMain.billingSetupFinish);
		frames(2);
		tap(360, 140);
		frames(8);
		assertArrayEquals(CheckAccount.STR_CONNECTION_ERROR, GCanvas.main.message);
		assertEquals(null, shadowOf(app).getNextStartedActivityForResult());

		BillingList list = openList(false, false, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("エラー", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void purchaseButtonOpensTheListWithTheCurrentFlags() {
		launch(true);
		// GS2 is set bought before the press; each extra's default below is the opposite of the
		// expected value, so a missing extra fails the assert.
		AppMain.naBilling.mIsPremium[1] = true;
		ShadowActivity.IntentForResult started = purchaseButton();
		assertEquals(NaBilling.REQUEST_CODE_PURCHASE_PREMIUM, started.requestCode);
		assertEquals(BillingList.class.getName(), started.intent.getComponent().getClassName());
		assertFalse(started.intent.getBooleanExtra(NaBilling.BILLING_PUT_EXTRA_KEY_GS1, true));
		assertTrue(started.intent.getBooleanExtra(NaBilling.BILLING_PUT_EXTRA_KEY_GS2, false));
		assertFalse(started.intent.getBooleanExtra(NaBilling.BILLING_PUT_EXTRA_KEY_GS3, true));
	}
}
