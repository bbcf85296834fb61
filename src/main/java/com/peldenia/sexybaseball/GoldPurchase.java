/*
 * Wraps an IabHelper for one activity: the constructor starts setup and, when it succeeds, queries
 * the inventory and consumes every owned purchase found. OnPurchase launches a purchase flow whose
 * result arrives in onIabPurchaseFinished, which reports to the game through UnitySendMessage and
 * then consumes the item. The activity forwards onActivityResult to mHelper so the flow can
 * complete, and Destroy disposes the helper.
 */
package com.peldenia.sexybaseball;

import android.app.Activity;
import android.util.Log;

import com.peldenia.sexybaseball.googleplay_iap.IabHelper;
import com.peldenia.sexybaseball.googleplay_iap.IabResult;
import com.peldenia.sexybaseball.googleplay_iap.Inventory;
import com.peldenia.sexybaseball.googleplay_iap.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GoldPurchase implements IabHelper.OnIabPurchaseFinishedListener
{
	private Activity mActivity;
	/**
	 * Last requested product id, reported by onItemPurchaseComplete.
	 */
	private String mPID = "";

	public GoldPurchase(Activity activity, String base64EncodedPublicKey)
	{
		mActivity = activity;
		
		mHelper = new IabHelper(activity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		Log.d("Unity", "Starting setup.>>" + base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d("Unity", "Setup Finished");
				
				if (result.isSuccess()) {
					Log.d("Unity", "Setup successful. Querying inventory.");
					// The inventory is queried only after successful setup; a failed setup reports
					// nothing to the game.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	public void OnPurchase(String p_id)
	{
		mPID = p_id;
		Log.d("Unity", "OnPurchase:" + p_id);
		if(mHelper != null) 
		{
			try {
				// flagEndAsync is called before launching; if launchPurchaseFlow still throws
				// IllegalStateException the user gets a retry toast, which requires the activity
				// to be a CustomUnityPlayerActivity.
				mHelper.flagEndAsync();
				mHelper.launchPurchaseFlow(mActivity, p_id, RC_REQUEST, this);
			} catch (IllegalStateException e) {
				((CustomUnityPlayerActivity)mActivity).ShowToast("Please retry in a few seconds.");
			}
		}
	}
	
	public void onItemPurchaseComplete() {
		UnityPlayer.UnitySendMessage("AndroidNativeManager", "googleplayPurchaseComplete", mPID);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		Log.d("Unity", "Purchase finished: " + result + ", purchase: " + info);
		if (result.isFailure()) {
			System.out.println("Error purchasing: " + result);
			UnityPlayer.UnitySendMessage("AndroidNativeManager", "googleplayErrorMessage", result.getMessage());
			return;
		}
		
		Log.d("Unity", "Purchase successful.");
		// Success sends "SUCCESS" on the error-message channel, then the completion message; the
		// consume that follows has no listener, so its outcome is not reported.
		UnityPlayer.UnitySendMessage("AndroidNativeManager", "googleplayErrorMessage", "SUCCESS");
		onItemPurchaseComplete();
		mHelper.consumeAsync(info, null);
	}

	public void Destroy() {
        if (mHelper != null) {
        	mHelper.dispose();
        	mHelper = null;
        }

	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener =  new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("Unity", "Query inventory finished.");
			if (result.isFailure())
			{
				// A failed query reports "FAIL"; a successful one consumes all owned purchases.
				UnityPlayer.UnitySendMessage("AndroidNativeManager", "googleplayErrorMessage", "FAIL");
				return;
			}
			else
			{
				List<Purchase> plist = inventory.getAllPurchases();
				if(plist != null && plist.size() > 0)
				{
					mHelper.consumeAsync(plist, null);
				}
			}
			Log.d("Unity", "Initial inventory query finished; enabling main UI.");
		}
	};
	
	/**
	 * Public so the activity can forward activity results; null after Destroy.
	 */
	public IabHelper mHelper;
	/**
	 * Passed to launchPurchaseFlow; the purchase result comes back through the activity's
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 10001; // request code for the purchase flow
}
