/*
 * Shared launcher and manual driver. Before every test, a fresh billing service is made the answer
 * to service binds, and the activity is built and run through setup. engine() flushes the main
 * looper and returns the player's log, which every assertion and printout reads.
 */
package com.peldenia.sexybaseball;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.List;

// The start: launches the activity with the Play Store stand-in, makes the scripts' calls -Dcalls="Method text;..."
// and prints what each did.
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	InAppBillingService store;
	ActivityController<CustomUnityPlayerActivity> controller;
	CustomUnityPlayerActivity activity;

	@Before
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		store = new InAppBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"), store);
		controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
		activity = controller.get();
	}

	static List<String> engine() {
		// Idling runs every task posted to the main looper; the result is the whole log since
		// launch, with the "AndroidNativeManager " prefix removed.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg.replace("AndroidNativeManager ", ""))
				.toList();
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// With the property unset, the split gives one empty call, which is skipped.
		for (String call : System.getProperty("calls", "").split(";")) {
			// Splits at the first space only: "ShowToast Hello there" calls ShowToast with "Hello
			// there".
			String[] words = call.split(" ", 2);
			if (words[0].isEmpty())
				continue;
			try {
				// A String-taking method is tried first, then a no-argument one; a name matching
				// neither throws and ends the run.
				activity.getClass().getMethod(words[0], String.class).invoke(activity, words.length > 1 ? words[1] : "");
			} catch (NoSuchMethodException e) {
				activity.getClass().getMethod(words[0]).invoke(activity);
			}
			engine();
			Dialog dialog = ShadowDialog.getLatestDialog();
			System.out.println(call + " -> toast: " + ShadowToast.getTextOfLatestToast() + ", dialog: "
					+ (dialog != null && dialog.isShowing() ? shadowOf((ProgressDialog) dialog).getMessage() : null)
					+ ", finishing: " + activity.isFinishing());
		}
	}
}
