/*
 * Binds to the Play Store billing service and keeps it only when in-app billing version 3 is
 * supported. Its bundles are turned into IabResult and Purchase callbacks. startSetup has to
 * succeed before launchPurchaseFlow, queryInventoryAsync or consumeAsync, because flagStartAsync
 * throws while mService is null. Only one operation may run at a time: mAsyncInProgress is set on
 * start and cleared once the outcome is known. A launched purchase stays flagged until
 * handleActivityResult matches its request code or flagEndAsync is called. Purchase data is
 * accepted only when its signature verifies against the Base64 RSA key passed to the constructor.
 */
package com.peldenia.sexybaseball.googleplay_iap;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

// Play Store billing, version 3; own result codes: -1003 bad signature, -1005 cancelled.
public class IabHelper implements ServiceConnection {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener {}

	private final Context mContext;
	private final String mKey;
	/**
	 * Main-thread handler: queryInventoryAsync and consumeAsync post their billing calls here, so
	 * those calls and their listener run on the main looper after the caller returns.
	 */
	private final Handler mHandler;
	private IInAppBillingService mService;
	private OnIabSetupFinishedListener mSetupListener;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private boolean mAsyncInProgress, mDebugLog;
	/**
	 * Request code of the launched purchase; handleActivityResult ignores results that carry any
	 * other code.
	 */
	private int mRequestCode;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mHandler = new Handler(ctx.getMainLooper());
		mKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

	/**
	 * Every outcome passes through here; with debug logging on, it is also logged as message and
	 * code.
	 */
	private IabResult result(int response, String message) {
		if (mDebugLog)
			Log.d("IabHelper", message + ": " + response);
		return new IabResult(response, message);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupListener = listener;
		// The explicit package matters: since Android 5.0, bindService rejects implicit service
		// intents.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// If binding is refused, onServiceConnected runs with a null binder. The billing call then
		// throws and is swallowed, and the listener gets response 6 with mService left null.
		if (!mContext.bindService(bind, this, Context.BIND_AUTO_CREATE))
			onServiceConnected(null, null); // not bound: setup fails
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
		int response = 6;
		try {
			response = billing.isBillingSupported(3, mContext.getPackageName(), "inapp");
		} catch (Exception e) {
		}
		// Only response 0 keeps the service; any other code leaves mService null, so later
		// operations throw in flagStartAsync.
		mService = response == 0 ? billing : null;
		mSetupListener.onIabSetupFinished(result(response, "Setup"));
	}

	/**
	 * After a disconnect, every operation throws in flagStartAsync until onServiceConnected sets
	 * the service again.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) { mService = null; }

	public void dispose() {
		mContext.unbindService(this);
	}

	private void flagStartAsync() {
		// Throws IllegalStateException when setup did not succeed or another operation is still
		// flagged; the flag is set only when both checks pass.
		if (mService == null || mAsyncInProgress)
			throw new IllegalStateException();
		mAsyncInProgress = true;
	}

	/**
	 * Apart from handleActivityResult, this is the only way to clear a launched purchase that
	 * never reports back; until then every operation throws.
	 */
	public void flagEndAsync() { mAsyncInProgress = false; }

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		flagStartAsync();
		int response;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
			response = buy.getInt("RESPONSE_CODE");
			if (response == 0) {
				// Stored only on a 0 response and before the launch, so the later activity result
				// can be matched; the flag stays set until then.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			response = 6;
		}
		// Failure path: the flag is cleared and the listener is called at once with no purchase.
		// For example, a RESPONSE_CODE of 1 gives "Unable to buy item (response: 1)".
		flagEndAsync();
		listener.onIabPurchaseFinished(result(response, "Unable to buy item"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes without touching any state.
		if (requestCode != mRequestCode)
			return false;
		flagEndAsync();
		Purchase purchase = null;
		// A result other than RESULT_OK gives -1005; on RESULT_OK the extra's code is used, or 0
		// when the extra is absent.
		int response = resultCode != Activity.RESULT_OK ? -1005 : data.getIntExtra("RESPONSE_CODE", 0);
		// The signature is checked only for response 0; if verification or parsing fails, the
		// purchase stays null and the code becomes -1003.
		if (response == 0 && (purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) == null)
			response = -1003;
		mPurchaseListener.onIabPurchaseFinished(result(response, "Purchase"), purchase);
		return true;
	}

	/**
	 * Decodes the key as an X.509 public key, verifies the SHA1withRSA signature over the data's
	 * bytes in the default charset, then parses the token. Any exception yields null, whether from
	 * a bad key, a null data or signature string, or JSON without purchaseToken.
	 */
	private Purchase verified(String data, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mKey, 0))));
			verifier.update(data.getBytes());
			return verifier.verify(Base64.decode(signature, 0)) ? new Purchase(data) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		flagStartAsync();
		// Even when called on the main thread, the query runs later, once the looper reaches this
		// task.
		mHandler.post(() -> {
			Inventory inventory = new Inventory();
			int response = 6;
			try {
				// A null continuation token asks for the first batch, and only that batch is read.
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
				List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				response = owned.getInt("RESPONSE_CODE");
				// The loop stops at the first bad signature, after adding its null. With three
				// purchases and a bad second one, the inventory holds the first purchase and null,
				// and the code is -1003.
				for (int i = 0; response == 0 && i < data.size(); i++) {
					Purchase purchase = verified(data.get(i), signatures.get(i));
					if (purchase == null)
						response = -1003;
					inventory.getAllPurchases().add(purchase);
				}
			} catch (Exception e) {
			}
			// Cleared before the listener runs, so the listener can start another operation.
			flagEndAsync();
			listener.onQueryInventoryFinished(result(response, "Inventory"), inventory);
		});
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		consumeAsync(Collections.singletonList(purchase), listener);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeFinishedListener listener) {
		flagStartAsync();
		mHandler.post(() -> {
			// Purchases are consumed in list order; each outcome only goes to result(), so it
			// appears only in the debug log.
			for (Purchase purchase : purchases) {
				int response = 6;
				try {
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
				} catch (Exception e) {
				}
				result(response, "Consume");
			}
			flagEndAsync();
		});
	}
}
