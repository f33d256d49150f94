/*
 * Feeds a ListView one row per BookData, each a BookItemLayout pairing a cover image with a
 * multiple-choice checkbox. On a book's first draw, flagged by IsInit, getView starts a background
 * cover download and copies IsBookAdded into the list's checked state. The download thread writes
 * the bitmap into the shared BookData, then requests a redraw on the UI thread so the next getView
 * shows the cover.
 */
package com.alvoro.bookand;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

class BookAdapter extends ArrayAdapter<BookData> {
    private ArrayList<BookData> items;
    private ListView bookListView;
	private Activity mActivity;

    public BookAdapter(Context context, int textViewResourceId, ArrayList<BookData> items, ListView a_bookListView) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.mActivity = (Activity)context;
        this.bookListView = a_bookListView;
    }
    
    /**
     * Returns false so the list asks isEnabled row by row.
     */
    public boolean areAllItemsEnabled()
    {
    	return false;
    }
	
	/**
	 * A row is selectable only if its book is marked added; a null entry is disabled.
	 */
	public boolean isEnabled(int position)
    {
    	BookData o = items.get(position);
    	if( o != null )
    	{
    		return o.IsBookAdded;
    	}
    	else
    		return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	BookData o = items.get(position);
    	BookItemLayout bookitemlayout = null;
        // A recycled BookItemLayout is reused; otherwise a new row is built with a padded 80 by
        // 100 cover beside 320 by 100 checkbox text.
        if (convertView instanceof BookItemLayout) {
        	bookitemlayout = (BookItemLayout)convertView;
        } 
        else 
        {
        	LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
        	CheckedTextView checkbox = (CheckedTextView)inflater.inflate( android.R.layout.simple_list_item_multiple_choice, null);
        
        	ImageView bookcover = new ImageView(mActivity);
        	bookcover.setPadding(10, 10, 10, 10);
	        bookitemlayout = new BookItemLayout(mActivity, bookcover, checkbox);
	        
	        bookitemlayout.addView(bookcover, 80, 100);
        	bookitemlayout.addView(checkbox, 320, 100);
        }
        if (o != null) {
        	String s = o.Title;
        	// A 40-character title shows its first 35 characters followed by " ... ".
        	if( s.length() > 35 )
        	{
        		s = s.substring(0, 35);
        		s += " ... ";
        	}
        	bookitemlayout.setText( s + "\n" + o.Isbn );
        	// IsInit is cleared first so the download and checked-state sync happen once per book,
        	// although getView runs again after every redraw.
        	if( o.IsInit)
        	{
        		o.IsInit = false;
        		downloadCoverFromWeb(position, o, this);
        		
        		if( AndroidBridge.isDebugBuild ) 
        			Log.d("Unity", "Book Init at " + position + " : " + o.IsBookAdded );
        		this.bookListView.setItemChecked(position, o.IsBookAdded);
        	}
        	// CoverImage stays null until the download finishes; its notifyDataSetChanged calls
        	// getView again, which then sets the bitmap.
        	bookitemlayout.setCoverImage( o.CoverImage );
        }
        return bookitemlayout;
    }
    
	void downloadCoverFromWeb( int position, final BookData targetData, final BookAdapter bookAdapter)
	{

        Thread thread = new Thread() {
            @Override
            public void run() {
		        HttpURLConnection connection = null;
		        try
		        {
		        	URL newurl = new URL(  targetData.CoverURL );
		        	connection = (HttpURLConnection) newurl.openConnection();
		        	InputStream inputStream = connection.getInputStream();
		        
					Bitmap cover = BitmapFactory.decodeStream( inputStream );
					targetData.CoverImage = cover;
					
					// Adapter changes must be announced on the UI thread, not the download thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
			   			public void run() 
			   			{
							bookAdapter.notifyDataSetChanged();
			   			}
					});
					 	           	
		        }
		        catch( Exception e )
		        {
		        }
		        finally
		        {
		        	// Any failure while fetching or decoding leaves CoverImage as it was; the
		        	// connection is closed either way.
		        	if( connection != null ) connection.disconnect();
		        }
            }
        };
        thread.start();
	}
    
}
