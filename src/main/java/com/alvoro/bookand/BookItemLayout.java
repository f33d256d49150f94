/*
 * A horizontal list row holding a cover ImageView and a CheckedTextView, implementing Checkable by
 * passing each call to the checkbox so the ListView's choice state shows there. Without a
 * checkbox, the check methods do nothing and report unchecked.
 */
package com.alvoro.bookand;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

class BookItemLayout extends LinearLayout implements Checkable
{
    public BookItemLayout(Context context, ImageView coverImage, CheckedTextView checkbox)
    {
        super(context);
		this.mActivity = (Activity) context;
        this._checkbox = checkbox;
        this._bookCover = coverImage;
    }

    public boolean isChecked()
    {
        return _checkbox != null? _checkbox.isChecked(): false;
    }

    public void setChecked(boolean checked)
    {
    	if( _checkbox != null )
    		_checkbox.setChecked(checked);
    }

    public void toggle()
    {
    	if( _checkbox != null )
    		_checkbox.toggle();
    }

    public void setCoverImage(final Bitmap bmp)
    {
    	// Posted through the Activity so the bitmap is set on the UI thread; a null bitmap clears
    	// the image.
    	mActivity.runOnUiThread(new Runnable() {
			@Override
   			public void run() 
   			{
        		if( _bookCover != null )
        		{
        			_bookCover.setImageBitmap(bmp);
        		}
   			}
		});
    	
    	 	           	
    }
    
    public void setText( String s )
    {
    	if( _checkbox != null )
    	{
    		_checkbox.setText(s);
    		// Size is 14 raw pixels, not scaled by screen density.
    		_checkbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);
    	}
    }

    private CheckedTextView _checkbox;
    private ImageView _bookCover;
	private Activity mActivity;
}
