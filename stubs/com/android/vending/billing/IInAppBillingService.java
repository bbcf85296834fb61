// Stand-in for the Play Store's billing AIDL interface, version 3, served in-process.
package com.android.vending.billing;

import android.os.*;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	abstract class Stub extends Binder implements IInAppBillingService {
		/**
		 * Only casts, whereas generated AIDL code wraps a remote binder in a proxy.
		 */
		public static IInAppBillingService asInterface(IBinder binder) { return (IInAppBillingService) binder; }
	}
}
