/*
 * Builds a full-screen import screen: an action bar with a URL field over a web view, plus hidden
 * overlays for progress and a book list. After each page loads, injected JavaScript passes the
 * page's text and body HTML back through an intercepted prompt into WebHtmlInterface.CurrentHtml.
 * Pressing Import scans that text on a background thread for 10- or 13-character digit runs, keeps
 * those with valid check digits as deduplicated ISBN-13 codes, and sends each one to Unity tagged
 * with a request id. addBookToListView gathers the replies and shows a multi-choice list once all
 * have arrived. Done sends the checked books to Unity and shows progress until
 * OnImportBookFinished. Init must run before any other method, and bImportButtonPressed locks
 * navigation while an import is in progress.
 */
package com.alvoro.bookand;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;

public class ImportBookView {
	/**
	 * Supplies the context for every view and the thread for all the runOnUiThread calls; it is
	 * set only in Init.
	 */
	private Activity mActivity;
	
	// Main UI Components
	RelativeLayout viewLayout;
	Button btnDone;
	Button btnBack;
	Button btnForward;
	Button btnNavigate;
	Button btnImport;
	EditText navigateURL;
	CustomWebView webview;
	
	// Progress Layout
	RelativeLayout progressLayout;
	TextView progressText;
	ProgressBar progressBar;
	Button importOKButton;
	
	// Book List UI
	RelativeLayout listViewLayout;
	TextView listStatus;
	ListView bookListView;
	BookAdapter bookListAdapter;
	ImageView imageView;
	
	/**
	 * Set when an import scan starts and cleared only in OnImportBookFinished; while it is true,
	 * Back, Forward, Go and Import do nothing.
	 */
	public boolean bImportButtonPressed = false;
	
	/**
	 * Holds the text of the most recently loaded page; an empty CurrentHtml keeps Import disabled.
	 */
	WebHtmlInterface webHtml;
	
	/**
	 * Stays null until requestBookInfo runs and is set back to null by hideBookInfo; every list
	 * handler checks it for null first.
	 */
	ArrayList<BookData> bookArray;
	
	/**
	 * Incremented once per scan and sent with each ISBN, so replies that carry an older id are
	 * dropped in addBookToListView.
	 */
	int currentRequestId;
	/**
	 * Number of ISBNs sent in the current scan; the list is shown once bookArray reaches this
	 * size.
	 */
	int requestCount;
	
	// Used to scale font size depending on screen pixel density
	private float _screenDensity = 1.f;

	/**
	 * All sizes are in raw pixels. Nothing in this class changes _screenDensity from 1, so button
	 * text is 14 px.
	 */
	protected void Init(Activity activity, int screenWidth, int screenHeight){
		mActivity = activity;
		int itemHeight = 50;
		int itemSpace = 20;
		// Here 50*2 + 20*2 = 140 px; the rounded progress box adds another 2*itemSpace, making it
		// 180 px tall.
		int progressTextHeight = itemHeight*2 + itemSpace*2;
		
		if (AndroidBridge.isDebugBuild)
			Log.d("Unity", "Init!");
		
		webview = new CustomWebView(mActivity, this);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setPluginsEnabled(true);
        webSettings.setPluginState(PluginState.ON_DEMAND);
       webHtml = new WebHtmlInterface();
        
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result){
            	// Only the page-capture prompt sent from onPageFinished is handled here.
            	// defaultValue holds the page text, and null is stored as "".
            	if ("WEBHTML".equals(message)){
            		webHtml.onAndroidLoadWebPage(defaultValue != null ? defaultValue : "");
            		// Confirming answers the prompt without showing any dialog, and returning true
            		// tells the WebView it has been handled.
            		result.confirm();
            		return true;
            	}
            	return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        
        webview.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url){
            	// Back/Forward enabled state and colour follow the web view's history after every
            	// load, including the intro page.
            	if(webview.canGoBack()){
					btnBack.setEnabled(true);
					btnBack.setTextColor(Color.BLACK);
            	}
				else{
					btnBack.setEnabled(false);
					btnBack.setTextColor(Color.GRAY);
				}
            	if(webview.canGoForward()){
					btnForward.setEnabled(true);
					btnForward.setTextColor(Color.BLACK);
            	}
				else{
					btnForward.setEnabled(false);
					btnForward.setTextColor(Color.GRAY);
				}
				// Runs after each load, including back and forward, and sends textContent plus
				// body innerHTML as the prompt's default value, which refills CurrentHtml.
				webview.loadUrl("javascript:prompt('WEBHTML', document.documentElement.textContent+document.body.innerHTML);");
          } 
       });
       // The intro page is loaded from a string. Its own onPageFinished also fills CurrentHtml, so
       // Import can start even before the user navigates.
       webview.loadData("<html><body><p style=\"text-align:center\"><br><br><br><br>Navigate to webpage for the book(s) you want to import, and press import button. <br>We will scan all ISBN in the webpage, and put those books in your booklist.</p></body></html>", "text/html", null);
		
        btnDone = new Button(mActivity);
        btnDone.setText("Done");
        btnDone.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
        btnNavigate = new Button(mActivity);
        btnNavigate.setText("Go");
        btnNavigate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
        
        btnBack = new Button(mActivity);
        btnBack.setText("<");
        // Both history buttons start disabled and grey until the first onPageFinished sets their
        // real state.
        btnBack.setEnabled(false);
        btnBack.setTextColor(Color.GRAY);
        btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
        btnForward = new Button(mActivity);
        btnForward.setText(">");
        btnForward.setEnabled(false);
        btnForward.setTextColor(Color.GRAY);
        btnForward.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
        
        btnImport = new Button(mActivity);
        btnImport.setText("Import");
        btnImport.setTextColor(Color.BLUE);
        btnImport.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
        
        navigateURL = new EditText(mActivity);
        navigateURL.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
        navigateURL.setHint(" Enter the website with the books you wish to import");
        navigateURL.setInputType(11);
        navigateURL.setImeOptions(EditorInfo.IME_ACTION_GO);
        navigateURL.setSelectAllOnFocus(true);
        navigateURL.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        	{
        		// The IME Go key works the same as the Go button.
        		if(actionId == EditorInfo.IME_ACTION_GO)
        		{
        			OnNavigateButtonPressed();
        		}
        		// Returning false leaves the event unconsumed, so the editor's default action
        		// handling still runs.
        		return false;
        	}
        });
        
        TextView separator1 = new TextView(mActivity);
        separator1.setBackgroundColor(Color.BLACK);
        
        
        TextView separator2 = new TextView(mActivity);
        separator2.setBackgroundColor(Color.BLACK);
               
        LinearLayout actionBarLayout = new LinearLayout(mActivity);
        actionBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
        actionBarLayout.addView(btnDone, 100, 50);
        actionBarLayout.addView(separator1, 100, 50);
        actionBarLayout.addView(btnBack, 50, 50);
        actionBarLayout.addView(btnForward, 50, 50);
        // The other seven views take 100+100+50+50+50+100+150 = 600 px, so the URL field gets the
        // rest of the screen width.
        actionBarLayout.addView(navigateURL, screenWidth-600, 60);
        actionBarLayout.addView(btnNavigate, 50, 50);
        actionBarLayout.addView(separator2, 100, 50);
        actionBarLayout.addView(btnImport, 150, 50);
        
        TextView backgroundLayout = new TextView(mActivity);
        backgroundLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout actionBarOverlapLayout = new RelativeLayout(mActivity);
        // A full-width black strip is stacked under the action bar as its background.
        actionBarOverlapLayout.addView(backgroundLayout, screenWidth, 50);
        actionBarOverlapLayout.addView(actionBarLayout, screenWidth, 50);
        
        LinearLayout webViewActionBarLayout = new LinearLayout(mActivity);
        webViewActionBarLayout.setOrientation(LinearLayout.VERTICAL);
        webViewActionBarLayout.addView(actionBarOverlapLayout, screenWidth, 50);
        // The web view fills the screen below the 50 px action bar.
        webViewActionBarLayout.addView(webview, screenWidth, screenHeight-50);
        
        TextView backView = new TextView(mActivity);
        backView.setBackgroundColor(Color.BLACK);
        progressLayout = new RelativeLayout(mActivity);
        
        progressBar = new ProgressBar(mActivity);
        
        // A rounded rectangle with radius 12 on all corners; 0xAA000033 is a translucent dark fill
        // behind the progress text.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[]{12, 12, 12, 12, 12, 12, 12, 12}, null, null));
        shapeDrawable.getPaint().setColor(0xAA000033);
        shapeDrawable.setBounds(0, 0, 300, 200);        
        TextView backgroundColorView = new TextView(mActivity);
        backgroundColorView.setBackgroundDrawable(shapeDrawable);
       
        progressText = new TextView(mActivity);
        progressText.setTextColor(Color.WHITE);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
        RelativeLayout progressTextLayout = new RelativeLayout(mActivity);
        progressTextLayout.setGravity(Gravity.CENTER);
        progressTextLayout.addView(progressText, 260, progressTextHeight);
        
        importOKButton = new Button(mActivity);
        importOKButton.setText("OK");
        importOKButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
        
        RelativeLayout progressButtonLayout = new RelativeLayout(mActivity);
        progressButtonLayout.setGravity(Gravity.CENTER);
        progressButtonLayout.addView(progressBar, 50, itemHeight);
        progressButtonLayout.addView(importOKButton, 80, itemHeight);
        progressButtonLayout.setPadding(0, itemSpace, 0, 0);
          
        progressLayout.setGravity(Gravity.CENTER);
        // The background, text and button layers all share the same 300 x 180 box, so they are
        // stacked over one another.
        progressLayout.addView(backgroundColorView, 300, progressTextHeight + itemSpace*2);
        progressLayout.addView(progressTextLayout, 300, progressTextHeight + itemSpace*2);
        progressLayout.addView(progressButtonLayout, 300, progressTextHeight + itemSpace*2);
        
     // Book List UI Elements
        ShapeDrawable bookInfoBackgroundLayoutDraw = new ShapeDrawable(new RoundRectShape(new float[]{12, 12, 12, 12, 12, 12, 12, 12}, null, null));
        bookInfoBackgroundLayoutDraw.getPaint().setColor(Color.BLACK);
        TextView bookInfoBackgroundLayout = new TextView(mActivity);
        bookInfoBackgroundLayout.setBackgroundDrawable(bookInfoBackgroundLayoutDraw);
        
        bookListView = new ListView(mActivity);
        // Multiple choice lets isItemChecked on each row record which books the user wants.
        bookListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
        listStatus = new TextView(mActivity);
		listStatus.setTextColor(Color.WHITE);
        listStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
        listStatus.setPadding(10, 10, 10, 10);
		
		Button doneButton = new Button(mActivity);
        doneButton.setText("Done");
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
        Button selectAllButton = new Button(mActivity);
        selectAllButton.setText("All");
        selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
        Button selectNoneButton = new Button(mActivity);
        selectNoneButton.setText("None");
        selectNoneButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * _screenDensity);
		
		LinearLayout bookInfoButtonLayout = new LinearLayout(mActivity);
        bookInfoButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        bookInfoButtonLayout.addView(listStatus, 190, 40);
        bookInfoButtonLayout.addView(selectAllButton, 70, 40);
        bookInfoButtonLayout.addView(selectNoneButton, 70, 40);
        bookInfoButtonLayout.addView(doneButton, 70, 40);
        
        // BookInfo Overall UI Elements
        LinearLayout bookInfoLayout = new LinearLayout(mActivity);
        bookInfoLayout.setOrientation(LinearLayout.VERTICAL);
        bookInfoLayout.addView(bookListView, 420, screenHeight-190);
        bookInfoLayout.addView(bookInfoButtonLayout, 420, 60);
        bookInfoLayout.setPadding(10, 10, 10, 10);
                
        listViewLayout = new RelativeLayout(mActivity);
        listViewLayout.setGravity(Gravity.CENTER);
        // The black backdrop is 10 px taller than the list column, which has its own 10 px
        // padding.
        listViewLayout.addView(bookInfoBackgroundLayout, 420, screenHeight-120);
        listViewLayout.addView(bookInfoLayout, 420, screenHeight-130);
        
        viewLayout = new RelativeLayout(mActivity);
        // Children drawn later sit on top, so the progress and list overlays cover the browser
        // when they are made visible.
        viewLayout.addView(backView, screenWidth, screenHeight);
        viewLayout.addView(webViewActionBarLayout, screenWidth, screenHeight);
        viewLayout.addView(progressLayout, screenWidth, screenHeight);
        viewLayout.addView(listViewLayout, screenWidth, screenHeight);
        // Both overlays start hidden; OnImportButtonPressed, showBookInfo and AddCheckedBooks make
        // them visible.
        progressLayout.setVisibility(View.GONE);
        listViewLayout.setVisibility(View.GONE);
        
        btnNavigate.setOnClickListener(new OnClickListener(){
            public void onClick(View arg0) 
            { 
            	OnNavigateButtonPressed();
            }
        });
        
        btnBack.setOnClickListener(new OnClickListener(){
            public void onClick(View arg0) 
            { 
            	if (!bImportButtonPressed && webview.canGoBack()){
            		webview.goBack();
            		// Clearing the captured page stops Import until onPageFinished reports the
            		// page just navigated to.
            		webHtml.CurrentHtml = "";
            	}
            }
        });

        btnForward.setOnClickListener(new OnClickListener(){
            public void onClick(View arg0) 
            { 
            	if (!bImportButtonPressed && webview.canGoForward()){	
            		webview.goForward();
            		webHtml.CurrentHtml = "";
            	}
            }
        });
        
        btnImport.setOnClickListener(new OnClickListener(){
            public void onClick(View arg0) 
            { 
            	// The flag stops a second scan from starting while one is running.
            	if (!bImportButtonPressed)
            	{	
            		HideKeyboard();
            		OnImportButtonPressed();
            	}
            }
        });
        
        doneButton.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				// Sends the checked books before hideBookInfo, because hideBookInfo clears
				// bookArray on the UI thread.
				AddCheckedBooks();
				hideBookInfo();
			}
        });
        
        selectNoneButton.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if (bookArray != null)
				{
					for (int i = 0; i < bookArray.size(); i++) 
		            {
		                  bookListView.setItemChecked(i, false);
		            }
				}
			}
        });
        
        selectAllButton.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if (bookArray != null)
				{
					for (int i = 0; i < bookArray.size(); i++) 
		            {
						// Only rows whose IsBookAdded is true are checked. AddCheckedBooks also
						// sends only those rows, so checking any other row has no effect.
						if (bookArray.get(i).IsBookAdded) bookListView.setItemChecked(i, true);
		            }
				}
			}
        });
        
        importOKButton.setOnClickListener(new OnClickListener(){
            public void onClick(View arg0) 
            { 
            	// OK appears only on the not-found message, and it unlocks the screen through the
            	// same path used when an import finishes.
            	OnImportBookFinished();
            }
        });
        
        
        // Resets the id that request replies are compared against.
        currentRequestId = 0;
	}
	
	private void OnNavigateButtonPressed()
	{
		if (!bImportButtonPressed){
    		String url = navigateURL.getText().toString();
    		if ( url.length() > 0 ){
    			if (URLUtil.isValidUrl(url))
    			{
    				webview.loadUrl(url);
    				navigateURL.setText(url);
    				webHtml.CurrentHtml = "";
    				HideKeyboard();
    			}
    			else if (URLUtil.isValidUrl("http://" + url))
    			{
    				webview.loadUrl("http://" + url);
    				navigateURL.setText("http://" + url);
    				webHtml.CurrentHtml = "";
    				HideKeyboard();
    			}
    			else if (URLUtil.isValidUrl("http://www." + url))
    			{
    				webview.loadUrl("http://www." + url);
    				navigateURL.setText("http://www." + url);
    				webHtml.CurrentHtml = "";
    				HideKeyboard();
    			}
    		}
    	}
	}
	
	/**
	 * The soft keyboard is tied to the URL field's window, so its token is used to hide it.
	 */
	private final void HideKeyboard()
	{
	    ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
	            navigateURL.getWindowToken(), 0);
	}
	
	/**
	 * Runs on the scan thread. For example, with id 3 an ISBN is sent as "3:9780306406157".
	 */
	private void requestBookInfo(ArrayList<String> listISBN)
	{
		
		// A new empty list is created before any request goes out, so replies to this scan land in
		// it and older lists are dropped.
		bookArray = new ArrayList<BookData>();
		currentRequestId++;
		requestCount = 0;
		for (String isbn : listISBN) 
        {
			requestCount++;
			UnityPlayer.UnitySendMessage("Main Camera", "RequestAddBookWithIsbn", "" + currentRequestId + ":" + isbn);
        }
	}
	
	private void showBookInfo()
	{
		// Show Book Info on View
		if (bookArray != null)
		{	
			// Called from addBookToListView on whatever thread delivers the reply, so the adapter
			// and views are set up on the UI thread.
			mActivity.runOnUiThread(new Runnable(){
	            public void run() 
	            {
					bookListAdapter = new BookAdapter(mActivity, android.R.layout.simple_list_item_multiple_choice, bookArray, bookListView);
		            progressLayout.setVisibility(View.GONE);
		            bookListView.setAdapter(bookListAdapter);
		            listViewLayout.setVisibility(View.VISIBLE);
		            listStatus.setText(bookArray.size() + " ISBN code(s) were found.");
	            }
			});
		}
	}
	
	private void hideBookInfo()
	{
		// Hide Book Info from View
		mActivity.runOnUiThread(new Runnable(){
            public void run() 
            {
            	bookListView.setAdapter(null);
            	listViewLayout.setVisibility(View.GONE);
            	bookArray = null;
            	bookListAdapter = null;
            }
		});
	}
	
	/**
	 * Each reply with the current id adds one BookData; replies with an older id, or arriving
	 * while no list exists, are ignored.
	 */
	public void addBookToListView(int requestID, boolean isBookAdded, String bookID, String bookTitle, String bookCoverURL, String bookIsbn)
	{
		if (AndroidBridge.isDebugBuild)Log.d("Unity", "addBookToListView : requestID");
		if (bookArray != null && requestID == currentRequestId)
		{
			BookData bD = new BookData();
			bD.Isbn = bookIsbn;
			bD.BookId = bookID;
			bD.Title = bookTitle;
			bD.CoverURL = bookCoverURL;       	
			bD.IsInit = true;
			bD.IsBookAdded = isBookAdded;
			bookArray.add(bD);

			// The list appears only after as many replies as requests have arrived; with fewer
			// replies, the progress overlay stays.
			if (bookArray.size() >= requestCount)
			{
				showBookInfo();
			}
		}
	}
	
	public RelativeLayout getViewLayout()
	{
		return viewLayout;
	}
	
	/**
	 * Init attaches no listener to this button, so callers reach it through this getter to handle
	 * it.
	 */
	public Button getDoneButton()
	{
		return btnDone;
	}
	
	public void OnCloseView()
	{
		// The null check makes a second call skip destroy.
		if (webview != null) webview.destroy();
		webview = null;
	}
	
	/**
	 * Counts and sends every checked row whose IsBookAdded is true, then shows the progress
	 * overlay with no OK button. WaitForAddBookRequests receives that count, which is "0" when
	 * nothing is checked.
	 */
	void AddCheckedBooks()
	{
		int bookAdded = 0;
		if (bookArray != null)
		{
			for (int i = 0; i < bookArray.size(); i++) 
	        {
	        	BookData bD = bookArray.get(i);
	            if (bD.IsBookAdded && bookListView.isItemChecked(i))
	            {
	            	bookAdded++;
	            	UnityPlayer.UnitySendMessage("Main Camera", "AddBookToList", bD.BookId);
	            }
	        }
		}
		
		mActivity.runOnUiThread(new Runnable(){
            public void run() 
            {
            	progressLayout.setVisibility(View.VISIBLE);
    			progressText.setText(strRemoveBooks);
    			importOKButton.setVisibility(View.GONE);
    			progressBar.setVisibility(View.VISIBLE);
            }
		});
    	
    	UnityPlayer.UnitySendMessage("Main Camera", "WaitForAddBookRequests", "" + bookAdded);
	}
	
	/**
	 * Runs on the UI thread, so any thread may call it. It clears the import lock and re-enables
	 * the URL field and Done.
	 */
	public void OnImportBookFinished()
	{
		mActivity.runOnUiThread(new Runnable(){
            public void run() 
            {
            	bImportButtonPressed = false;
            	progressLayout.setVisibility(View.GONE);
                navigateURL.setEnabled(true);
                btnDone.setEnabled(true);
            }
		});
	}
	
	/**
	 * Expects 10 or 13 characters. Every character that gets parsed must be a digit, or parseInt
	 * throws NumberFormatException: only an ISBN-10's last character may be X.
	 */
	private final boolean validateISBN(String p_ISBN)
	{
		int isbnLength = p_ISBN.length();
		if (isbnLength == 10)
		{
			// Validate ISBN-10 check digit
			int checkSum = 0;
			// Weights run from 10 down to 2 over the first nine characters. For "0306406152" the
			// sum is 130, 130 % 11 = 9 and 11 - 9 = 2, matching the last digit.
			for ( int i = 10; i > 1; i-- )
			{
				checkSum += Integer.parseInt("" + p_ISBN.charAt(10-i)) * i;
			}
			// A sum divisible by 11 gives 11, which maps to 0; a result of 10 can only match a
			// final X.
			int checkdigit = 11 - checkSum % 11;
			if (checkdigit == 11) checkdigit = 0;
			String strDigit10 =  "" + p_ISBN.charAt(9);
			if (strDigit10.compareToIgnoreCase("X") == 0)
			{
				if (checkdigit == 10) return true;
			}
			else if ( Integer.parseInt(strDigit10) == checkdigit ) return true;
		}
		else if (isbnLength == 13)
		{
			// Only the 978 and 979 prefixes are accepted for 13-digit codes, and an ISBN-13 has no X.
			if ((!p_ISBN.startsWith("978") && !p_ISBN.startsWith("979")) || p_ISBN.indexOf('X') >= 0)
			{
				// The scanner can put an X at index 9 of a 13-character run, and this rejects it
				// before parseInt sees it.
				return false;
			}
			else
			{
				// Validate ISBN-13 check digit
				int checkSum = 0;
				// Weights alternate 1,3 over the first twelve digits. For "9783161484100" the sum
				// is 100, and 10 - 0 = 10 maps to 0, matching the last digit.
				for ( int j = 0; j < 12; j++ )
				{
					int w = 1;
					if ( j % 2 > 0 ) w = 3;
					checkSum += Integer.parseInt("" + p_ISBN.charAt(j)) * w;
				}
				int checkdigit = 10 - checkSum % 10;
				if (checkdigit == 10) checkdigit = 0;
				String strCheckDigit = "" + checkdigit;
				String strActualCheckDigit = "" + p_ISBN.charAt(12);
				// The check digit is compared as a one-character string against the 13th
				// character.
				if (strCheckDigit.compareTo(strActualCheckDigit) == 0) return true;
			}
		}
		return false;
	}
	
	/**
	 * Expects a validated ISBN-10. It drops the old check character, adds 978 in front and
	 * computes the ISBN-13 check digit. For example, "0306406152" gives "978030640615", whose
	 * weighted sum is 93, so the check digit is 7 and the result is "9780306406157".
	 */
	private final String normalizeISBN(String p_ISBN)
	{
		String ISBN13 = "978"+p_ISBN.substring(0, 9);
		int checkSum = 0;
		for ( int j = 0; j < 12; j++ )
		{
			int w = 1;
			if ( j % 2 > 0 ) w = 3;
			checkSum += Integer.parseInt("" + ISBN13.charAt(j)) * w;
		}
		int checkdigit = 10 - checkSum % 10;
		if (checkdigit == 10) checkdigit = 0;
		
		return ISBN13 + checkdigit;
	}
	
	private void OnImportButtonPressed()
	{
		// An empty capture means no page has been reported since the last navigation, so the press
		// is ignored.
		if (webHtml.CurrentHtml.length() > 0)
		{
			bImportButtonPressed = true;
			progressLayout.setVisibility(View.VISIBLE);
			progressText.setText(strSearching);
			importOKButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
            navigateURL.setEnabled(false);
            btnDone.setEnabled(false);
			// The scan runs off the UI thread, so every view change in it is posted back through
			// runOnUiThread or showBookInfo.
			new Thread() {
				public void run() 
				{
					if (AndroidBridge.isDebugBuild)Log.d("Unity", "Searching For ISBN in html");
					ArrayList<String> listISBN = new ArrayList<String>();
					// Reads the captured text once, so later page loads don't affect this scan.
					String html = webHtml.CurrentHtml;
					int pos = 0;
					String sequence = "";
					int length = html.length();
					boolean onSequence = false;
					// Digits are appended to sequence. A hyphen inside a run is skipped, an X is
					// kept only as the tenth character, and any other character ends the run.
					while(pos < length){
						int curDigit = -1;
						String strCurChar = "" + html.charAt(pos);

						// A character that is not a digit throws and leaves curDigit at -1.
						try{
							curDigit = Integer.parseInt(strCurChar);
						}catch(NumberFormatException e)
						{
						}
						
						if (curDigit >= 0 && curDigit <= 9){
							sequence += curDigit;
							onSequence = true;
						}
						else if (onSequence && strCurChar.compareTo("-") != 0){
							// An X after nine digits completes an ISBN-10 candidate. For example,
							// "123456789X" is checked at the next step.
							if (strCurChar.compareToIgnoreCase("X") == 0 && sequence.length() == 9) sequence += "X";
							else{
								onSequence = false;
								sequence = "";
							}
						}
						
						// Checked as the run grows, so a 13-digit run is also tested once at its
						// 10-character prefix; both can be accepted.
						if (sequence.length() == 10 || sequence.length() == 13){
							if (AndroidBridge.isDebugBuild)Log.d("Unity", "Sequence Found : " + sequence);
							
							boolean isValidISBN = validateISBN(sequence);
							
							if (isValidISBN)
							{
								String verifiedISBN =  sequence;
								if (verifiedISBN.length() == 10)
								{
									// Normalize to ISBN13
									verifiedISBN = normalizeISBN(verifiedISBN);
									if (AndroidBridge.isDebugBuild)Log.d("Unity", "ISBN normalized : " + verifiedISBN);
								}
								
								if (AndroidBridge.isDebugBuild)Log.d("Unity", "ISBN validated!");
								// Check if not already added
								boolean timeToAdd = true;
								// A linear search keeps each normalized ISBN-13 only once per
								// scan.
								Iterator<String> listISBNIter = listISBN.iterator();
								while (listISBNIter.hasNext()) 
								{
									String strISBN = listISBNIter.next();
									if (strISBN.compareTo(verifiedISBN) == 0)
									{
										timeToAdd = false;
										break;
									}
								}
								if (timeToAdd)
								{
									listISBN.add(verifiedISBN);
									if (AndroidBridge.isDebugBuild)Log.d("Unity", "Added " + verifiedISBN);
								}
							}
						}
						
						// Runs are capped at 13 characters; the next character starts a new run.
						if (sequence.length() >= 13){
							onSequence = false;
							sequence = "";
						}
						
						pos++;     
					}
					
					// With no matches, the message and OK button are shown, and OK clears the
					// lock.
					if (listISBN.isEmpty()){
						mActivity.runOnUiThread(new Runnable(){
                            public void run() 
                            {
                            	progressText.setText(strNotFound);
                    			importOKButton.setVisibility(View.VISIBLE);
                    			progressBar.setVisibility(View.GONE);
                            }
						});
						
					}else requestBookInfo(listISBN);
				}
			}.start(); 
		}
	}
	
	/**
	 * Status text shown in the progress box by the scan and by AddCheckedBooks.
	 */
	String strSearching = "Loading book data from your search engine. Please Wait...";
	String strNotFound = "There were no ISBN 13 strings found on this website.";
	String strRemoveBooks = "Importing books to your book list. Please Wait...";
}
