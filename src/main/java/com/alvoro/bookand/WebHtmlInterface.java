package com.alvoro.bookand;

class WebHtmlInterface {
	
	/**
	 * Starts empty; Import stays inactive until a page reports its text.
	 */
	public String CurrentHtml;
	
	public WebHtmlInterface(){
		CurrentHtml = "";
	}
	
    /** Called with the page text reported by the page's JavaScript. */
    public void onAndroidLoadWebPage(String strHtml){
    	CurrentHtml = strHtml;
    }
}
