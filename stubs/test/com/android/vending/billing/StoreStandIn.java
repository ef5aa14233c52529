/*
 * Stand-in for the Play Store's in-app billing v3 service (a binder in this process) and its buy
 * screen. As it comes it answers unpaid: billing is supported, a buy is cancelled, nothing is
 * owned. Only a test's own call to sell(true) makes it sell: a buy then answers with purchase data
 * that it makes, signed with its own RSA key, and the item is owned until it is consumed.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class StoreStandIn extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_NOT_OWNED = 8;

	private final KeyPair keys;
	// purchase token -> {sku, purchase data, signature}, in the order bought
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private boolean selling = false;
	private String buyingSku;
	private String buyingPackage;

	public StoreStandIn() throws GeneralSecurityException {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** Makes Context.bindService find this store for the billing service's intent. */
	public StoreStandIn install() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
		return this;
	}

	public synchronized void sell(boolean sell) {
		selling = sell;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		buyingSku = sku;
		buyingPackage = packageName;
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buyScreen,
				PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** The buy screen's answer to the activity that started the last buy intent. */
	public void answerBuy(Activity activity) throws Exception {
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		Intent result = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		synchronized (this) {
			result.putExtra("RESPONSE_CODE", USER_CANCELED);
			if (selling) {
				String token = UUID.randomUUID().toString();
				String data = new JSONObject().put("orderId", "GPA." + token).put("packageName", buyingPackage)
						.put("productId", buyingSku).put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0).put("purchaseToken", token).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(keys.getPrivate());
				signer.update(data.getBytes("UTF-8"));
				String signature = Base64.getEncoder().encodeToString(signer.sign());
				owned.put(token, new String[] {buyingSku, data, signature});
				result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
				resultCode = Activity.RESULT_OK;
			}
		}
		shadowOf(activity).callOnActivityResult(requestCode, resultCode, result);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
