// Stand-in for the T store library's activity: unpaid unless a test sets paid.
package com.feelingk.iap;

import android.app.Activity;

public class IAPActivity extends Activity {
	public boolean paid;
	private IAPLib.OnClientListener listener;

	public void IAPLibInit(IAPLibSetting setting) {
		listener = setting.ClientListener;
		if (setting.AppID.isEmpty())
			listener.onError(1999, 0);
	}

	public void popPurchaseDlg(String pid, String tid, String bpInfo, String userInfo) {
		if (listener == null)
			return;
		if (paid)
			listener.onItemPurchaseComplete();
		else
			listener.onError(2003, 0);
	}
}
