// Example, not a test: under Robolectric, which stands in for Android, it plays Unity's part for a
// few of the plug-in's methods and prints what came back. Runs only with `mvn -Pexample test`.
package com.alvoro.bookand;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
	@Test
	public void run() throws Exception {
		// Unity's activity exists before its scripts create the bridge.
		Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = unityActivity;
		AndroidBridge bridge = new AndroidBridge();

		File cache = Files.createTempDirectory("bookand").toFile();
		bridge.SetCachePath(cache.getPath());
		File image = new File(cache, "title.png");
		bridge.createImageFromText("The Book of Examples", 320, 120, image.getPath());
		System.out.println("createImageFromText wrote " + image + " (" + image.length() + " bytes)");
		System.out.println("isOnline: " + bridge.isOnline());
		System.out.println("IsNookDevice: " + bridge.IsNookDevice());
		System.out.println("GetSystemScreenTimeout: " + bridge.GetSystemScreenTimeout());
		bridge.launchCoverApp();
		bridge.OnApplicationClose();

		System.out.println("What reached Unity and Flurry:");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("Unity") || item.tag.equals("Flurry")) System.out.println("  " + item.tag + ": " + item.msg);
		}
	}
}
