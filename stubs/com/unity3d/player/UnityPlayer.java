// Stand-in for the Unity engine's player: a View that logs the calls reaching it.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.*;

public class UnityPlayer extends View {
	public static final String TAG = "UnityPlayer";

	public UnityPlayer(Activity activity) {
		super(activity);
		setFocusable(true);
	}

	/**
	 * Only logs the message, whereas Unity delivers it to the named game object's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + " " + method + " " + message);
	}

	public Bundle getSettings() { return new Bundle(); }
	public void init(int glesMode, boolean trueColor8888) { Log.i(TAG, "init " + glesMode + " " + trueColor8888); }
	public View getView() { return this; }
	public void pause() { Log.i(TAG, "pause"); }
	public void resume() { Log.i(TAG, "resume"); }
	public void quit() { Log.i(TAG, "quit"); }
	public void configurationChanged(Configuration config) { Log.i(TAG, "configurationChanged"); }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyUp " + keyCode);
		return true;
	}
}
