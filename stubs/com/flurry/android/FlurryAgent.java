// Stand-in for the Flurry Analytics SDK, which no registry here serves: it logs the session's
// start and end under the tag "Flurry" instead of reporting them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("Flurry", "session started for " + context);
	}

	public static void onEndSession(Context context) {
		Log.i("Flurry", "session ended for " + context);
	}
}
