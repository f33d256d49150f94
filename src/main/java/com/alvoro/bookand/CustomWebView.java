package com.alvoro.bookand;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

class CustomWebView extends WebView {
    ImportBookView _bookView; 
    
    public CustomWebView(Context context, ImportBookView autoScrap) {
        super(context);
        
        _bookView = autoScrap;
    }
    
    public boolean onTouchEvent(MotionEvent ev) {
    	return super.onTouchEvent(ev) && !_bookView.bImportButtonPressed;
    }
}
