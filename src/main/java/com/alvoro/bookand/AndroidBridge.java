/*
 * Connects a Unity game to Android. Unity calls these public methods on one instance, and the
 * class answers by sending UnityPlayer.UnitySendMessage to named game objects. The openers build a
 * popup on the UI thread: a web page, a login page with PIN entry, an import list or a post form
 * with a screenshot. Each popup goes into one shared popup field, which closePopupWindow dismisses
 * together with the WebView, the preview and the message box. Posting is a handshake:
 * openPostToWindow asks Unity for pixels, createScreenshotFromPixels writes and previews them, and
 * two shared flags decide whether the post is sent on the Post tap or once the image exists. The
 * other methods render text into PNG files, build cover cache images on worker threads and report
 * back when done, and start other activities or apps.
 */
package com.alvoro.bookand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;

/**
 * Keeps the Unity activity and the state that popup builders, their click handlers and later Unity
 * callbacks share, so every method works on the same popup and views.
 */
public class AndroidBridge {

	/**
	 * WebView of the web or login popup. Every close path destroys it and clears it, so the next
	 * popup starts without it.
	 */
	private WebView webview;
	/**
	 * The popup currently tracked. Openers assign it on the UI thread and close handlers dismiss
	 * it and null it. Most openers close it first when it is not null.
	 */
	private PopupWindow pw;
	private ComposeReview review;
	/**
	 * Set when Post is tapped before the screenshot exists. createScreenshotFromPixels then sends
	 * the post itself once the image is written.
	 */
	private boolean isPostScreenshot = false;
	/**
	 * Set when createScreenshotFromPixels ends, whether it succeeded or not. While it is true, a
	 * Post tap sends at once.
	 */
	private boolean isScreenshotLoaded = false;
	/**
	 * Message box of the post popup. It is read when the post is sent and cleared by
	 * closePopupWindow.
	 */
	private EditText editMessage;
	/**
	 * Preview of the post popup. A screenshot that arrives after it is cleared is not shown.
	 */
	private ImageView screenshot;
	/**
	 * Holds the import view only while the import popup is open, so the OnImportBook callbacks
	 * from Unity reach it. At any other time they are dropped.
	 */
	private ImportBookView importView;
	/**
	 * Root of the cover cache. The cover methods append "/covers/" plus the book ID and a file
	 * name, so SetCachePath has to run before them.
	 */
	private String _cachePath = "";
	private int photoPickerIntentId = 0;

	/**
	 * Multiplier for the pixel text sizes of popup buttons and labels. For example, 14 times 1.0
	 * gives 14 px.
	 */
	private float _screenDensity = 1.0f;
	
	/**
	 * Static, so the switch set by OnDebugBuild holds for every instance. It gates the extra Log
	 * output in the catch blocks.
	 */
	public static boolean isDebugBuild = false;
	
	//use Activity from Unity
	private	Activity mActivity;

	//starts Flurry Analytics
	public AndroidBridge()
	{
		// All views, intents and system services below hang off this activity, so Unity must
		// already have one when the bridge is built.
		mActivity = UnityPlayer.currentActivity;
		FlurryAgent.onStartSession(mActivity, "YOUR_FLURRY_API_KEY");
	}

	public void SetCachePath(String value)
	{
		_cachePath = value;
	}

	public boolean IsNookDevice()
	{		
		// Tests only the prefix of the build's product name. openWebView uses the result to skip
		// popups for pages outside its fixed prefix.
		return Build.PRODUCT.startsWith("NOOK");
	}
	
	/**
	*  Retrieves the system setting for screen timeout in seconds
	* @return the timeout in seconds, or 0 if the setting is not found
	 */
	public int GetSystemScreenTimeout()
	{
		int timeoutSeconds = 0;
		try {
			// The setting is stored in milliseconds, and integer division turns it into seconds.
			// For example, 30000 gives 30 and 1500 gives 1.
			int timeOut = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			timeoutSeconds = timeOut/1000;
		} 
		catch (Settings.SettingNotFoundException e) 
		{			
		}
		
		return timeoutSeconds;
		
	}
		
	//ends Flurry Analytics
	public void OnApplicationClose()
	{
		FlurryAgent.onEndSession(mActivity);
	}
	public Activity GetMainActivity() {
		return this.mActivity;
	}
	
	/**
	 * Installs the logging handler once. Later calls find the flag already set and do nothing.
	 */
	public void OnDebugBuild()
	{
		if (!isDebugBuild) {
			isDebugBuild = true;
		
		    // Replaces the process-wide handler for uncaught exceptions. The new one logs the
		    // exception and each stack frame under the Unity tag and passes the exception nowhere
		    // else.
		    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		      
		            public void uncaughtException(Thread thread, Throwable e) {
		                
		                Log.d("Unity", "EXCEPTION >> "+e.toString());
		                StackTraceElement[] stack = e.getStackTrace();
		                for(int i=0; i<stack.length; i++)
		                {
		                    Log.d("Unity", "> "+stack[i].getFileName() + " :: " + stack[i].getClassName()
		                                          +" :: "+stack[i].getMethodName() + " :: "+stack[i].getLineNumber());
		                }
		            }
		        });
		}
	}
	
	//Opens Amazon Reviews on Compose Review Page
	public void openAmazonReview(final int pop_x, final int pop_y, final int pop_w, final int pop_h, final String pop_url)
	{
		// Builds a page whose one iframe fills the whole body, so the target page shows inside the
		// popup's WebView under the Close bar.
		String html_start = "<html><body>";
		String html_end = "</body></html>";
		String iframe = html_start + "<iframe src=\"" + pop_url + "\" width=\"100%\" height=\"100%\" frameborder=\"0\"></iframe>" + html_end;

		// closePopupWindow and the builder both post to the UI thread in this order, so the old
		// popup is gone before the new one is built.
		if (pw != null) closePopupWindow();
		openPopupWindow(pop_x, pop_y, pop_w, pop_h, "", iframe);
	}
	public void openWebView(final int pop_x, final int pop_y, final int pop_w, final int pop_h, final String pop_url)
	{
		// On devices where IsNookDevice holds, pages outside the fixed site prefix are skipped,
		// and the call shows nothing and tells Unity nothing.
		if(!pop_url.startsWith("http://www.appsite.example") && IsNookDevice())
		{
			// on Nook - openPopupWindow will not work
		}
		else
		{
			if (pw != null) closePopupWindow();
			openPopupWindow(pop_x, pop_y, pop_w, pop_h, pop_url, "");
		}
	}
	/**
	 * Builds the web popup on the UI thread: a 40 px black bar with Close at its right, over a
	 * WebView of pop_h minus 40. For example, a height of 600 leaves a 560 px page. The try covers
	 * only the posting; exceptions thrown inside run are not caught here.
	 */
	private void openPopupWindow(final int pop_x, final int pop_y, final int pop_w, final int pop_h, final String pop_url, final String pop_html)
	{
		try
		{
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					webview = new WebView(mActivity);
					webview.getSettings().setJavaScriptEnabled(true);
					webview.setFocusable(true);
					// Loads every link inside this WebView instead of handing it to another app.
					webview.setWebViewClient(new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							view.loadUrl(url);
							return true;
						}
					});
					if(pop_html != "")
					{
						webview.loadData(pop_html, "text/html", null);
					}
					else
					{
						webview.loadUrl(pop_url);
					}
					webview.requestFocus();
					webview.getSettings().setSaveFormData(false);
					webview.getSettings().setPluginsEnabled(true);
					webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
					Button btn = new Button(mActivity);
					btn.setText("Close"); // should localize
					btn.setTextColor(Color.WHITE);
					btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f  * _screenDensity);
					TextView empty = new TextView(mActivity);
					empty.setBackgroundColor(Color.BLACK);
					TextView buttonbox = new TextView(mActivity);
					buttonbox.setBackgroundColor(Color.BLACK);
					LinearLayout buttonlayout = new LinearLayout(mActivity);
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					// The black box takes the width left of the 100 px button. For example, pop_w
					// of 500 gives 400 plus 100.
					buttonlayout.addView(buttonbox, pop_w-100, 40);
					buttonlayout.addView(btn, 100, 40);
					RelativeLayout blankLayout = new RelativeLayout(mActivity);
					// Both children sit at the top-left of the relative layout, so the black view
					// lies behind the button row as its background.
					blankLayout.addView(empty, pop_w, 40);
					blankLayout.addView(buttonlayout, pop_w, 40);
					LinearLayout ll = new LinearLayout(mActivity);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.addView(blankLayout, pop_w, 40);
					ll.addView(webview, pop_w, pop_h - 40);
					// A focusable popup takes key input for the WebView. With clipping off, the
					// popup may extend past the screen edges.
					pw = new PopupWindow(ll, pop_w, pop_h, true);
					pw.setClippingEnabled(false);
					// Does the same teardown as closePopupWindow, but directly, because a click
					// already runs on the UI thread.
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							pw.dismiss();
							pw = null;
							if (webview != null) webview.destroy();
							webview = null;
						}
					});
					// A background drawable lets the popup be dismissed by the back key or a touch
					// outside it.
					pw.setBackgroundDrawable(new BitmapDrawable());
					View v = mActivity.getWindow().getDecorView();
					pw.setTouchable(true);
					// NO_GRAVITY makes pop_x and pop_y offsets from the window's top-left corner.
					pw.showAtLocation(v, Gravity.NO_GRAVITY, pop_x, pop_y);
					// Slides the page in from the right over half a second, after the popup is
					// showing.
					Animation ani = AnimationUtils.makeInAnimation(mActivity, false);
					ani.setDuration(500);
					webview.startAnimation(ani);
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the addresses through static fields of WebViewActivity rather than intent extras, so
	 * they are set before the activity starts. If the class is not found, nothing starts and Unity
	 * is not told.
	 */
	public void launchWebViewActivity(String URL)
	{
		try {
			Class wv = Class.forName("com.alvoro.bookand.WebViewActivity");
			Intent intent = new Intent(mActivity, wv);
			WebViewActivity.URL = URL;
			WebViewActivity.HomeURL = "";
			mActivity.startActivity(intent);
		} catch (ClassNotFoundException e) {
		}
	}
	/**
	 * Same as the one-argument form, but sets the given HomeURL instead of an empty one.
	 */
	public void launchWebViewActivity(String URL, String HomeURL)
	{
		try {
			Class wv = Class.forName("com.alvoro.bookand.WebViewActivity");
			Intent intent = new Intent(mActivity, wv);
			WebViewActivity.URL = URL;
			WebViewActivity.HomeURL = HomeURL;
			mActivity.startActivity(intent);
		} catch (ClassNotFoundException e) {
		}
	}

	//starts ComposeReview Activity
	public void openComposeView(final int pop_w, final int pop_h)
	{
		try
		{			
			// Starts the activity by its class name. If the class is missing, the call does
			// nothing.
			Class composeRe = Class.forName("com.alvoro.bookand.ComposeReview");
			Intent intent = new Intent(mActivity, composeRe);
	    	mActivity.startActivity(intent);
		}
		catch (ClassNotFoundException e) 
		{
		}
	}
	
	//opens Import Window
	public void openImportView(final int pop_w, final int pop_h)
	{
		// Replaces any open popup and places the import popup at the window's top-left corner.
		if (pw != null) closePopupWindow();
		openImportWindow(0, 0, pop_w, pop_h);
	}

	/**
	 * Creates the import view on the UI thread and shows its layout in the shared popup. It stays
	 * in importView, so results from Unity can feed it until Done is tapped.
	 */
	private void openImportWindow(final int pop_x, final int pop_y, final int pop_w, final int pop_h)
	{
		try
		{
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					importView = new ImportBookView();
					importView.Init(mActivity, pop_w, pop_h);
					pw = new PopupWindow(importView.getViewLayout(), pop_w, pop_h, true);
					pw.setClippingEnabled(false);
					// Done closes the import view, then the popup and any WebView. Only after that
					// teardown does it tell Unity that the import is complete.
					importView.getDoneButton().setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							if (importView != null) { importView.OnCloseView(); importView = null;}
							if (pw != null) { pw.dismiss(); pw = null; }
							if (webview != null) {	webview.destroy(); webview = null; }
							UnityPlayer.UnitySendMessage("Main Camera", "OnBookImportComplete", "");
						}
					});
					pw.setBackgroundDrawable(new BitmapDrawable());
					View v = mActivity.getWindow().getDecorView();
					pw.setTouchable(true);
					pw.showAtLocation(v, Gravity.NO_GRAVITY, pop_x, pop_y);
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void OnImportBookResult(int result, boolean isset, String file_path, String thumb_path, String thumb_back_path, String thumb_side_path)
	{
		// Per-book import result from Unity. It is forwarded only while the import popup is open.
		if(importView != null) importView.addBookToListView(result, isset, file_path, thumb_path, thumb_back_path, thumb_side_path);
	}

	public void OnImportBookFinished()
	{
		if(importView != null) importView.OnImportBookFinished();		
	}
	//opens PickPhotoActivity
	public void openPhotoPicker()
	{
		try
		{
			// Starts the picker by its class name. If the class is missing, the call is ignored.
			Class photoPicker = Class.forName("com.alvoro.bookand.PickPhotoActivity");
	    	Intent intent = new Intent(mActivity, photoPicker);
	    	mActivity.startActivity(intent);
		}
		catch (ClassNotFoundException e) 
		{
		}
	}

	// creates an image from text string which wraps automatically inside the given width and height
    public void createImageFromText(String text, int width, int height, String outputPath)
	{
    	// Starts at 24 px and moves one size at a time. Height is tested on the wrapped layout,
    	// but width is tested on the text measured as one line, so long text counts as too wide
    	// even when it would wrap.
    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int fontSize = 24;        
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(fontSize);
        textPaint.setShadowLayer(1.0f, 1.0f, 1.0f, 0xaa000000);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));        
        StaticLayout myStaticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        
        if(myStaticLayout.getHeight() < height && textPaint.measureText(text) < width)
        {
        	// text fits, so grow the font size
        	while(myStaticLayout.getHeight() < height && textPaint.measureText(text) < (width-20))
        	{
        		fontSize++;
        		textPaint.setTextSize(fontSize);  
        		myStaticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        	}
        	fontSize--;
        	textPaint.setTextSize(fontSize);        	
        }
        else
        {
        	// text overflows, so shrink the font size
        	while(myStaticLayout.getHeight() > height || textPaint.measureText(text) > (width-20))
        	{
        		fontSize--;
        		textPaint.setTextSize(fontSize);
        		myStaticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        	}
        	fontSize++;
        	textPaint.setTextSize(fontSize);
        }
        
        //translates x position for text align center
        myStaticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);                        
        // Centres the text by its one-line width. For example, a width of 200 with 150 px of text
        // shifts it by 25; text wider than the bitmap gives a negative shift.
        float x = (width - textPaint.measureText(text)) / 2.0f;        
        canvas.translate(x, 0);
        myStaticLayout.draw(canvas);
        
        try {
        	FileOutputStream out = new FileOutputStream(outputPath);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);            
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createTempThumbnail(String text, String outputPath, byte[] bitmapData)
	{
    	// Fixed 90 by 120 thumbnail. If bitmapData cannot be decoded, the background stays
    	// transparent and the text is still drawn.
    	Bitmap bitmap = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int fontSize = 14;        
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(fontSize);
        textPaint.setShadowLayer(1.5f, 1.0f, 1.0f, 0xaa000000);
        textPaint.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        Bitmap bitmap_bg = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
        if(bitmap_bg != null) canvas.drawBitmap(bitmap_bg, 0, 0, null);
        
        canvas.save();
        // The text starts 14 px in and 8 px down and wraps at 70 px, with 1.1 line spacing. save
        // and restore limit the offset to this drawing.
        canvas.translate(14, 8);
        StaticLayout titleStaticLayout = new StaticLayout(text, textPaint, 70, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
        titleStaticLayout.draw(canvas);
        canvas.restore();
        
        try {
        	FileOutputStream out = new FileOutputStream(outputPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	//opens login window
	public void openLoginWindow(final int pop_x, final int pop_y, final int pop_w, final int pop_h, final String pop_url, final String pop_auth_url, final boolean pop_oauth_v2, final String pop_service)
	{
		// Shows a sign-in page under a bar holding a title, a PIN box and Close. On the
		// authorization page, OAuth 2 flows close at once and send the URL, while other flows turn
		// the bar into a PIN prompt.
		if (pw != null) closePopupWindow();
		try
		{
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					final Button closeButton = new Button(mActivity);
					closeButton.setText("Close");
					closeButton.setTextColor(Color.WHITE);
					closeButton.setGravity(Gravity.CENTER);
					closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f  * _screenDensity);

					TextView leftSpacer = new TextView(mActivity);
					leftSpacer.setBackgroundColor(Color.BLACK);

					final TextView title = new TextView(mActivity);
					title.setBackgroundColor(Color.BLACK);
					title.setTextColor(Color.WHITE);
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * _screenDensity);
					title.setGravity(Gravity.CENTER);
					title.setPadding(0,0,0,20);
					
					final EditText editPin = new EditText(mActivity);			
					editPin.setInputType(InputType.TYPE_CLASS_NUMBER);
					editPin.setPadding(10, 0, 10, 5);
					editPin.setGravity(Gravity.CENTER_VERTICAL);
					// The PIN box starts black and unfocusable. It becomes editable only while a
					// page under pop_auth_url is shown.
					editPin.setFocusable(false);
					editPin.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f  * _screenDensity);
					editPin.setBackgroundColor(Color.BLACK);

					webview = new WebView(mActivity);
					webview.getSettings().setJavaScriptEnabled(true);
					webview.getSettings().setSaveFormData(false);
					webview.getSettings().setPluginsEnabled(true);
					webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
					webview.setWebViewClient(new WebViewClient() {
						// Runs each time a page finishes loading. Any page outside the
						// authorization prefix resets the bar, so going back from the PIN page
						// hides the prompt again.
						public void onPageFinished(WebView view, String url)
						{							
							if(url.startsWith(pop_auth_url))
							{
								if(pop_oauth_v2)
								{
									pw.dismiss();
									pw = null;
									if (webview != null) webview.destroy();
									webview = null;									
									// Joins the service name and the final URL with a colon, so
									// service S and URL U arrive as "S:U".
									UnityPlayer.UnitySendMessage("GUI", "OnSnsLoginWindowClosed", pop_service+":"+url);
								}
								else
								{
									title.setText("    Enter PIN : ");
									closeButton.setText("Done");
									editPin.setFocusableInTouchMode(true);
									editPin.setBackgroundColor(Color.WHITE);
								}
							}
							else
							{
								editPin.setFocusable(false);
								editPin.setBackgroundColor(Color.BLACK);
								title.setText("");
								closeButton.setText("Close");
							}
						}
					});
					
					webview.loadUrl(pop_url);
					
					LinearLayout buttonlayout = new LinearLayout(mActivity);
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					buttonlayout.addView(title, 120, 45);
					// The PIN box takes what the 120 px title and the 100 px button leave. For
					// example, pop_w of 600 gives 380.
					buttonlayout.addView(editPin, pop_w-220, 45);
					buttonlayout.addView(closeButton, 100, 45);

					RelativeLayout blankLayout = new RelativeLayout(mActivity);
					blankLayout.addView(leftSpacer, pop_w, 45);
					blankLayout.addView(buttonlayout, pop_w, 45);
					
					LinearLayout ll = new LinearLayout(mActivity);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.addView(blankLayout, pop_w, 45);
					// The 45 px bar sits on top and the page fills the rest. For example, a height
					// of 500 leaves 455.
					ll.addView(webview, pop_w, pop_h - 45);
		
					pw = new PopupWindow(ll, pop_w, pop_h, true);
					
					pw.setClippingEnabled(false);

					// Tears the popup down directly, since the click already runs on the UI
					// thread.
					closeButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							pw.dismiss();
							pw = null;
							if (webview != null) webview.destroy();
							webview = null;
							if(closeButton.getText().toString() == "Done")
							{
								UnityPlayer.UnitySendMessage("GUI", "OnSnsLoginWindowClosed", pop_service+":"+editPin.getText().toString());
							}
						}
					});
				
					pw.setBackgroundDrawable(new BitmapDrawable());

					View v = mActivity.getWindow().getDecorView();
					pw.setTouchable(true);
					pw.showAtLocation(v, Gravity.NO_GRAVITY, pop_x, pop_y);
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//opens post window screen
	public void openPostToWindow(final int pop_x, final int pop_y, final int pop_w, final int pop_h, final String pop_service)
	{	
		// Unlike the other openers, this one keeps an already open popup and returns instead of
		// replacing it. One that the back key or a touch outside dismissed is no longer open.
		if (pw != null && pw.isShowing()) return;
		
		try
		{
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Builds the post form: a title, a Loading label behind the screenshot
					// preview, and a bar with Cancel, Logout, the message box and Post.
					final Button postButton = new Button(mActivity);
					postButton.setText("Post");
					postButton.setTextColor(Color.WHITE);
					postButton.setGravity(Gravity.CENTER);
					postButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f  * _screenDensity);

					final Button cancelButton = new Button(mActivity);
					cancelButton.setText("Cancel");
					cancelButton.setTextColor(Color.WHITE);
					cancelButton.setGravity(Gravity.CENTER);
					cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f  * _screenDensity);

					final Button logoutButton = new Button(mActivity);
					logoutButton.setText("Logout");
					logoutButton.setTextColor(Color.WHITE);
					logoutButton.setGravity(Gravity.CENTER);
					logoutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f  * _screenDensity);

					TextView empty = new TextView(mActivity);
					empty.setBackgroundColor(Color.BLACK);
					empty.setText("Loading...");
					empty.setGravity(Gravity.CENTER);
					empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * _screenDensity);

					TextView title = new TextView(mActivity);
					title.setBackgroundColor(Color.BLACK);
					title.setGravity(Gravity.CENTER);
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * _screenDensity);
					title.setText("Post to "+pop_service);

					editMessage = new EditText(mActivity);					
					editMessage.setPadding(10, 0, 10, 5);
					editMessage.setGravity(Gravity.CENTER_VERTICAL);
					editMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f  * _screenDensity);					
									
					LinearLayout buttonlayout = new LinearLayout(mActivity);
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					buttonlayout.addView(cancelButton, 100, 45);
					buttonlayout.addView(logoutButton, 100, 45);
					// The message box takes what the three 100 px buttons leave. For example,
					// pop_w of 700 gives 400.
					buttonlayout.addView(editMessage, pop_w-300, 45);
					buttonlayout.addView(postButton, 100, 45);

					screenshot = new ImageView(mActivity);
                    screenshot.setPadding(15, 60, 15, 15);
                    
					RelativeLayout blankLayout = new RelativeLayout(mActivity);
					// All three children start at the top-left of the relative layout. The button
					// bar lies over the top, the padded preview covers the Loading text, and
					// Loading shows until an image arrives.
					blankLayout.addView(empty, pop_w, pop_h-45);
					blankLayout.addView(screenshot, pop_w, pop_h-65);
					blankLayout.addView(buttonlayout, pop_w, 45);
								
					LinearLayout ll = new LinearLayout(mActivity);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.addView(title, pop_w, 45);
					ll.addView(blankLayout, pop_w, pop_h - 45);

					pw = new PopupWindow(ll, pop_w, pop_h, true);
					pw.setClippingEnabled(false);
					// Resets both flags for this popup, so a tap or an image from an earlier post
					// cannot make this one send early.
					isPostScreenshot = false;
					isScreenshotLoaded = false;
					
					// If the image is ready, sends "service:message" and closes. Otherwise it only
					// records the tap, and createScreenshotFromPixels sends once the image is
					// written; further taps before then change nothing.
					postButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							if(isScreenshotLoaded && !isPostScreenshot)
							{
								UnityPlayer.UnitySendMessage("GUI", "OnPostScreenshot", pop_service+":"+editMessage.getText().toString());
								closePopupWindow();
							}
							else if(! isPostScreenshot) isPostScreenshot = true;							
						}
					});

					cancelButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							closePopupWindow();
						}
					});

					logoutButton.setOnClickListener(new View.OnClickListener() { //logs out of the service
						public void onClick(View v)
						{
							// Cookies and any stored token are removed before Unity hears of the
							// logout. The popup closes last.
							clearLoginCookies(pop_service);
							UnityPlayer.UnitySendMessage("GUI", "OnLogoutSNS", pop_service);
							closePopupWindow();
						}
					});

					pw.setBackgroundDrawable(new BitmapDrawable());
					View v = mActivity.getWindow().getDecorView();
					pw.setTouchable(true);
					pw.showAtLocation(v, Gravity.NO_GRAVITY, pop_x, pop_y);
					
					// Pixels are requested only after the popup and its preview exist, so the
					// answer finds the preview in place.
					UnityPlayer.UnitySendMessage("GUI", "OnGetScreenshotPixels", pop_service);
				}
			});
		}
		catch(Exception e)
		{
			//for debug
			if(isDebugBuild) Log.d("Unity", e.toString());
		}
	}
		
	//return true if it has internet connection
	public boolean isOnline()
	{
	    ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();

	    // An active network that is still connecting or has disconnected gives no connection.
	    return netInfo != null && netInfo.isConnected();
	}

	public void clearLoginCookies(String pop_service)
	{
		// createInstance has to run before getInstance is used in the sync below.
		CookieSyncManager.createInstance(mActivity);

		// Only services whose name starts with this prefix also lose the token stored in this
		// activity's private preferences.
		if(pop_service.startsWith("Facebook"))
		{
			// drop the stored Facebook access token
			SharedPreferences mPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.remove("access_token");
			ed.remove("access_expires");
			ed.commit();			
		}

		//clear the login cookies
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes every WebView cookie, not only the named service's, so every web login is
		// dropped.
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	//creates Cover Cache
	public void Generate3DCover(final String bookID, final byte[] front_buf, final byte[] back_buf, final byte[] spine_buf, final byte[] side_buf, final int ver)
	{
		// On a worker thread, decodes four images and writes three PNGs: the front as is, the
		// spine left of the front, and the side left of the back. Each name ends in "." plus ver.
		// If an image fails to decode, the null bitmap throws, which is caught.
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					Bitmap front_bm, back_bm, spine_bm, side_bm, temp;
					
					front_bm = BitmapFactory.decodeByteArray(front_buf, 0, front_buf.length);
					back_bm = BitmapFactory.decodeByteArray(back_buf, 0, back_buf.length);
					spine_bm = BitmapFactory.decodeByteArray(spine_buf, 0, spine_buf.length);
					side_bm = BitmapFactory.decodeByteArray(side_buf, 0, side_buf.length);

					//create front image
					String CachePath = _cachePath + "/covers/" + bookID + "Front." + ver;
					FileOutputStream out = new FileOutputStream(CachePath);
					front_bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();

					//create front and side image
					temp = Bitmap.createBitmap(front_bm.getWidth() + spine_bm.getWidth(), front_bm.getHeight(), Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(temp);

					RectF spine_rect = new RectF(0.0f, 0.0f, spine_bm.getWidth(), front_bm.getHeight());

					canvas.drawBitmap(spine_bm, null, spine_rect, null);
					canvas.save();
					canvas.translate(spine_bm.getWidth(), 0.0f);

					spine_rect = new RectF(0.0f, 0.0f, front_bm.getWidth(), front_bm.getHeight());
					canvas.drawBitmap(front_bm, null, spine_rect, null);
					canvas.restore();

					CachePath = _cachePath + "/covers/" + bookID + "FrontAndSide." + ver;
					out = new FileOutputStream(CachePath);
					temp.compress(Bitmap.CompressFormat.PNG, 100, out);
					temp.recycle();
					out.close();

					//create back and side image
					temp = Bitmap.createBitmap(side_bm.getWidth() + back_bm.getWidth(), back_bm.getHeight(), Bitmap.Config.ARGB_8888);
					canvas = new Canvas(temp);

					RectF side_rect = new RectF(0.0f, 0.0f, side_bm.getWidth(), 128.0f);

					canvas.drawBitmap(side_bm, null, side_rect, null);
					canvas.save();
					canvas.translate(side_bm.getWidth(), 0.0f);
					
					spine_rect = new RectF(0.0f, 0.0f, back_bm.getWidth(), back_bm.getHeight());
					canvas.drawBitmap(back_bm, null, spine_rect, null);
					canvas.restore();

					CachePath = _cachePath + "/covers/" + bookID + "BackAndSide." + ver;
					out = new FileOutputStream(CachePath);
					temp.compress(Bitmap.CompressFormat.PNG, 100, out);
					temp.recycle();
					out.close();

					front_bm.recycle();
					side_bm.recycle();
					back_bm.recycle();
					spine_bm.recycle();
				}
				catch(Exception e)
				{
					//for debug
					if(isDebugBuild) Log.d("Unity", "failed : "+e.toString());
				}
				
				// Sent from the worker thread whether the try finished or failed. A failure
				// part-way can leave only some files written.
				UnityPlayer.UnitySendMessage("AppManager", "CallCoverLoadCallback", bookID);
			}
		};

		thread.start();
	}

	//creates Cache for 1st cover view
	public void CacheBookThumbnail(final String bookID, final byte[] front_buf, final byte[] side_buf)
	{
		// Writes three version-0 cache files on a worker thread: the front scaled to 128 px, a
		// 128×128 front with a drawn spine, and a 128×128 side with a strip, then tells Unity.
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					Bitmap front_bm, scaled_bm, pixel_bm, front_and_side_bm, side_bm, temp;

					front_bm = BitmapFactory.decodeByteArray(front_buf, 0, front_buf.length);

					int height, width;
					int max_size = 128;
					int white_color = 0xFFAAAAAA;

					// Scales the longer side to 128 and keeps the ratio with integer division. For
					// example, 300 wide by 400 high gives 96 by 128.
					if(front_bm.getWidth() > front_bm.getHeight())
					{
						width = max_size;
						height = max_size * front_bm.getHeight() / front_bm.getWidth();
					}
					else
					{
						height = max_size;
						width = max_size * front_bm.getWidth() / front_bm.getHeight();
					}
					
					scaled_bm = Bitmap.createScaledBitmap(front_bm, width, height, true);
					//create front image
					String CachePath = _cachePath + "/covers/" + bookID + "Front.0";
					FileOutputStream out = new FileOutputStream(CachePath);
					scaled_bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					front_bm.recycle();
					out.close();

					// create front side image -W:128, H:128
					pixel_bm = Bitmap.createBitmap(new int[]{white_color}, 0, 1, 1, 1, Bitmap.Config.ARGB_8888);
					front_and_side_bm = Bitmap.createBitmap(max_size, max_size, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(front_and_side_bm);

					RectF tempRect = new RectF(0.0f, 0.0f, 1, max_size);
					canvas.drawBitmap(pixel_bm, null, tempRect, null);
					canvas.save();
					canvas.translate(1, 0.0f);

					// The canvas is already shifted by 1, so this rect covers bitmap x 2 to 20. It
					// holds the front's leftmost column stretched into a spine.
					tempRect = new RectF(1.0f, 0.0f, 19.0f, max_size);    				
					canvas.drawBitmap(scaled_bm, new Rect(0,0,1,max_size), tempRect, null);
					canvas.translate(19, 0.0f);

					tempRect = new RectF(0.0f, 0.0f, 1, max_size);
					canvas.drawBitmap(pixel_bm, null, tempRect, null);
					canvas.translate(1.0f, 0.0f);
					
					// The front fills the 107 px left after the 21 px spine block, squeezed from
					// its scaled width.
					tempRect = new RectF(0.0f, 0.0f, max_size - 21, max_size);
					canvas.drawBitmap(scaled_bm, null, tempRect, null);
					canvas.restore();

					CachePath = _cachePath + "/covers/" + bookID + "FrontAndSide.0";
					out = new FileOutputStream(CachePath);
					front_and_side_bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					front_and_side_bm.recycle();
					out.close();

					//create back and side image -W:128, H:128					
					side_bm = BitmapFactory.decodeByteArray(side_buf, 0, side_buf.length);					
					temp = Bitmap.createBitmap(max_size, max_size, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(temp);

					// The side is drawn at its natural size. The front's first column, stretched,
					// fills the width to 128.
					canvas.drawBitmap(side_bm, 0, 0, null);
					canvas.save();
					canvas.translate(side_bm.getWidth(), 0.0f);

					tempRect = new RectF(0.0f, 0.0f, max_size - side_bm.getWidth(), max_size);					
					canvas.drawBitmap(scaled_bm, new Rect(0,0,1,max_size), tempRect, null);
					canvas.restore();

					CachePath = _cachePath + "/covers/" + bookID + "BackAndSide.0";
					out = new FileOutputStream(CachePath);
					temp.compress(Bitmap.CompressFormat.PNG, 100, out);
					temp.recycle();
					out.close();

					scaled_bm.recycle();
					side_bm.recycle();
					pixel_bm.recycle();
				}
				catch(Exception e)
				{
					//for debug
					if(isDebugBuild) Log.d("Unity", "failed : "+e.toString());
				}
				
				UnityPlayer.UnitySendMessage("AppManager", "CallCoverLoadCallback", bookID);
			}
		};

		thread.start();
	}
		
	//creates ScreenShot to post to SNS
	public void createScreenshotFromPixels(final int[] pixels, int width, int height, String outputPath, final String pop_service)
	{
		if(isDebugBuild) Log.d("Unity", "createScreenshotFromPixels");
		try
		{
			// Treats pixels as rows of width entries, so the array needs at least width times
			// height values. Writes a JPEG at quality 70.
			Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);			
			FileOutputStream out = new FileOutputStream(outputPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
			out.flush();
			out.close();

			if(isDebugBuild) Log.d("Unity", "success!");
			bitmap.recycle();
			// Reading the saved file back makes the preview show the compressed image, not the raw
			// pixels.
			final Bitmap bmImg = BitmapFactory.decodeFile(outputPath);			
			// The window may have closed before the preview runs, and then there is none to fill.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (screenshot != null) screenshot.setImageBitmap(bmImg);
				}
			});
			
			// A Post tap that came before the image is honoured here, with the current text of the
			// message box.
			if(isPostScreenshot)
			{
				UnityPlayer.UnitySendMessage("GUI", "OnPostScreenshot", pop_service+":"+editMessage.getText().toString());
				closePopupWindow();
			}
		} 
		catch (Exception e) 
		{
			if(isDebugBuild) Log.d("Unity", "failed : "+e.toString());
		}
		
		// Set even when writing failed, so a later Post tap still sends the message.
		isScreenshotLoaded = true;
	}

	public void closePopupWindow()
	{
		// Unity calls this from its own thread, and views may be touched only on the UI thread. A
		// preview that createScreenshotFromPixels posted before this still runs first.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(pw != null) 
				{
					pw.dismiss(); 
					pw = null;
				}
				// The web or login popup's WebView goes with it.
				if (webview != null) webview.destroy();
				webview = null;
				// Clearing these makes a late screenshot skip the preview and leaves nothing for a
				// later post to read.
				screenshot = null;
				editMessage = null;
			}
		});
	}

	//call 3DCoverLab Application
	public void launchCoverApp()
	{		
		try 
		{
			// Both a null launch intent and the not-found exception lead to the same web-page
			// request to Unity.
			if (!launchCoverLabApp()) // cover app is not installed.
			{			    	
				launchCoverLabWebPage();				
			}
		} 
		catch (PackageManager.NameNotFoundException e) // cover app is not installed.
		{				
			launchCoverLabWebPage();
		}				
	}	
	private boolean launchCoverLabApp() throws PackageManager.NameNotFoundException
	{
		// The package manager returns null when the package has no launchable activity, which this
		// method reports as false.
		Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage( "com.alvoro.threedcoverlab" );
		if ( intent != null ) {// cover app is installed.
		    // We found the activity now start the activity
		       mActivity.startActivity(intent);
		       return true;
		}			
		return false;
	}	
	private void launchCoverLabWebPage() {
		UnityPlayer.UnitySendMessage("GUI", "LaunchBookAndCoverLabWebPage", "");			
	}
  
}
