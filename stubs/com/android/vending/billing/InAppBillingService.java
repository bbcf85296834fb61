// Stand-in for the Play Store's billing service: unpaid unless a test sets paid; it keeps purchases until
// consumed and signs them with its own key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;
import android.util.Base64;

import java.security.*;
import java.util.*;

public class InAppBillingService extends IInAppBillingService.Stub {
	public boolean paid;
	public final Map<String, String> owned = new HashMap<>();
	private final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	public final String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), 0);
	private final Signature signer = Signature.getInstance("SHA1withRSA");
	private final Context context;

	public InAppBillingService(Context context) throws GeneralSecurityException {
		this.context = context;
		signer.initSign(keys.getPrivate());
	}

	private String sign(String data) {
		try {
			signer.update(data.getBytes());
			return Base64.encodeToString(signer.sign(), 0);
		} catch (SignatureException e) {
			throw new IllegalStateException(e);
		}
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", paid ? 0 : 1);
		if (paid) {
			// Records the purchase as owned as soon as the buy intent is made, before any purchase
			// flow runs, unlike the real store.
			String token = sku + System.nanoTime();
			String data = "{\"purchaseToken\":\"" + token + "\"}";
			owned.put(token, data);
			Intent answer = new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return bundle;
	}

	/**
	 * Ignores the continuation token and omits the item list that the real store also returns.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>(owned.values());
		ArrayList<String> signatures = new ArrayList<>();
		for (String purchase : data)
			signatures.add(sign(purchase));
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
