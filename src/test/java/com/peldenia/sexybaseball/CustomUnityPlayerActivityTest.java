/*
 * Robolectric tests of CustomUnityPlayerActivity, built on UnityHost, which launches the activity
 * before each test with an in-process billing service answering binds. Effects are read from the
 * UnityPlayer log that engine() returns after idling the main looper. The expected lists therefore
 * skip its first two entries, the init and resume logged at launch.
 */
package com.peldenia.sexybaseball;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.*;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.nio.file.*;
import java.util.List;

public class CustomUnityPlayerActivityTest extends UnityHost {
	@Test
	public void launchShowsUnityFullscreen() {
		assertFalse(activity.isFinishing());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(CustomUnityPlayerActivity.mUnityPlayer.isFocused());
	}

	@Test
	public void launchRestoresExternalDataAndKeepsFilesThere() throws Exception {
		Path file = Path.of("/sdcard/Android/data/com.peldenia.sexybaseball/saves/readme.txt");
		// Deleting first makes the first launch write the placeholder; the second launch then has
		// to leave the changed file alone.
		Files.deleteIfExists(file);
		launch();
		assertEquals("placeholder\n", Files.readString(file));
		Files.writeString(file, "saved");
		launch();
		assertEquals("saved", Files.readString(file));
	}

	@Test
	public void unityFollowsTheActivity() {
		controller.pause().resume().configurationChange();
		// Key code 4 is KEYCODE_BACK; the expected log shows the activity passes it on to the
		// player.
		assertTrue(activity.onKeyDown(4, new KeyEvent(KeyEvent.ACTION_DOWN, 4)));
		controller.destroy();
		assertEquals(List.of("init 1 false", "resume", "pause", "resume", "configurationChanged", "onKeyDown 4", "quit"), engine());
	}

	@Test
	public void googlePlayBillingReportsToUnity() throws Exception {
		store.owned.put("t", "{\"purchaseToken\":\"t\"}");
		// This key comes from a separate service instance, which generates its own key pair, so
		// this store's signatures do not verify against it.
		activity.googleplayInitIAB(new InAppBillingService(activity).publicKey);
		activity.googleplayPurchase("gold100");
		assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
		// This init uses the store's own key. The idle in engine() lets setup and the inventory
		// work finish, and the empty map shows the pre-owned purchase t was consumed.
		activity.googleplayInitIAB(store.publicKey);
		engine();
		assertTrue(store.owned.isEmpty());
		// Unpaid, the store answers RESPONSE_CODE 1, which becomes the "Unable to buy item
		// (response: 1)" entry.
		activity.googleplayPurchase("gold100");
		store.paid = true;
		activity.googleplayPurchase("gold100");
		// Sending the buy intent starts an activity carrying the signed purchase data; that intent
		// is fed back below as an OK result (-1).
		shadowOf(activity).getLastIntentSenderRequest().send();
		activity.onActivityResult(GoldPurchase.RC_REQUEST, -1, shadowOf(activity).getNextStartedActivity());
		assertEquals(List.of("googleplayErrorMessage FAIL", "googleplayErrorMessage Unable to buy item (response: 1)",
				"googleplayErrorMessage SUCCESS", "googleplayPurchaseComplete gold100"), engine().subList(2, 6));
		// getBuyIntent recorded the bought token as owned, so an empty map means it was consumed
		// after the purchase.
		assertTrue(store.owned.isEmpty());
	}

	@Test
	public void tstoreReportsToUnity() {
		// An empty app ID makes the library report error 1999, and an unpaid purchase reports
		// error 2003; the expected log names these HND_ERR_INIT and HND_ERR_ITEMPURCHASE.
		activity.tstoreInitIAP("");
		activity.tstorePopPurchaseDlg("P000");
		activity.paid = true;
		activity.tstorePopPurchaseDlg("P001");
		assertEquals(List.of("tstoreErrorMessage IAPLib.HND_ERR_INIT", "tstoreErrorMessage IAPLib.HND_ERR_ITEMPURCHASE",
				"tstorePurchaseComplete P001"), engine().subList(2, 5));
	}

	@Test
	public void progressDialogShowsChangesAndHides() throws Exception {
		// The calls come from another thread; after the join, engine() idles the main looper so
		// the dialog work posted there runs.
		Thread game = new Thread(() -> {
			activity.ShowProgressDialog("Loading");
			activity.ShowProgressDialog("Saving");
			activity.HideProgressDialg();
		});
		game.start();
		game.join();
		engine();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A single shown dialog means the second call changed the message instead of opening
		// another dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Saving", shadowOf(dialog).getMessage());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void toastShowsItsTextAndQuitFinishes() {
		activity.ShowToast("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		activity.Quit();
		assertTrue(activity.isFinishing());
	}
}
