package com.alvoro.bookand;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Sets up what Unity does before its scripts call the plug-in, and reads what comes back. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeFixture {
	protected Activity unityActivity;
	protected AndroidBridge bridge;
	private HttpServer server;

	@Before
	public void startBridge() {
		AndroidBridge.isDebugBuild = false;
		unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = unityActivity;
		bridge = new AndroidBridge();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** What reached the Unity stand-in, each as "GameObject.Method(message)". */
	protected static List<String> unity() {
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.type == Log.INFO) sent.add(item.msg);
		}
		return sent;
	}

	/** Runs the main looper until the condition holds, for work that the code does on its own threads. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Makes a call from a thread of its own, as Unity's scripts do, then runs what it left to the UI thread. */
	protected static void fromUnity(Runnable call) throws InterruptedException {
		Thread unity = new Thread(call);
		unity.start();
		unity.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The views of a type below root, in the order they are drawn. */
	protected static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/** The n-th view below root that shows the text. */
	protected static TextView text(View root, String text, int n) {
		List<TextView> found = new ArrayList<>();
		for (TextView view : views(root, TextView.class)) {
			if (view.getText().toString().equals(text)) found.add(view);
		}
		return found.size() > n ? found.get(n) : null;
	}

	protected static TextView text(View root, String text) {
		return text(root, text, 0);
	}

	protected static void click(View root, String text) {
		click(root, text, 0);
	}

	protected static void click(View root, String text, int n) {
		TextView button = text(root, text, n);
		assertNotNull(text, button);
		assertTrue(text, button.performClick());
	}

	protected static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	protected static Bitmap decode(File file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		assertNotNull(file + " is no image", bitmap);
		return bitmap;
	}

	/** A cache folder with the covers/ folder that Unity makes, set as the bridge's cache path. */
	protected File coverCache() throws Exception {
		File cache = Files.createTempDirectory("cache").toFile();
		new File(cache, "covers").mkdir();
		bridge.SetCachePath(cache.getPath());
		return cache;
	}

	/** Serves body on this machine's loopback address, for the covers that the code downloads. */
	protected String serve(byte[] body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
	}

	/** Opens the review screen as Unity does and starts the activity it asked for. */
	protected ActivityController<ComposeReview> openReview() {
		bridge.openComposeView(1024, 600);
		return Robolectric.buildActivity(ComposeReview.class, shadowOf(unityActivity).getNextStartedActivity()).setup();
	}

	/** Plays the page's part: after a load, the injected script hands its text to prompt('WEBHTML', text). */
	protected static void reportPageText(View root, String pageText) {
		WebView page = views(root, WebView.class).get(0);
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://shop.example/");
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:prompt('WEBHTML', "));
		assertTrue(shadowOf(page).getWebChromeClient().onJsPrompt(page, "http://shop.example/", "WEBHTML", pageText, new JsPromptResult(result -> { })));
	}

	protected static int countWhite(Bitmap image) {
		int white = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getPixel(x, y) == Color.WHITE) white++;
			}
		}
		return white;
	}
}
