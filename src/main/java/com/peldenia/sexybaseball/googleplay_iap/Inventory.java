/*
 * Keeps queried purchases in one list; getAllPurchases returns that list itself, not a copy.
 */
package com.peldenia.sexybaseball.googleplay_iap;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<>();

	public List<Purchase> getAllPurchases() { return mPurchases; }
}
