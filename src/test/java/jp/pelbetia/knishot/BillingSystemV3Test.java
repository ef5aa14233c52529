/*
 * Tests the purchase flow through mainActivity's methods, called by name, against the store that
 * StoreStandIn installs before each launch. Booleans come back as int 1/0. The buy screen's answer
 * is delivered by store.answerBuy, while inquiry and consumption, which run on their own threads,
 * are awaited by polling their finish flags. The data checks pin down which purchase is current
 * after each step.
 */
package jp.pelbetia.knishot;

import static jp.pelbetia.knishot.Engine.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.StoreStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingSystemV3Test {
	/** Polls as the engine does, until the flag is 1. */
	private static void await(mainActivity activity, String flag) throws Exception {
		// A deadline of 5000 ms; if the flag never turns 1, the final assertEquals fails the test
		// instead of letting it hang.
		long deadline = System.currentTimeMillis() + 5000;
		while ((int) call(activity, flag) == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertEquals(1, call(activity, flag));
	}

	/**
	 * Starts an inquiry and blocks until its thread has set the finish flag, so the transaction
	 * data can be read afterwards.
	 */
	private static void inquire(mainActivity activity) throws Exception {
		call(activity, "purchaseInquiryTransaction");
		await(activity, "purchaseIsFinishTransaction");
	}

	/** A store that a test made sell, and an item bought from it. */
	private static mainActivity bought(String sku) throws Exception {
		// Installed before launch so that the activity's bind finds this store.
		StoreStandIn store = new StoreStandIn().install();
		// Makes the store answer the buy flow with a paid purchase; the first test shows the
		// default store answering unpaid.
		store.sell(true);
		mainActivity activity = Engine.launch().get();
		call(activity, "purchaseStart", sku);
		store.answerBuy(activity);
		return activity;
	}

	@Test
	public void storeAsItComesAnswersUnpaidAndWithoutAStoreAPurchaseEndsAtOnce() throws Exception {
		StoreStandIn store = new StoreStandIn().install();
		mainActivity activity = Engine.launch().get();
		assertEquals(1, call(activity, "purchaseIsEnable"));
		call(activity, "purchaseStart", "gem_100");
		// Still 0 because the result only arrives when answerBuy delivers it to the activity.
		assertEquals(0, call(activity, "purchaseIsFinish"));
		store.answerBuy(activity);
		assertEquals(1, call(activity, "purchaseIsFinish"));
		assertEquals(0, call(activity, "purchaseIsValidTransactionData"));
		inquire(activity);
		assertEquals(0, call(activity, "purchaseIsValidTransactionData"));

		// After release there is no service, so purchaseStart finishes at once with invalid data.
		call(activity, "purchaseRelease");
		assertEquals(0, call(activity, "purchaseIsEnable"));
		call(activity, "purchaseStart", "gem_100");
		assertEquals(1, call(activity, "purchaseIsFinish"));
		assertEquals(0, call(activity, "purchaseIsValidTransactionData"));
	}

	@Test
	public void paidPurchaseGivesItsDataAndIsConsumed() throws Exception {
		mainActivity activity = bought("gem_100");
		assertEquals(1, call(activity, "purchaseIsFinish"));
		assertEquals(1, call(activity, "purchaseIsValidTransactionData"));
		String data = (String) call(activity, "purchaseGetTransactionData", 0);
		assertEquals("gem_100", new JSONObject(data).getString("productId"));
		assertTrue(((String) call(activity, "purchaseGetTransactionData", 1)).length() > 0);
		assertEquals(data, call(activity, "purchaseGetTransactionDataDebug", 0));
		assertEquals("", call(activity, "purchaseGetTransactionData", 2));
		assertEquals("gem_100", call(activity, "purchaseGetProductID"));

		// Consumes the purchase; the inquiry afterwards then finds nothing owned.
		call(activity, "purchaseTransactionFinishProc");
		await(activity, "purchaseIsFinishTransactionFinishProc");
		inquire(activity);
		assertEquals(0, call(activity, "purchaseIsValidTransactionData"));
	}

	@Test
	public void inquiryFindsAnUnconsumedPurchaseAndTheFirstFinishConsumesIt() throws Exception {
		mainActivity activity = bought("coin_pack");
		// Kept to show that the inquiry returns the same signature as the purchase it found.
		String signature = (String) call(activity, "purchaseGetTransactionData", 1);

		inquire(activity);
		assertEquals(1, call(activity, "purchaseIsValidTransactionData"));
		assertEquals("coin_pack", call(activity, "purchaseGetProductID"));
		assertEquals(signature, call(activity, "purchaseGetTransactionData", 1));
		// The purchase from the inquiry is consumed, so the next inquiry comes back empty.
		call(activity, "purchaseInquiryTransactionFirstFinishProc");
		await(activity, "purchaseIsFinishTransactionFinishProc");
		inquire(activity);
		assertEquals(0, call(activity, "purchaseIsValidTransactionData"));
	}
}
