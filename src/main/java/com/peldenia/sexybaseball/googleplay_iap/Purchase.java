/*
 * Keeps only the purchaseToken read from purchase JSON; a missing token throws JSONException.
 */
package com.peldenia.sexybaseball.googleplay_iap;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String mToken;

	Purchase(String json) throws JSONException {
		mToken = new JSONObject(json).getString("purchaseToken");
	}
}
