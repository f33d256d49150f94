/*
 * Shows a full-screen screen where a user writes a book review beside the book's details and
 * cover, and can switch to an in-app browser to copy web text into the review body. The static
 * setters fill the book and review statics, and onCreate reads them, builds every view in code and
 * starts a background download of the cover. The compose screen and the browser sit stacked in one
 * RelativeLayout, and the button handlers switch which of the two is visible. Publish, Save and
 * Cancel each run OnCloseReview, which copies the edited review back into the statics and clears
 * the book data. Publish and Save then tell the Unity GUI object which action ended the review.
 */
package com.alvoro.bookand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ComposeReview extends Activity {
    /**
     * Never reassigned in this class, so every 14*_screenDensity text size comes out as 14 px.
     */
    private float _screenDensity = 1;
    /**
     * Read-only book details for the left panel; onCreate reads them once, and OnCloseReview
     * resets each to an empty string.
     */
    public static String _title = "";
    public static String _author = "";
    public static String _publisher = "";
    public static String _pubdate = "";
    public static String _isbn = "";
    public static String _format = "";
    public static String _totalpage = "";
    public static String _imageURL = "";
    /**
     * Values for the editable review fields. _rating must hold a decimal number string such as
     * "3.0", because onCreate passes it to Float.parseFloat, which throws on null or non-numeric
     * text. OnCloseReview writes the edited values back here.
     */
    public static String _reviewTitle = null;
    public static String _reviewBody = null;
    public static String _rating = null;
    /**
     * Set to "Compose" in onCreate and to "Cancel" in OnCloseReview, which runs on publish and
     * save as well as cancel.
     */
    public static String _status = null;
    private Activity mActivity;
    
    /**
     * Filled by SetScreenSize; onCreate sizes the URL field from the display's own width instead.
     */
    public static int _screenWidth = 0;
    public static int _screenHeight = 0;
    
    /**
     * Pixel size of the cover ImageView; _imageHeight also sets the height of the rounded
     * background behind it and of the row that holds both.
     */
    public static int _imageWidth = 0;
    public static int _imageHeight = 0;
    
    public static void SetTitle(String t) {
        _title = t;
    }
    
    public static void SetAuthor(String a) {
        _author = a;
    }
        
    public static void SetPublisher(String p) {
        _publisher = p;
    }
    
    public static void SetPubDate(String pd) {
        _pubdate = pd;
    }
    
    public static void SetIsbn(String i) {
        _isbn = i;
    }
    
    public static void SetFormat(String f) {
        _format = f;
    }
    
    public static void SetTotalPage(String tp) {
        _totalpage = tp;
    }
    
    /**
     * Stores the cover address with its display size; downloadThumbFromWeb fetches from this
     * address when onCreate runs.
     */
    public static void SetCoverImage(String ci, int w, int h) {
        _imageURL = ci;
        _imageWidth = w;
        _imageHeight = h;
    }
    
    public static void SetScreenSize(int w, int h) {
        _screenWidth = w;
        _screenHeight = h;
    }
    
    /**
     * Seeds the review fields; r is parsed as a float in onCreate, so it must be non-null and
     * numeric, for example "4" or "4.0".
     */
    public static void SetReviewData(String t, String b, String r) {
        _reviewTitle = t;
        _reviewBody = b;
        _rating = r;
    }
    
    RelativeLayout viewLayout;
    EditText reviewTitle;
    EditText reviewBody;
    RatingBar rating;
    Button btnSubmit;
    Button btnCancel;
    Button btnSave;
    ImageView imageView;
    BrowserSelectionInterface browserSelection;
    
	/**
	 * Every exit path ends here, so the Unity GUI object is told to fade its screen back in
	 * whether the user published, saved or cancelled.
	 */
	protected void onDestroy() {	// Overriding onDestroy
		UnityPlayer.UnitySendMessage("GUI" , "FadeInScreen" , null);
		
		super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {	// Overriding onCreate
    	// Window features must be requested before setContentView, which is called near the end of
    	// this method.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        mActivity = this;
        
        // Only the width feeds the layout, through the URL field's width; the height is only
        // logged in debug builds.
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        
        _status = "Compose";
        
        // build default layout
        
        TextView lblTitle = new TextView(mActivity);
        TextView lblAuthor = new TextView(mActivity);
        TextView lblPublisher = new TextView(mActivity);
        TextView lblPubDate = new TextView(mActivity);
        TextView lblFormat = new TextView(mActivity);
        TextView lblTotalPage = new TextView(mActivity);
        TextView lblISBN = new TextView(mActivity);
        
        lblTitle.setText(_title);
        lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        lblTitle.setTextColor(Color.WHITE);
        lblTitle.setPadding(5,5,5,5);
        
        
        // book cover image layout
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[] { 8, 8, 8, 8, 8, 8, 8, 8}, null, null));
        // The eight radii of 8 px round all four corners. This single drawable instance backs both
        // the cover background and the details background, so changing it changes both.
        shape.getPaint().setColor(0xFF6F6F6F);
        shape.setBounds(0, 0, 180, _imageHeight);
        
        TextView imageBackground = new TextView(mActivity);
        imageBackground.setBackgroundDrawable(shape);
        imageBackground.setPadding(5,5,5,5);
        
        imageView = new ImageView(mActivity);
        // CENTER_CROP fills the requested box and crops whatever overflows it.
        imageView.setScaleType(ScaleType.CENTER_CROP);
        imageView.setPadding(5,5,5,5);
        
        LinearLayout imageForegroundLayout = new LinearLayout(mActivity);
        imageForegroundLayout.setGravity(Gravity.CENTER);
        // The cover keeps its requested size and is centred inside a 180 px wide column.
        imageForegroundLayout.addView(imageView, _imageWidth, _imageHeight);
        
        RelativeLayout imageStackLayout = new RelativeLayout(mActivity);
        imageStackLayout.setGravity(Gravity.CENTER);
        // Background and cover share one RelativeLayout cell, so the grey rounded box shows behind
        // and around the image.
        imageStackLayout.addView(imageBackground, 180, _imageHeight);
        imageStackLayout.addView(imageForegroundLayout, 180, _imageHeight);
                 
        // start downloading image from web
        downloadThumbFromWeb();
        
        // book detail layout
        lblAuthor.setText("Author\n" + _author);
        lblAuthor.setTextColor(Color.WHITE);
        lblAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        lblAuthor.setPadding(4,4,4,4);
        
        lblPublisher.setText("Publisher\n" + _publisher);
        lblPublisher.setTextColor(Color.WHITE);
        lblPublisher.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        lblPublisher.setPadding(4,4,4,4);
        
        lblPubDate.setText("Publish Date\n" + _pubdate);
        lblPubDate.setTextColor(Color.WHITE);
        lblPubDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        lblPubDate.setPadding(4,4,4,4);
        
        lblFormat.setText("Format\n" + _format);
        lblFormat.setTextColor(Color.WHITE);
        lblFormat.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        lblFormat.setPadding(4,4,4,4);
        
        lblTotalPage.setText("Total Pages\n" + _totalpage);
        lblTotalPage.setTextColor(Color.WHITE);
        lblTotalPage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        lblTotalPage.setPadding(4,4,4,4);
        
        lblISBN.setText("ISBN\n" + _isbn);
        lblISBN.setTextColor(Color.WHITE);
        lblISBN.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        lblISBN.setPadding(4,4,4,4);
        
        // Book Detail info layout
        final LinearLayout detailLayout = new LinearLayout(mActivity);
        // Six rows of 60 px each fill exactly the 360 px height that detailStack gives this
        // layout.
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        
        detailLayout.addView(lblAuthor, 180, 60);
        detailLayout.addView(lblPublisher, 180, 60);
        detailLayout.addView(lblPubDate, 180, 60);
        detailLayout.addView(lblFormat, 180, 60);
        detailLayout.addView(lblTotalPage, 180, 60);
        detailLayout.addView(lblISBN, 180, 60);
        
        TextView detailBackground = new TextView(mActivity);
        detailBackground.setBackgroundDrawable(shape);
        detailBackground.setPadding(5,5,5,5);
        
        RelativeLayout detailStack = new RelativeLayout(mActivity);
        detailStack.setGravity(Gravity.CENTER);
        detailStack.addView(detailBackground, 180, 360);
        detailStack.addView(detailLayout, 180, 360);
        
        // add detail and image cover to left layout
        LinearLayout bookInfoLayout = new LinearLayout(mActivity);
        bookInfoLayout.setOrientation(LinearLayout.VERTICAL);
        bookInfoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        bookInfoLayout.addView(lblTitle, 200, 60);
        // The row is ten pixels taller than the cover, leaving space around the stacked image.
        bookInfoLayout.addView(imageStackLayout, 200, _imageHeight + 10);
        bookInfoLayout.addView(detailStack, 200, 360);
        
        // right layout
        LinearLayout rightLayout = new LinearLayout(mActivity);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        rightLayout.setGravity(Gravity.FILL_HORIZONTAL);
        
        final LinearLayout reviewTitleLayout = new LinearLayout(mActivity);
        final LinearLayout buttonLayout = new LinearLayout(mActivity);
        final LinearLayout ratingLayout = new LinearLayout(mActivity);
        
        reviewTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
        reviewTitle = new EditText(mActivity);
        reviewTitleLayout.addView(reviewTitle, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
     
        rating = new RatingBar(mActivity);
        rating.setNumStars(5);
        // A step of 1.0 allows only whole stars, so getRating returns 0.0 to 5.0 in steps of one;
        // OnCloseReview later stores a value such as "3.0".
        rating.setStepSize(1.0f);
        
        reviewBody = new EditText(mActivity);
        reviewBody.setGravity(Gravity.TOP);
        
        //Set Focusable for Edit Text
        reviewTitle.setFocusable(true);
        reviewBody.setFocusable(true);
        
        //Setup Data to View
        reviewTitle.setText(_reviewTitle);
        reviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        reviewTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        
        // Throws if _rating is null or not numeric, so SetReviewData must have been called first
        // with a value such as "0".
        rating.setRating(Float.parseFloat(_rating));
        reviewBody.setText(_reviewBody);
        reviewBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        reviewBody.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        
        // Publish button
        btnSubmit = new Button(mActivity);
        btnSubmit.setText("Publish");
        btnSubmit.setTextColor(Color.BLUE);
        btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        
        // Save button
        btnSave = new Button(mActivity);
        btnSave.setText("Save For Later");
        btnSave.setTextColor(0xFFED872D);
        
        btnSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        
        // Cancel button
        btnCancel = new Button(mActivity);
        btnCancel.setText("Cancel");
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        
        // Import button
        Button btnImport = new Button(mActivity);
        btnImport.setText("Import From Web");
        btnImport.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);        
        // The four buttons sit side by side at 150, 150, 200 and 100 px wide, which is 600 px in
        // total.
        buttonLayout.addView(btnSubmit, 150 , 50);
        buttonLayout.addView(btnSave, 150 , 50);
        buttonLayout.addView(btnImport, 200 , 50);
        buttonLayout.addView(btnCancel, 100 , 50);
        
        // add rating to next line
        ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
        ratingLayout.addView(rating);
        
        // The stack runs buttons, title, stars, then body; the body takes the remaining height.
        rightLayout.addView(buttonLayout, LayoutParams.FILL_PARENT, 50);
        rightLayout.addView(reviewTitleLayout, LayoutParams.FILL_PARENT, 60);
        rightLayout.addView(ratingLayout);
        rightLayout.addView(reviewBody, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        // add left layout, and right Layout to screen layout
        final LinearLayout screenLayout = new LinearLayout(mActivity);
        screenLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        // The left panel is fixed at 200 px wide and the right panel fills the rest of the width.
        screenLayout.addView(bookInfoLayout , 200, LayoutParams.FILL_PARENT);
        screenLayout.addView(rightLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        TextView webBackground = new TextView(mActivity);
        webBackground.setBackgroundColor(Color.BLACK);
        
        webview = new WebView(mActivity);
        
        // web view settings
        final WebSettings webSettings = webview.getSettings();
        // Scripts run in loaded pages, and form entries are not stored.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSaveFormData(false);
        webSettings.setPluginsEnabled(true);
        webSettings.setPluginState(PluginState.ON_DEMAND);
        
        browserSelection = new BrowserSelectionInterface();
        // Gives the bridge object a reference back to this activity; its callback,
        // OnGetBrowserSelection, only logs.
        browserSelection.callbackObject = this;
        
        // Any typed address loads here. Before Android 4.2 its scripts would reach every method of
        // the added object, reflection included, so it is added only from 4.2 on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	webview.addJavascriptInterface(browserSelection, "GETSELECTION");
        }
        webview.setFocusable(true);
        
        Button btnCloseWebFrame = new Button(mActivity);
        btnCloseWebFrame.setText("Cancel");
        btnCloseWebFrame.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        
        Button btnGo = new Button(mActivity);
        btnGo.setText("Go");
        btnGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12*_screenDensity);
        
        final Button btnBack = new Button(mActivity);
        btnBack.setText("<");
        // Both history buttons start disabled and grey; onPageFinished updates them after each
        // load.
        btnBack.setEnabled(false);
        btnBack.setTextColor(Color.GRAY);
        btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        
        final Button btnForward = new Button(mActivity);
        btnForward.setText(">");
        btnForward.setEnabled(false);
        btnForward.setTextColor(Color.GRAY);
        btnForward.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        
        Button btnImportClipboard = new Button(mActivity);
        btnImportClipboard.setText("Import");
        btnImportClipboard.setTextColor(Color.BLUE);
        btnImportClipboard.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*_screenDensity);
        
        navigateURL = new EditText(mActivity);
        navigateURL.setHint(" Enter website address");
        navigateURL.setInputType(11);
        navigateURL.setImeOptions(EditorInfo.IME_ACTION_GO);
        navigateURL.setSelectAllOnFocus(true);
        navigateURL.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12*_screenDensity);
        // The keyboard's Go action behaves like the Go button. Returning false lets the default
        // editor handling continue.
        navigateURL.setOnEditorActionListener(new OnEditorActionListener () {
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_GO) {
					OnNavigateButtonPressed();
				}
				return false;
			}
		});
        
        webview.setWebViewClient(new WebViewClient() {
        	// Links load in this same view instead of opening another app, and returning true
        	// marks the load as handled here. HideKeyboard also empties the clipboard, so each
        	// followed link starts with nothing to import.
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		view.loadUrl(url);
        		
        		HideKeyboard();
        		return true;
        	}
        	
        	// Syncs the back and forward buttons with the view's history after each page. A button
        	// is enabled with black text when there is history in its direction, and disabled and
        	// grey otherwise.
        	public void onPageFinished (WebView view, String url) {
        		if(webview.canGoBack()) {
    	    		btnBack.setEnabled(true);
    	    		btnBack.setTextColor(Color.BLACK);
    	    	}
    	    	else {
    	    		btnBack.setEnabled(false);
    	    		btnBack.setTextColor(Color.GRAY);
    	    	}
    	    	
    	    	if(webview.canGoForward()) {
    	    		btnForward.setEnabled(true);
    	    		btnForward.setTextColor(Color.BLACK);
    	    	}
    	    	else {
    	    		btnForward.setEnabled(false);
    	    		btnForward.setTextColor(Color.GRAY);
    	    	}
        	}
        });
        
        // A fixed help page is shown first, before the user types any address.
        webview.loadUrl("http://www.reviewapp.example/forApp/ReviewScrapTutorial_Android.html");

        TextView separator1 = new TextView(mActivity);
        separator1.setBackgroundColor(Color.BLACK);
        
        TextView separator2 = new TextView(mActivity);
        separator2.setBackgroundColor(Color.BLACK);

        LinearLayout urlBox = new LinearLayout(mActivity);
        urlBox.setOrientation(LinearLayout.HORIZONTAL);
        urlBox.setGravity(Gravity.CENTER_VERTICAL);
        urlBox.addView(btnCloseWebFrame, 100, 50);
        urlBox.addView(separator1, 100, 50);
        urlBox.addView(btnBack, 50, 50);
        urlBox.addView(btnForward, 50, 50);
        // The field gets the display width minus 610 px for its fixed-width neighbours; for
        // example, a 1280 px wide display gives a 670 px field.
        urlBox.addView(navigateURL, screenWidth - 510 - 100, 60);
        urlBox.addView(btnGo, 50, 50);

        urlBox.addView(separator2, 100, 50);
        urlBox.addView(btnImportClipboard, 150, 50);        

        TextView navigationBackground = new TextView(mActivity);
        navigationBackground.setBackgroundColor(Color.BLACK);
        
        RelativeLayout webNavigateLayout = new RelativeLayout(mActivity);

        webNavigateLayout.addView(navigationBackground, LayoutParams.FILL_PARENT,50);
        // The black strip and the button row share one 50 px tall cell, so the row is drawn over a
        // black background.
        webNavigateLayout.addView(urlBox, LayoutParams.FILL_PARENT,50);
                
        TextView warningLayer = new TextView(mActivity);
        warningLayer.setBackgroundColor(Color.BLACK);
        warningLayer.setTextColor(Color.WHITE);
        warningLayer.setText("Please do not import copyright protected materials.");
        warningLayer.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*_screenDensity);
        
        LinearLayout browserLayout = new LinearLayout(mActivity);
        browserLayout.setOrientation(LinearLayout.VERTICAL);
        
        browserLayout.addView(webNavigateLayout, LayoutParams.FILL_PARENT,50);
        LinearLayout.LayoutParams webViewParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        // The 40 px bottom margin matches the 40 px warning strip, which fullWebLayout pins to the
        // bottom so that it does not cover the page.
        webViewParam.setMargins(0, 0, 0, 40);
        browserLayout.addView(webview, webViewParam);

        LinearLayout fullWebLayout = new LinearLayout(mActivity);
        fullWebLayout.setGravity(Gravity.BOTTOM);
        fullWebLayout.addView(warningLayer,LayoutParams.FILL_PARENT,40);
        
        final RelativeLayout webLayout = new RelativeLayout(mActivity);
        webLayout.setGravity(Gravity.BOTTOM);
        webLayout.addView(browserLayout,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        webLayout.addView(fullWebLayout,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        webLayout.setFocusable(true);
        webLayout.setPadding(10,10,0,0);
        screenLayout.setPadding(10, 10, 0, 0);
        
        TextView bg = new TextView(mActivity);
        bg.setBackgroundColor(Color.BLACK);

        viewLayout = new RelativeLayout(mActivity);
        viewLayout.setGravity(Gravity.CENTER);
        viewLayout.addView( bg, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        viewLayout.addView( screenLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Children are stacked in this order: black backdrop, compose screen, browser. The
        // handlers keep only one of the last two visible at a time.
        viewLayout.addView( webLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        viewLayout.setFocusable(true);
        
        if(AndroidBridge.isDebugBuild) {
        	Log.d("Unity", screenWidth + " x " + screenHeight);
        }
        
        // The browser starts hidden; Import From Web reveals it.
        webLayout.setVisibility(View.GONE);
        
        this.setContentView(viewLayout);
        
        btnImport.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { 
                // Devices whose product name starts with this prefix get a dialog instead of the
                // browser, and the compose screen stays visible.
                if(Build.PRODUCT.startsWith("NOOK")) {
                	new AlertDialog.Builder(mActivity)
    		    	.setTitle("Not Available")
    		    	.setMessage("Unfortunately, the import review from web feature is not available in current NOOK devices.")
    		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		    		public void onClick(DialogInterface dialog, int which) {
    		    			dialog.dismiss();
    		    		}
    		    	}).show();
                }
                else {                  
    	            // Swaps the layers and drops the keyboard; HideKeyboard also clears the
    	            // clipboard at this point.
    	            screenLayout.setVisibility(View.GONE);
    	            webLayout.setVisibility(View.VISIBLE);
    	            
    	            HideKeyboard();
                }
            }
        });
        
        btnCloseWebFrame.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// Returns to the compose screen without touching the review text.
        		screenLayout.setVisibility(View.VISIBLE);
        		webLayout.setVisibility(View.GONE);
        	}
        });
        
        btnImportClipboard.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {        		
        	    // Reads the plain-text clipboard. An empty clip changes nothing, but the handler
        	    // still returns to the compose screen.
        	    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        	    
        	    String clipStr = clipboard.getText().toString();

        	    if(!clipStr.isEmpty()) {
        	    	// Appends the clip on a new line after any existing text. For example, body
        	    	// "Good" and clip "Quote" give "Good\nQuote", while an empty body gives just
        	    	// "Quote".
        	    	String currContent = reviewBody.getText().toString();
        		    if (!currContent.isEmpty())
        		    	currContent += "\n";
        		    
                    reviewBody.setText(currContent + clipStr);
        	    }
        	    
        		screenLayout.setVisibility(View.VISIBLE);
        		webLayout.setVisibility(View.GONE);
        	}
        });
        
        btnGo.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		OnNavigateButtonPressed();
        	}
        });
        
        btnBack.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		if(webview.canGoBack()) {
        			webview.goBack();
        		}
        	}
        });
        
        btnForward.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		if(webview.canGoForward()) {
        			webview.goForward();
        		}
        	}
        });
        
        // Cancel still runs OnCloseReview, so the edited text is kept in the statics, but no Unity
        // message is sent here; onDestroy still sends the fade-in.
        getCancelButton().setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                OnCloseReview();
                finish();
            }
        });
        
        getSubmitButton().setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Copies the fields into the statics first, so the empty check below sees what the
                // user typed, not the values the activity opened with.
                OnCloseReview();
                
                // An empty body blocks publishing: the dialog shows and the activity stays open.
                if(_reviewBody == null || _reviewBody.isEmpty()) {
                	AlertDialog alertNoContent = new AlertDialog.Builder(mActivity).create();
                	
                	alertNoContent.setTitle("No Review Contents");
                	alertNoContent.setMessage("Please write review contents before publishing.");
                	alertNoContent.setButton("OK", new DialogInterface.OnClickListener() {
                	      public void onClick(DialogInterface dialog, int which) {
                	          dialog.dismiss();
                	    } });
                	
                	alertNoContent.show();
                }
                else {
                	// The Unity GUI object reads the review from the statics, with "publish" as
                	// the action.
                	UnityPlayer.UnitySendMessage("GUI", "OnAndroidReviewSave", "publish");
                	finish();
                }
            }
        });
        
        getSaveButton().setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                OnCloseReview();
                // Save has no empty-body check, so a blank review can be saved.
                UnityPlayer.UnitySendMessage("GUI", "OnAndroidReviewSave", "save");
                finish();
            }
        });
        
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }
    
    /**
     * Shared by OnNavigateButtonPressed, HideKeyboard and the listeners built in onCreate.
     */
    EditText navigateURL;
    WebView webview;
    
    public void OnNavigateButtonPressed() {
    	String urlString = navigateURL.getText().toString();
    	
    	if(urlString.length() > 0) {
    		if(URLUtil.isValidUrl(urlString)) {
    			webview.loadUrl(urlString);
    			navigateURL.setText(urlString);
    			
    			HideKeyboard();
    		}
    		else if(URLUtil.isValidUrl("http://" + urlString)) {
    			webview.loadUrl("http://" + urlString);
    			navigateURL.setText("http://" + urlString);
    			
    			HideKeyboard();
    		}
    		else if(URLUtil.isValidUrl("http://www." + urlString)) {
    			webview.loadUrl("http://www." + urlString);
    			navigateURL.setText("http://www." + urlString);
    			
    			HideKeyboard();
    		}
    	}
    }
    
    /**
     * Receives the callback from the bridge object; the selected text is not used, and the call is
     * only logged in debug builds.
     */
    public void OnGetBrowserSelection(String strSelect) {
    	if(AndroidBridge.isDebugBuild) {
    		Log.d("Unity", "Callback");
    	}
    }
    
    
    /**
     * Hides the soft keyboard using the URL field's window token, then moves focus to the page. It
     * also sets the clipboard to an empty string, so Import only picks up text copied after the
     * last call here.
     */
    private void HideKeyboard() {
    	InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(navigateURL.getWindowToken(), 0);
		
		navigateURL.clearFocus();
		
		// clear the clipboard
		ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE); 
		clipboard.setText("");
		
		webview.requestFocus();
    }
    
    public RelativeLayout getViewLayout() {
        return viewLayout;
    }
    
    public Button getCancelButton() {
        return btnCancel;
    }
    
    public Button getSubmitButton() {
        return btnSubmit;
    }
    
    public Button getSaveButton() {
        return btnSave;
    }
    
    /**
     * Runs before every finish(). It stores the edited review in the statics for the Unity side
     * (four stars become "4.0") and sets the status. It then clears every book field, so the next
     * activity starts with empty values unless the setters run again.
     */
    void OnCloseReview() {
        _reviewBody = reviewBody.getText().toString();
        _reviewTitle = reviewTitle.getText().toString();
        _rating = Float.toString(rating.getRating());
        _status = "Cancel";
        
        // Clear All Data
        _title = "";
        _author = "";
        _publisher = "";
        _pubdate = "";
        _isbn = "";
        _format = "";
        _totalpage = "";
        _imageURL = "";
        _imageWidth = 0;
        _imageHeight = 0;
        // With imageView null, the download callback skips setting the bitmap, so a cover that
        // arrives after closing is dropped.
        imageView = null;
    }
    
	void downloadThumbFromWeb() {
        // Network I/O runs on its own thread; only the bitmap assignment is posted back to the UI
        // thread, because Android requires view changes to happen there.
        Thread thumbNailThread = new Thread() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                	// An empty or malformed _imageURL throws here and lands in the catch block,
                	// leaving only the grey background in the cover area.
                	URL iconUrl = new URL(_imageURL);
                    conn = (HttpURLConnection)iconUrl.openConnection();
                    
                    InputStream btIs = conn.getInputStream();
                    final Bitmap bmImg = BitmapFactory.decodeStream(btIs);
                    
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {        
                            if (imageView != null)
                            	imageView.setImageBitmap(bmImg);
                        }
                    });
                }
                catch(Exception ex) {
                	// Failures are logged only in debug builds; the user sees no error.
                	if(AndroidBridge.isDebugBuild)
                		Log.d("Unity", "Exception : " + ex.toString());
                }
                finally {
                	// Releases the connection after both success and failure.
                	if(conn != null) conn.disconnect();
                }
            }
        };
        
        thumbNailThread.start();
	}
}
