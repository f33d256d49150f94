/*
 * Exercises each call that Unity's scripts make on the plug-in, one test per call, through the
 * helpers of BridgeFixture. Each test drives AndroidBridge, ComposeReview, WebViewActivity or
 * PickPhotoActivity the way Unity would. It then reads the outcome from what Robolectric records:
 * the popup or activity that was started, the files that were written and the messages that
 * reached Unity, which unity() lists as "GameObject.Method(message)". Work that finishes on other
 * threads, such as cover downloads and cover caching, is waited for with await.
 */
package com.alvoro.bookand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** One test for each thing Unity's scripts ask of the plug-in, called the way they call it. */
public class BridgeJobsTest extends BridgeFixture {

	@Test
	public void bridgeSessionRunsOnUnityActivity() {
		// The bridge works on the activity that Unity placed in UnityPlayer.currentActivity before
		// creating it.
		assertSame(unityActivity, bridge.GetMainActivity());
		bridge.OnApplicationClose();
		List<ShadowLog.LogItem> flurry = ShadowLog.getLogsForTag("Flurry");
		// Creating the bridge logs a session start, and OnApplicationClose logs its end, so
		// exactly two entries are expected under that tag.
		assertEquals(2, flurry.size());
		assertTrue(flurry.get(0).msg.startsWith("session started"));
		assertTrue(flurry.get(1).msg.startsWith("session ended"));
	}

	@Test
	public void deviceFacts() {
		assertFalse(bridge.IsNookDevice());
		// The product name set here is one that IsNookDevice matches, while the default emulated
		// product is not.
		ShadowBuild.setProduct("NOOK_HD");
		assertTrue(bridge.IsNookDevice());
		// The timeout is read from system settings. Unset gives 0, and 1500 milliseconds gives 1,
		// so the result is in whole seconds with the fraction dropped.
		assertEquals(0, bridge.GetSystemScreenTimeout());
		Settings.System.putInt(unityActivity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1500);
		assertEquals(1, bridge.GetSystemScreenTimeout());
		assertTrue(bridge.isOnline());
		// With no active network, isOnline reports false.
		shadowOf((ConnectivityManager) unityActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(bridge.isOnline());
	}

	@Test
	public void debugBuildLogsUncaughtExceptionsOnce() {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		try {
			// A second OnDebugBuild call must leave the first handler in place, so the handler is
			// installed only once.
			bridge.OnDebugBuild();
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			bridge.OnDebugBuild();
			assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
			// The handler logs the exception's text first, then a stack line that names the method
			// that was running.
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
			assertEquals("EXCEPTION >> java.lang.IllegalStateException: boom", logs.get(0).msg);
			assertTrue(logs.get(1).msg.contains(":: debugBuildLogsUncaughtExceptionsOnce ::"));
		} finally {
			// Restores the JVM-wide handler so that later tests don't inherit this one.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void webPopupShowsPageAndCloses() throws Exception {
		// Position and size come first, then the address that the popup's WebView loads.
		bridge.openWebView(10, 20, 300, 200, "http://books.example/");
		PopupWindow page = popup();
		assertEquals("http://books.example/", shadowOf(views(page.getContentView(), WebView.class).get(0)).getLastLoadedUrl());
		click(page.getContentView(), "Close");
		assertFalse(page.isShowing());

		// This popup wraps the address in an iframe page that is loaded as data, rather than
		// loading the address directly.
		bridge.openAmazonReview(0, 0, 300, 200, "http://reviews.example/");
		PopupWindow review = popup();
		String html = shadowOf(views(review.getContentView(), WebView.class).get(0)).getLastLoadData().data;
		assertTrue(html, html.contains("<iframe src=\"http://reviews.example/\" width=\"100%\" height=\"100%\" frameborder=\"0\">"));
		// Opening another popup dismisses the one already showing.
		bridge.openWebView(0, 0, 300, 200, "http://books.example/");
		assertFalse(review.isShowing());
		assertTrue(popup().isShowing());
		// The call runs on a thread of its own, as Unity's calls do. The close takes effect once
		// the main looper is idled, after which the view is detached.
		fromUnity(bridge::closePopupWindow);
		assertFalse(popup().getContentView().isAttachedToWindow());
	}

	@Test
	public void webViewActivityShowsPageAndHome() {
		// The two-argument form sets URL and HomeURL, then starts WebViewActivity, which the test
		// builds from the intent recorded on Unity's activity.
		bridge.launchWebViewActivity("http://a.example/", "http://home.example/");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(unityActivity).getNextStartedActivity()).setup().get();
		View root = page.findViewById(android.R.id.content);
		WebView web = views(root, WebView.class).get(0);
		assertEquals("http://a.example/", shadowOf(web).getLastLoadedUrl());
		click(root, "Home");
		assertEquals("http://home.example/", shadowOf(web).getLastLoadedUrl());
		click(root, "Close");
		assertTrue(page.isFinishing());

		// With only a page address given, HomeURL ends up empty, which hides the Home button.
		bridge.launchWebViewActivity("http://b.example/");
		page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(unityActivity).getNextStartedActivity()).setup().get();
		root = page.findViewById(android.R.id.content);
		assertEquals("http://b.example/", shadowOf(views(root, WebView.class).get(0)).getLastLoadedUrl());
		assertEquals(View.GONE, text(root, "Home").getVisibility());
	}

	@Test
	public void composeReviewShowsBookAndSaves() throws Exception {
		// The book details are static and are set before the review screen opens, as Unity does.
		ComposeReview.SetTitle("Dune");
		ComposeReview.SetAuthor("Frank Herbert");
		ComposeReview.SetIsbn("9780441013593");
		// The cover address comes from the loopback server, and the image is loaded off the main
		// thread, hence the await for the drawable below.
		ComposeReview.SetCoverImage(serve(png(30, 45, Color.RED)), 60, 90);
		ComposeReview.SetReviewData("Spice", "", "4");
		ActivityController<ComposeReview> controller = openReview();
		ComposeReview review = controller.get();
		View root = review.getViewLayout();
		assertNotNull(text(root, "Dune"));
		// Each label and its value share one text view, separated by a newline.
		assertNotNull(text(root, "Author\nFrank Herbert"));
		assertNotNull(text(root, "ISBN\n9780441013593"));
		ImageView cover = views(root, ImageView.class).get(0);
		await(() -> cover.getDrawable() != null);

		review.reviewBody.setText("Worth it.");
		click(root, "Save For Later");
		// Saving sends exactly one message and copies the typed body into the static _reviewBody.
		assertEquals(Arrays.asList("GUI.OnAndroidReviewSave(save)"), unity());
		assertEquals("Worth it.", ComposeReview._reviewBody);
		assertTrue(review.isFinishing());
		// FadeInScreen is sent when the activity is destroyed, so it is the second message, after
		// the save.
		controller.pause().stop().destroy();
		assertEquals("GUI.FadeInScreen(null)", unity().get(1));
	}

	@Test
	public void importFromWebAppendsClipboardToReview() {
		// The middle argument is the existing review body, which the import then extends.
		ComposeReview.SetReviewData("", "First line", "0");
		ComposeReview review = openReview().get();
		View root = review.getViewLayout();
		click(root, "Import From Web");
		assertTrue(review.webview.isShown());
		review.navigateURL.setText("books.example");
		click(root, "Go");
		assertEquals("http://books.example", shadowOf(review.webview).getLastLoadedUrl());
		// The back flag is set before a page-finished event, so the "<" click that follows reaches
		// goBack once.
		shadowOf(review.webview).setCanGoBack(true);
		shadowOf(review.webview).getWebViewClient().onPageFinished(review.webview, "http://books.example");
		click(root, "<");
		assertEquals(1, shadowOf(review.webview).getGoBackInvocations());

		((ClipboardManager) review.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "Quoted"));
		// Import appends the clipboard text on a new line and hides the web view again.
		click(root, "Import");
		assertEquals("First line\nQuoted", review.reviewBody.getText().toString());
		assertFalse(review.webview.isShown());
		// On the current API level, a JavaScript interface named GETSELECTION is added to the web
		// view.
		assertNotNull(shadowOf(review.webview).getJavascriptInterface("GETSELECTION"));

		// Before Android 4.2 a page's script reaches every method of an added object.
		int sdk = Build.VERSION.SDK_INT;
		// On API 16 no interface is added. SDK_INT is restored in the finally block so that other
		// tests see the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
		try {
			assertNull(shadowOf(openReview().get().webview).getJavascriptInterface("GETSELECTION"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void importBooksFromPage() throws Exception {
		// Opens the import popup at 800 by 600. The address field, Go, Import and both Done
		// buttons all live in its content view.
		bridge.openImportView(800, 600);
		PopupWindow window = popup();
		View root = window.getContentView();
		views(root, EditText.class).get(0).setText("shop.example/Books?Id=Dune");
		click(root, "Go");
		assertEquals("http://shop.example/Books?Id=Dune", shadowOf(views(root, WebView.class).get(0)).getLastLoadedUrl());
		// The page text arrives through the injected prompt, and Import then scans it for ISBNs.
		reportPageText(root, "ISBN 0-306-40615-2 and 978-3-16-148410-0");
		click(root, "Import");
		// Each ISBN found is sent in its own message with the scan number 1 in front. The ISBN-10
		// comes back in its ISBN-13 form: 978030640615 weighs to 93 by the 1-3 rule, giving check
		// digit 7.
		await(() -> unity().size() == 2);
		assertEquals(Arrays.asList("Main Camera.RequestAddBookWithIsbn(1:9780306406157)",
				"Main Camera.RequestAddBookWithIsbn(1:9783161484100)"), unity());

		String cover = serve(png(20, 30, Color.BLUE));
		// Unity replies per book with the scan number, a flag, an id, a title, a cover address and
		// the ISBN.
		bridge.OnImportBookResult(1, true, "b1", "First Book", cover, "9780306406157");
		bridge.OnImportBookResult(1, false, "b2", "Second Book", cover, "9783161484100");
		ListView list = views(root, ListView.class).get(0);
		// Rows and covers appear asynchronously, so the test waits for both rows and for the
		// second row's cover.
		await(() -> list.getChildCount() == 2 && views(list, ImageView.class).get(1).getDrawable() != null);
		assertTrue(text(root, "2 ISBN code(s) were found.").isShown());
		assertTrue(list.isItemChecked(0));
		click(root, "None");
		assertFalse(list.isItemChecked(0));
		// All checks the first row but not the second, whose reply came with false.
		click(root, "All");
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));

		// The second Done button (index 1) adds the checked books. It sends one AddBookToList for
		// b1, then WaitForAddBookRequests with the count 1.
		click(root, "Done", 1);
		assertEquals(Arrays.asList("Main Camera.AddBookToList(b1)", "Main Camera.WaitForAddBookRequests(1)"), unity().subList(2, 4));
		// Once Unity reports that the adds are finished, the first Done button is enabled;
		// clicking it sends OnBookImportComplete and closes the popup.
		bridge.OnImportBookFinished();
		await(() -> text(root, "Done").isEnabled());
		click(root, "Done");
		assertEquals("Main Camera.OnBookImportComplete()", unity().get(4));
		assertFalse(window.isShowing());
	}

	@Test
	public void photoPickerCopiesPictureForUnity() throws Exception {
		// The bridge starts PickPhotoActivity. The test builds that activity from the recorded
		// intent and checks that it asks for any image.
		bridge.openPhotoPicker();
		ActivityController<PickPhotoActivity> controller = Robolectric.buildActivity(PickPhotoActivity.class, shadowOf(unityActivity).getNextStartedActivity());
		PickPhotoActivity picker = controller.setup().get();
		Intent ask = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, ask.getAction());
		assertEquals("image/*", ask.getType());

		byte[] picture = png(4, 4, Color.GREEN);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The content resolver returns the picture for this address, as if the user had picked it.
		shadowOf(picker.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
		shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(uri));
		// The path is taken out of "GUI.OnPhotoPicked(path)". It must lie in the picker's cache
		// directory and hold the same bytes as the picture.
		String path = unity().get(0).replaceFirst("^GUI\\.OnPhotoPicked\\((.*)\\)$", "$1");
		assertTrue(path.startsWith(picker.getCacheDir().getPath()));
		assertArrayEquals(picture, Files.readAllBytes(new File(path).toPath()));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void textImageFillsTheSize() throws Exception {
		File out = File.createTempFile("text", ".png");
		// Takes the text, width, height and output path. The image must be exactly that size and
		// contain white text pixels.
		bridge.createImageFromText("A Tale of Two Cities", 320, 120, out.getPath());
		Bitmap image = decode(out);
		assertEquals(320, image.getWidth());
		assertEquals(120, image.getHeight());
		assertTrue(countWhite(image) > 200);
	}

	@Test
	public void tempThumbnailDrawsTextOverImage() throws Exception {
		File out = File.createTempFile("thumb", ".png");
		// The thumbnail keeps the image's size. The pixel near the bottom-left corner stays red,
		// while white pixels show the drawn text.
		bridge.createTempThumbnail("Emma", out.getPath(), png(90, 120, Color.RED));
		Bitmap thumb = decode(out);
		assertEquals(90, thumb.getWidth());
		assertEquals(120, thumb.getHeight());
		assertEquals(Color.RED, thumb.getPixel(2, 118));
		assertTrue(countWhite(thumb) > 10);
	}

	@Test
	public void oauthLoginClosesAtAuthUrl() {
		// The true flag selects the flow in which the window closes on its own once it reaches the
		// auth address.
		bridge.openLoginWindow(0, 0, 400, 300, "http://login.example/", "http://app.example/auth", true, "Facebook");
		PopupWindow login = popup();
		WebView web = views(login.getContentView(), WebView.class).get(0);
		assertEquals("http://login.example/", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://login.example/form");
		assertTrue(login.isShowing());
		// A finished page that starts with the auth address closes the window. It sends the
		// service name and the full address, joined by a colon.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://app.example/auth?code=42");
		assertFalse(login.isShowing());
		assertEquals(Arrays.asList("GUI.OnSnsLoginWindowClosed(Facebook:http://app.example/auth?code=42)"), unity());
	}

	@Test
	public void postScreenshotToService() throws Exception {
		// Opening the post window asks Unity for screen pixels, tagged with the service name.
		bridge.openPostToWindow(0, 0, 500, 400, "Twitter");
		PopupWindow post = popup();
		assertEquals(Arrays.asList("GUI.OnGetScreenshotPixels(Twitter)"), unity());
		File jpeg = File.createTempFile("shot", ".jpg");
		int[] pixels = new int[8 * 6];
		Arrays.fill(pixels, Color.BLUE);
		// Unity answers with the pixels, their width and height, an output path and the service.
		// The bridge writes a JPEG of that width and shows it as the preview.
		bridge.createScreenshotFromPixels(pixels, 8, 6, jpeg.getPath(), "Twitter");
		assertEquals(8, decode(jpeg).getWidth());
		assertNotNull(views(post.getContentView(), ImageView.class).get(0).getDrawable());

		views(post.getContentView(), EditText.class).get(0).setText("Reading now");
		click(post.getContentView(), "Post");
		// Post sends the service and the typed text joined by a colon, then closes the window.
		assertEquals("GUI.OnPostScreenshot(Twitter:Reading now)", unity().get(1));
		assertFalse(post.isShowing());

		// The back key dismisses a window without its buttons; the next one still opens.
		bridge.openPostToWindow(0, 0, 500, 400, "Twitter");
		// Idling lets the popup attach, so the back key reaches its decor view.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = popup().getContentView().getRootView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		bridge.openPostToWindow(0, 0, 500, 400, "Facebook");
		// The message is at index 3 because the first window's request, its post and the second
		// window's request come before it. It shows that a window closed by the back key doesn't
		// block the next one.
		assertEquals("GUI.OnGetScreenshotPixels(Facebook)", unity().get(3));
	}

	@Test
	public void coverCacheWritesThreeImages() throws Exception {
		File cache = coverCache();
		// Takes the front, back and side images, a fourth image, and the suffix 3 used in every
		// file name.
		bridge.Generate3DCover("b7", png(100, 150, Color.RED), png(100, 150, Color.BLUE), png(10, 150, Color.GREEN), png(12, 128, Color.GRAY), 3);
		await(() -> unity().contains("AppManager.CallCoverLoadCallback(b7)"));
		// Front keeps its width of 100. FrontAndSide is front plus side, 100 + 10 = 110.
		// BackAndSide is back plus the fourth image, 100 + 12 = 112.
		assertEquals(100, decode(new File(cache, "covers/b7Front.3")).getWidth());
		assertEquals(110, decode(new File(cache, "covers/b7FrontAndSide.3")).getWidth());
		assertEquals(112, decode(new File(cache, "covers/b7BackAndSide.3")).getWidth());
	}

	@Test
	public void thumbnailCacheWritesThreeImages() throws Exception {
		File cache = coverCache();
		// A 300 by 450 front is scaled so that its longer side is 128: 300 × 128 / 450 = 85.3,
		// stored as 85. The files end in .0.
		bridge.CacheBookThumbnail("b8", png(300, 450, Color.RED), png(20, 128, Color.GRAY));
		await(() -> unity().contains("AppManager.CallCoverLoadCallback(b8)"));
		Bitmap front = decode(new File(cache, "covers/b8Front.0"));
		assertEquals(85, front.getWidth());
		assertEquals(128, front.getHeight());
		assertEquals(128, decode(new File(cache, "covers/b8FrontAndSide.0")).getWidth());
		assertEquals(128, decode(new File(cache, "covers/b8BackAndSide.0")).getHeight());
	}

	@Test
	public void coverAppStartsWhenInstalled() {
		bridge.launchCoverApp();
		// Without the app installed, the bridge asks Unity to open a web page instead and starts
		// nothing.
		assertEquals(Arrays.asList("GUI.LaunchBookAndCoverLabWebPage()"), unity());
		assertNull(shadowOf(unityActivity).getNextStartedActivity());

		PackageInfo app = new PackageInfo();
		app.packageName = "com.alvoro.threedcoverlab";
		shadowOf(unityActivity.getPackageManager()).installPackage(app);
		ComponentName main = new ComponentName(app.packageName, app.packageName + ".Main");
		// Registers a launcher activity for the package so that a launch intent can be found for
		// it.
		shadowOf(unityActivity.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(unityActivity.getPackageManager()).addIntentFilterForActivity(main, launcher);
		bridge.launchCoverApp();
		assertEquals(app.packageName, shadowOf(unityActivity).getNextStartedActivity().getComponent().getPackageName());
		// Starting the installed app sends no further message to Unity.
		assertEquals(1, unity().size());
	}
}
