/*
 * Mutable record of one book's text, cover URL, flags and bitmap.
 */
package com.alvoro.bookand;

import android.graphics.Bitmap;

class BookData 
{
	public String BookId;
	public String Title;
	public String Isbn;
	public String CoverURL;
	public boolean IsInit;
	public boolean IsBookAdded;
	public Bitmap	CoverImage;
}
