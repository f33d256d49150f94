/*
 * Takes text passed from a WebView's JavaScript and forwards it to callbackObject, logging it in
 * debug builds.
 */
package com.alvoro.bookand;

import android.util.Log;
import android.webkit.JavascriptInterface;

class BrowserSelectionInterface {
	public ComposeReview callbackObject;
	
	@JavascriptInterface
	public void onGetAndroidBrowserSelection(String value) { 
		if( AndroidBridge.isDebugBuild ) Log.d("Unity", value);
		callbackObject.OnGetBrowserSelection( value );
	}
}
