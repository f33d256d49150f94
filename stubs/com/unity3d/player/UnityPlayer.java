// Stand-in for the Unity engine, which loads this plug-in: only the members the plug-in uses.
// Unity's activity is handed in through currentActivity, and each message that would reach a
// game object is logged on one line under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
