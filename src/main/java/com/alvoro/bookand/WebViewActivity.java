/*
 * Shows a web page full screen under a black bar with Close and Home buttons. The static URL and
 * HomeURL are read when the activity is created, so they must be set before it starts. URL is
 * loaded at once, and HomeURL is loaded again on each Home click. Links open inside the same
 * WebView, and Close ends the activity.
 */
package com.alvoro.bookand;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Full-screen page started by AndroidBridge.launchWebViewActivity, which sets URL and HomeURL
 * before the start. The Home button shows only when HomeURL is not empty.
 */
public class WebViewActivity extends Activity {
    /**
     * Never changed, so the 14 used for button text ends up as 14 pixels.
     */
    private float _screenDensity = 1;
    public static String URL = "";
    public static String HomeURL = "";
    
    WebView webview;
    
    protected void onCreate(Bundle savedInstanceState) {	// Overriding onCreate
    	// Comes before super.onCreate and setContentView because window features can't be
    	// requested once content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        
        // Close button
        Button btnClose = new Button(this);
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        
        // Home button
        Button btnHome = new Button(this);
        btnHome.setText("Home");
        btnHome.setTextColor(Color.WHITE);
        btnHome.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        // A null or empty home address hides the button and removes its space from the bar.
        if(HomeURL == null || HomeURL.isEmpty()) {
        	btnHome.setVisibility(View.GONE);
        }
        
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setBackgroundColor(Color.BLACK);
        // Sizes here are in pixels: each button is 100 by 50, which matches the bar's height of
        // 50.
        buttonLayout.addView(btnClose, 100, 50);
        buttonLayout.addView(btnHome, 100, 50);
        
        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
        	// Links keep loading inside this page instead of going to another app.
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		view.loadUrl(url);
        		// Returning true tells the WebView that the load was handled here, so the link is
        		// not passed to another app.
        		return true;
        	}
        });
        webview.loadUrl(URL);
        
        LinearLayout screenLayout = new LinearLayout(this);
        screenLayout.setOrientation(LinearLayout.VERTICAL);
        screenLayout.addView(buttonLayout, LayoutParams.FILL_PARENT, 50);
        screenLayout.addView(webview, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        this.setContentView(screenLayout);
        
        btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        btnHome.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Reads HomeURL at click time, so a value set after the activity started is the
                // one that gets loaded.
                webview.loadUrl(HomeURL);
            }
        });
    }
}
