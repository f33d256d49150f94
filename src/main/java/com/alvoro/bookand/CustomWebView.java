/*
 * Passes touches to WebView's own handling, reporting one as consumed only if that handling
 * consumed it and the book view's bImportButtonPressed is false.
 */
package com.alvoro.bookand;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

class CustomWebView extends WebView {
    ImportBookView _bookView; 
    
    public CustomWebView(Context context, ImportBookView bookView) {
        super(context);
        
        _bookView = bookView;
    }
    
    public boolean onTouchEvent(MotionEvent ev) {
    	return super.onTouchEvent(ev) && !_bookView.bImportButtonPressed;
    }
}
