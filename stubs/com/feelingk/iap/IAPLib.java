// Stand-in for the T store billing library's listener.
package com.feelingk.iap;

import com.feelingk.iap.net.*;

public class IAPLib {
	public interface OnClientListener {
		void onError(int msgNum, int msg2);
		void onDlgError();
		void onDlgPurchaseCancel();
		Boolean onItemQueryComplete();
		void onItemPurchaseComplete();
		void onWholeQuery(ItemAuth[] items);
		void onItemUseQuery(ItemUse item);
		void onItemAuthInfo(ItemAuthInfo itemAuth);
		void onDlgAutoPurchaseInfoCancel();
		void onJoinDialogCancel();
		void onPurchaseDismiss();
	}
}
