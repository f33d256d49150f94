/*
 * Checks the edge cases behind the bridge calls: which strings the import scan keeps, and how
 * stale scan replies and early or cancelled clicks are handled. It also covers what logout clears,
 * when the review screen refuses to publish, and what a device matched by IsNookDevice may open.
 * It ends with how cover caching and text images deal with odd sizes or undecodable bytes. Tests
 * use the BridgeFixture helpers and read results from the messages sent to Unity.
 */
package com.alvoro.bookand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The rules, branches and error paths behind those calls. */
public class BridgeRulesTest extends BridgeFixture {

	@Test
	public void importScanKeepsValidIsbnsOnceAsIsbn13() throws Exception {
		View root = openImport();
		// ISBN-10 turned into ISBN-13 and met again as ISBN-13, an X check digit, hyphens, a check
		// digit of 0, a wrong check digit, a prefix other than 978 or 979 and a 978 run with X tenth.
		reportPageText(root, "ISBN 0-306-40615-2, again 978-0-306-40615-7; 080442957X; "
				+ "ISBN-13: 978-3-16-148410-0; bad 0306406153 and 9770306406157 and 978030640X123.");
		// By the 1-3 weighting, 978080442957 sums to 117, so its check digit is 3. The ISBN-10
		// ending in X therefore becomes 9780804429573.
		click(root, "Import");
		// Only three distinct ISBNs remain. The converted code met again counts once, and the
		// wrong check digit, the 977 prefix and the misplaced X are all dropped.
		await(() -> unity().size() == 3);
		assertEquals(Arrays.asList("Main Camera.RequestAddBookWithIsbn(1:9780306406157)",
				"Main Camera.RequestAddBookWithIsbn(1:9780804429573)",
				"Main Camera.RequestAddBookWithIsbn(1:9783161484100)"), unity());
	}

	@Test
	public void importWithoutIsbnShowsNotFoundAndOkUnlocks() throws Exception {
		View root = openImport();
		// Import before any page text has been reported changes nothing visible: Done stays
		// enabled and OK stays hidden.
		click(root, "Import");
		assertTrue(text(root, "Done").isEnabled());
		assertFalse(text(root, "OK").isShown());

		// Phone numbers and dates contain no valid ISBN, so the scan ends with the not-found text.
		reportPageText(root, "Call 555-1234 on 2024-01-01");
		click(root, "Import");
		// Done is disabled while the scan runs. Clicking OK after the not-found text enables it
		// again, and nothing is sent to Unity.
		assertFalse(text(root, "Done").isEnabled());
		await(() -> text(root, "There were no ISBN 13 strings found on this website.") != null && text(root, "OK").isShown());
		click(root, "OK");
		await(() -> text(root, "Done").isEnabled());
		assertFalse(text(root, "OK").isShown());
		assertEquals(Collections.emptyList(), unity());
	}

	@Test
	public void importDropsRepliesToAnOlderScan() throws Exception {
		View root = openImport();
		reportPageText(root, "0-306-40615-2");
		click(root, "Import");
		// Each Import starts a new scan with a higher number, so the second scan sends 2 as its
		// prefix.
		await(() -> unity().size() == 1);
		bridge.OnImportBookFinished();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		reportPageText(root, "978-3-16-148410-0");
		click(root, "Import");
		await(() -> unity().size() == 2);
		assertEquals("Main Camera.RequestAddBookWithIsbn(2:9783161484100)", unity().get(1));

		// A reply carrying the old scan number 1 is ignored, so no found-count line appears.
		bridge.OnImportBookResult(1, true, "old", "Old Book", "http://127.0.0.1:9/none", "9780306406157");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(text(root, "1 ISBN code(s) were found."));
		// The reply carrying the current number 2 is accepted and shows the count.
		bridge.OnImportBookResult(2, true, "new", "New Book", "http://127.0.0.1:9/none", "9783161484100");
		await(() -> text(root, "1 ISBN code(s) were found.") != null);
	}

	@Test
	public void postWaitsForScreenshotWhenPressedFirst() throws Exception {
		bridge.openPostToWindow(0, 0, 500, 400, "Twitter");
		PopupWindow post = popup();
		// While the first post window is showing, a second open sends no request, so only one
		// message is listed.
		bridge.openPostToWindow(0, 0, 500, 400, "Facebook");
		assertEquals(Arrays.asList("GUI.OnGetScreenshotPixels(Twitter)"), unity());

		views(post.getContentView(), EditText.class).get(0).setText("Later");
		// Pressing Post before the screenshot arrives leaves the window open and sends nothing
		// yet.
		click(post.getContentView(), "Post");
		assertTrue(post.isShowing());
		assertEquals(1, unity().size());
		String shot = File.createTempFile("shot", ".jpg").getPath();
		// The screenshot arriving on Unity's thread completes the pending post and removes the
		// window.
		fromUnity(() -> bridge.createScreenshotFromPixels(new int[4], 2, 2, shot, "Twitter"));
		assertEquals("GUI.OnPostScreenshot(Twitter:Later)", unity().get(1));
		assertFalse(post.getContentView().isAttachedToWindow());

		// Cancel while the window still shows "Loading...": the screenshot that comes later has no preview.
		bridge.openPostToWindow(0, 0, 500, 400, "Twitter");
		click(popup().getContentView(), "Cancel");
		// The late screenshot sends nothing, so the count stays at 3: two requests and one post.
		fromUnity(() -> bridge.createScreenshotFromPixels(new int[4], 2, 2, shot, "Twitter"));
		assertEquals(3, unity().size());
	}

	@Test
	public void logoutClearsCookiesAndFacebookToken() {
		SharedPreferences prefs = unityActivity.getPreferences(Context.MODE_PRIVATE);
		// access_token and access_expires are the keys logout must clear. name stands for any
		// other preference, which must survive.
		prefs.edit().putString("access_token", "t").putLong("access_expires", 1L).putString("name", "kept").commit();
		CookieManager.getInstance().setCookie("http://facebook.example", "session=1");
		bridge.openPostToWindow(0, 0, 500, 400, "Facebook");
		// Logout in the post window also clears cookies, sends OnLogoutSNS and closes the window.
		click(popup().getContentView(), "Logout");
		assertFalse(prefs.contains("access_token") || prefs.contains("access_expires"));
		assertEquals("kept", prefs.getString("name", null));
		assertNull(CookieManager.getInstance().getCookie("http://facebook.example"));
		assertEquals("GUI.OnLogoutSNS(Facebook)", unity().get(1));
		assertFalse(popup().isShowing());
	}

	@Test
	public void pinLoginSendsPinOnlyFromAuthPage() {
		// The false flag selects the PIN flow. Closing before the auth page is reached sends
		// nothing.
		bridge.openLoginWindow(0, 0, 400, 300, "http://login.example/", "http://app.example/pin", false, "Twitter");
		click(popup().getContentView(), "Close");
		assertEquals(Collections.emptyList(), unity());

		bridge.openLoginWindow(0, 0, 400, 300, "http://login.example/", "http://app.example/pin", false, "Twitter");
		PopupWindow login = popup();
		View root = login.getContentView();
		WebView web = views(root, WebView.class).get(0);
		// Reaching the auth address shows a PIN field instead of closing. Done then sends the
		// service name and the PIN.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://app.example/pin?oauth_token=x");
		assertTrue(login.isShowing());
		assertTrue(text(root, "    Enter PIN : ").isShown());
		views(root, EditText.class).get(0).setText("1234");
		click(root, "Done");
		assertEquals(Arrays.asList("GUI.OnSnsLoginWindowClosed(Twitter:1234)"), unity());
		assertFalse(login.isShowing());
	}

	@Test
	public void publishNeedsReviewBodyAndCancelSendsNothing() {
		ComposeReview.SetReviewData("Title", "", "3");
		ComposeReview review = openReview().get();
		// An empty body raises an alert, keeps the screen open and sends nothing.
		click(review.getViewLayout(), "Publish");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Review Contents", shadowOf(alert).getTitle());
		assertFalse(review.isFinishing());
		assertEquals(Collections.emptyList(), unity());

		review.reviewBody.setText("Good.");
		// The rating is passed on as text, so 5 becomes "5.0".
		review.rating.setRating(5);
		click(review.getViewLayout(), "Publish");
		assertEquals(Arrays.asList("GUI.OnAndroidReviewSave(publish)"), unity());
		assertEquals("Title", ComposeReview._reviewTitle);
		assertEquals("5.0", ComposeReview._rating);

		review = openReview().get();
		review.reviewBody.setText("Draft");
		// Cancel finishes without a message, but the draft is still kept in _reviewBody.
		click(review.getViewLayout(), "Cancel");
		assertTrue(review.isFinishing());
		assertEquals(1, unity().size());
		assertEquals("Draft", ComposeReview._reviewBody);
	}

	@Test
	public void nookOpensOnlyTheAppSiteAndNoReviewImport() {
		// This product name makes IsNookDevice true. openWebView then shows no popup for other
		// addresses and opens only the app's own site.
		ShadowBuild.setProduct("NOOK_COLOR");
		bridge.openWebView(0, 0, 300, 200, "http://other.example/");
		assertNull(popup());
		bridge.openWebView(0, 0, 300, 200, "http://www.appsite.example/help");
		assertTrue(popup().isShowing());

		ComposeReview.SetReviewData("", "", "0");
		ComposeReview review = openReview().get();
		// On that device, Import From Web gives a "Not Available" alert and the web view stays
		// hidden.
		click(review.getViewLayout(), "Import From Web");
		assertEquals("Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(review.webview.isShown());
	}

	@Test
	public void coverCacheSizesAndBadImages() throws Exception {
		File cache = coverCache();
		// A back of 90 by 140 gives a BackAndSide 90 + 12 = 102 wide and 140 high, while
		// FrontAndSide keeps the front's height of 150.
		bridge.Generate3DCover("a", png(100, 150, Color.RED), png(90, 140, Color.BLUE), png(10, 150, Color.GREEN), png(12, 128, Color.GRAY), 1);
		// A landscape 450 by 300 front gets 128 on its longer side and 300 × 128 / 450 = 85 on the
		// other.
		bridge.CacheBookThumbnail("b", png(450, 300, Color.RED), png(20, 128, Color.GRAY));
		// Bytes that decode to no image still produce the callback, but no FrontAndSide file is
		// written.
		bridge.Generate3DCover("c", new byte[] {1, 2, 3}, new byte[1], new byte[1], new byte[1], 1);
		// Three callbacks are expected, one per cover, including the failed one.
		await(() -> unity().size() == 3);
		assertEquals(150, decode(new File(cache, "covers/aFrontAndSide.1")).getHeight());
		Bitmap backAndSide = decode(new File(cache, "covers/aBackAndSide.1"));
		assertEquals(102, backAndSide.getWidth());
		assertEquals(140, backAndSide.getHeight());
		Bitmap front = decode(new File(cache, "covers/bFront.0"));
		assertEquals(128, front.getWidth());
		assertEquals(85, front.getHeight());
		assertTrue(unity().contains("AppManager.CallCoverLoadCallback(c)"));
		assertFalse(new File(cache, "covers/cFrontAndSide.1").exists());
	}

	@Test
	public void photoPickerCancelSendsNothing() {
		bridge.openPhotoPicker();
		PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, shadowOf(unityActivity).getNextStartedActivity()).setup().get();
		// A cancel with no data sends nothing, and the picker still finishes.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Collections.emptyList(), unity());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void textImageShrinksLongTextToFit() throws Exception {
		File out = File.createTempFile("text", ".png");
		// A long title in a short 300 by 60 image still leaves white text pixels, so the text is
		// drawn rather than dropped.
		bridge.createImageFromText("The Complete Works of William Shakespeare", 300, 60, out.getPath());
		Bitmap image = decode(out);
		assertEquals(300, image.getWidth());
		assertTrue(countWhite(image) > 0);
	}

	/**
	 * Opens the import popup at 800 by 600 and returns its content view for the finder and click
	 * helpers.
	 */
	private View openImport() {
		bridge.openImportView(800, 600);
		return popup().getContentView();
	}
}
