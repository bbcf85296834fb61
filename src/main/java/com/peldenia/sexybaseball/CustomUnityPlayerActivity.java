/*
 * Hosts the Unity player full screen and forwards lifecycle, configuration and key events to it,
 * after first copying the bundled "exdata" zip asset into the app's external data folder. It also
 * exposes methods that the game calls to run purchases through two billing paths: a GoldPurchase
 * wrapping IabHelper, and the IAPLib client inherited from IAPActivity. Results go back to the
 * game as UnitySendMessage calls to the "AndroidNativeManager" object. googleplayInitIAB must run
 * before googleplayPurchase, which uses the GoldPurchase it creates. Dialog and toast work is
 * posted with runOnUiThread, so it runs on the main thread whatever thread the caller is on.
 */
package com.peldenia.sexybaseball;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CustomUnityPlayerActivity extends IAPActivity {
	/**
	 * Null until googleplayInitIAB runs; onDestroy and onActivityResult check for that.
	 */
	private GoldPurchase mPurchase;
	/**
	 * Created in onCreate; every lifecycle and input override below forwards to this instance.
	 */
	public static UnityPlayer mUnityPlayer;
    private ProgressDialog dialog;
    /**
     * Product id from the last tstorePopPurchaseDlg call, reported back in onItemPurchaseComplete
     * because that callback receives no id.
     */
    private String mTStorePID = "";
    public static CustomUnityPlayerActivity m_instance;
	public static final String TAG = "MainActivity";
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// exdata 파일처리.
		SmartExternalDataRestoreForYou();
		
		// The extraction above runs synchronously on the main thread before the base activity is
		// set up, so a large archive delays startup.
		super.onCreate(savedInstanceState);
		
		String pkgName = getApplicationContext().getPackageName();
		// Finishes the activity when the running package name differs from the expected one.
		if( !"com.peldenia.sexybaseball".equals(pkgName) )
		{
			finish();
		}
		
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mUnityPlayer = new UnityPlayer(this);
		// Falls back to mode 1 when the player settings hold no "gles_mode" value.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		
		final boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);

		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
		
		Log.d("Unity", "*****onCreate");
	}
	
	// Unpacks the bundled "exdata" zip asset to external storage, skipping files that already exist.
	private void SmartExternalDataRestoreForYou()
	{
		int BUFFER = 2048;
		String separator = "/";
		String data = "data";
		String sdcard = "sdcard";
		String Android = "Android";
		String exdata = "exdata";		
		
		final String pkgName = this.getPackageName();

		final AssetManager assetManager = getAssets();
		// For this package the result is "/sdcard/Android/data/com.peldenia.sexybaseball/", so an
		// entry "a/b.dat" lands at ".../com.peldenia.sexybaseball/a/b.dat".
		final String targetPath = separator + sdcard + separator + Android + separator + data + separator + pkgName + separator;

		// Both streams close automatically; any failure, including a missing asset, reaches the
		// outer catch and is only logged.
		try (InputStream inputStream = assetManager.open(exdata);
			ZipInputStream zipin = new ZipInputStream(inputStream)) {

			ZipEntry entry = null;

			while ((entry = zipin.getNextEntry()) != null) {
				File fTarget = new File(targetPath + entry.getName());
				// Skipping anything that already exists makes repeated starts write only missing
				// entries; an existing file is never overwritten, even if the archive copy
				// differs.
				if (fTarget.exists())
					continue;
				
				// Only directory entries create folders; file entries are written into whatever
				// folders already exist.
				if (entry.isDirectory()) {
					if (!fTarget.exists())
						fTarget.mkdirs();

					continue;
				}

				byte buffer[] = new byte[BUFFER];
				FileOutputStream fos = new FileOutputStream(fTarget);
				BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

				int count;
				try {
					// read returns -1 at the end of the current entry, not the archive, so this
					// copies one entry in 2048-byte chunks.
					while ((count = zipin.read(buffer, 0, BUFFER)) != -1) {
						dest.write(buffer, 0, count);
					}
					dest.flush();
				} catch (Exception e) {
					// Removing the partial file keeps the exists() check from skipping it next
					// start; rethrowing stops the remaining entries.
					fTarget.delete();
					throw e;
				} finally {
					dest.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// Quit Unity
	@Override
	protected void onDestroy ()
	{
		//Destroy
		if(mPurchase != null)
			mPurchase.Destroy();
		
		super.onDestroy();
		mUnityPlayer.quit();
	}

	// Pause Unity
	@Override
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	// This ensures the layout will be correct.
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	// Pass key events to Unity for handling.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The player's return value decides whether the key is consumed; the base activity's own
		// key handling is never called.
		return mUnityPlayer.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyUp(keyCode, event);
	}
	
	public void googleplayInitIAB(String base64EncodedPublicKey)
	{
		Log.d("Unity", "googleplayInitIab");
		// Building GoldPurchase immediately starts billing setup and, on success, an inventory
		// query.
		mPurchase = new GoldPurchase(this, base64EncodedPublicKey);
	}
	
	public void googleplayPurchase(String p_id)
	{
		Log.d("Unity", "googleplayPurchase");
		mPurchase.OnPurchase(p_id);
	}

	public void tstoreInitIAP(String appID)
	{
		IAPLibSetting mSetting = new IAPLibSetting();
		mSetting.AppID = appID;
		mSetting.BP_IP = null;
		mSetting.BP_Port = 0;
		// Library callbacks are delivered to mClientListener below; an exception from IAPLibInit
		// is only printed.
		mSetting.ClientListener = mClientListener;

		try {
			IAPLibInit(mSetting);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void tstorePopPurchaseDlg(final String _pID)
	{
		// Stored before the dialog opens so the purchase-complete callback can report it.
		mTStorePID = _pID;
		runOnUiThread(new Runnable (){
		    public void run() {
		    	popPurchaseDlg(_pID, null, null, null);
		    }});
	}

	public void ShowProgressDialog(final String message)
	{
		runOnUiThread(new Runnable (){
			public void run() {
				// Updates the message of a dialog already on screen rather than opening a second
				// one.
				if(dialog != null)
				{
					dialog.setMessage(message);
				}
				else
				{
					dialog = ProgressDialog.show(CustomUnityPlayerActivity.this, "", message, true);
				}
			}});
	}

	public void HideProgressDialg()
	{
		runOnUiThread(new Runnable (){
			public void run() {
				if(dialog != null)
				{
					dialog.dismiss();
					// Clearing the field makes the next ShowProgressDialog create a fresh dialog.
					dialog = null;
				}
			}});
	}

	public void ShowToast(final String s)
	{
		runOnUiThread(new Runnable(){
		    public void run() {
		   	    Toast.makeText(getApplicationContext(), s, 
		   	    Toast.LENGTH_LONG).show();
		    }
		});
			
	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// When the helper's handleActivityResult returns true, the result belonged to its purchase
		// flow and nothing more is done.
		if(mPurchase != null && mPurchase.mHelper != null) {
			
			if (mPurchase.mHelper.handleActivityResult(requestCode, resultCode, data)) 
			{
				return;
			}
			else 
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		else
		{
			Log.d("Unity", "onActivityResult handled by IABUtil.");
		}

	}
	
	// tStore Interface
	IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener()
	{
		@Override
		public void onError(int msgNum, int msg2)
		{
			// Each numeric error code is sent to the game as its HND_ERR_* label; any other code
			// sends nothing.
			switch(msgNum) 
			{
			case 2005:
				UnityPlayer.UnitySendMessage("AndroidNativeManager", "tstoreErrorMessage", "IAPLib.HND_ERR_DATA");
				break;							
			case 2001:
				UnityPlayer.UnitySendMessage("AndroidNativeManager", "tstoreErrorMessage", "IAPLib.HND_ERR_ITEMINFO");
				break;							
			case 2003:
				UnityPlayer.UnitySendMessage("AndroidNativeManager", "tstoreErrorMessage", "IAPLib.HND_ERR_ITEMPURCHASE");
				break;							
			case 2002:
				UnityPlayer.UnitySendMessage("AndroidNativeManager", "tstoreErrorMessage", "IAPLib.HND_ERR_ITEMQUERY");
				break;			
			case 1999:
				UnityPlayer.UnitySendMessage("AndroidNativeManager", "tstoreErrorMessage", "IAPLib.HND_ERR_INIT");
				break;			
			case 2000:
				UnityPlayer.UnitySendMessage("AndroidNativeManager", "tstoreErrorMessage", "IAPLib.HND_ERR_AUTH");
				break;	
			}
		}
		@Override
		public void onDlgError() {}
		@Override
		public void onDlgPurchaseCancel() {}
		@Override
		public Boolean onItemQueryComplete()
		{
			return true;
		}
		@Override
		public void onItemPurchaseComplete() {
            // Reports the id saved by tstorePopPurchaseDlg, not an id from the library.
            UnityPlayer.UnitySendMessage("AndroidNativeManager", "tstorePurchaseComplete", mTStorePID);
		}
		@Override
		public void onWholeQuery(ItemAuth[] items) {}
		@Override
		public void onItemUseQuery(ItemUse item) {}
		@Override
		public void onItemAuthInfo(ItemAuthInfo itemAuth) {}
		@Override
		public void onDlgAutoPurchaseInfoCancel() {}
		@Override
		public void onJoinDialogCancel() {}
		@Override
		public void onPurchaseDismiss() {}
	};
	
	public void Quit()
	{
		// After finish the system calls onDestroy, which disposes billing and quits the player.
		finish();
	}
}
