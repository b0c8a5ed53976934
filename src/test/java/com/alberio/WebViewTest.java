/*
 * Tests JWebViewManager's WebView without React Native's native code: the two shadows make maps
 * Java-only and skip loading the bridge library, and StandInCatalystInstance records events sent
 * to JS. On the intercept path the client, called on a worker thread, sends an interceptRequest
 * event with a lockIdentifier. It then waits until JWebViewModule.onInterceptRequestCallback
 * answers for that identifier or the timeout passes. Download, focus and D-pad handling are
 * checked through their events and return values.
 */
package com.alberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook.react.bridge", shadows = {ShadowArguments.class, ShadowReactBridge.class})
public class WebViewTest {
	private final StandInCatalystInstance js = new StandInCatalystInstance();
	private ReactApplicationContext context;
	private JWebViewManager manager;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
		// Events sent through the context go to js.instance, so js.events sees what JS would
		// receive.
		context.initializeWithInstance(js.instance);
		manager = new JWebViewManager();
		// 7 is the view tag, and every event the test reads must carry it.
		webView = manager.createView(7, new ThemedReactContext(context, context), null, null, new JSResponderHandler());
		client = shadowOf(webView).getWebViewClient();
	}

	/** The map of the first event with that name, waited for up to two seconds. */
	private ReadableMap event(String name) throws InterruptedException {
		// 200 tries 10 ms apart give the two seconds; events arrive from other threads, so the
		// list is read under its own lock, and each entry holds tag, name and payload.
		for (int tries = 0; tries < 200; tries++) {
			synchronized (js.events) {
				for (Object[] event : js.events) {
					if (event[1].equals(name)) {
						assertEquals(7, event[0]);
						return (ReadableMap) event[2];
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no event " + name);
	}

	/** Asks the client on a worker thread, as the WebView does, and answers as JS would. */
	private WebResourceResponse intercept(JavaOnlyMap answer) throws Exception {
		// A fixed POST for a main-frame URL with one header, against which the event's fields are
		// checked.
		WebResourceRequest request = new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse("https://app.example.com/api"); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "POST"; }
			public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "text/plain"); }
		};
		// shouldInterceptRequest blocks until JS answers, so it runs on another thread while this
		// one reads the event and answers.
		CompletableFuture<WebResourceResponse> response = CompletableFuture.supplyAsync(() -> client.shouldInterceptRequest(webView, request));
		ReadableMap sent = event("interceptRequest");
		assertEquals("POST", sent.getString("method"));
		assertEquals("https://app.example.com/api", sent.getString("url"));
		assertTrue(sent.getBoolean("isForMainFrame"));
		assertFalse(sent.getBoolean("isRedirect"));
		assertEquals("text/plain", sent.getMap("headers").getString("Accept"));
		// With a null answer nothing is sent, so the client can only return after its timeout.
		if (answer != null) {
			// The event's lockIdentifier ties this answer to the waiting request.
			new JWebViewModule(context).onInterceptRequestCallback(answer, sent.getInt("lockIdentifier"));
		}
		return response.get(5, TimeUnit.SECONDS);
	}

	private static String read(InputStream data) throws Exception {
		// Decodes with the platform's default charset; the test data is ASCII, so the text comes
		// out the same.
		return new String(data.readAllBytes());
	}

	@Test
	public void jsAnswerBecomesTheResponse() throws Exception {
		WebResourceResponse response = intercept(JavaOnlyMap.of("statusCode", 201, "statusText", "Created",
				"mimeType", "text/plain", "encoding", "utf-8", "headers", JavaOnlyMap.of("X-From", "js"), "data", "from js"));
		assertEquals(201, response.getStatusCode());
		assertEquals("Created", response.getReasonPhrase());
		assertEquals("text/plain", response.getMimeType());
		assertEquals("utf-8", response.getEncoding());
		assertEquals(Collections.singletonMap("X-From", "js"), response.getResponseHeaders());
		assertEquals("from js", read(response.getData()));
	}

	@Test
	public void interceptAnswersWithoutStatusOrLettingTheLoadHappen() throws Exception {
		JavaOnlyMap noStatus = JavaOnlyMap.of("mimeType", "text/html", "encoding", "utf-8", "data", "<p>js</p>");
		// An explicit null status still gives a response built from the other fields.
		noStatus.putNull("statusCode");
		WebResourceResponse response = intercept(noStatus);
		assertEquals("text/html", response.getMimeType());
		assertEquals("<p>js</p>", read(response.getData()));

		// Clearing matters because event() returns the first match, which would otherwise be the
		// previous request's.
		js.events.clear();
		// A status of -1 makes the client return null, letting the WebView load the request
		// itself.
		assertNull(intercept(JavaOnlyMap.of("statusCode", -1)));

		js.events.clear();
		long start = System.nanoTime();
		assertNull(intercept(null));
		// With no answer the call takes at least INTERCEPT_REQUEST_RESPONSE_TIMEOUT milliseconds,
		// then returns null like the -1 case.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(JWebViewManager.INTERCEPT_REQUEST_RESPONSE_TIMEOUT));
	}

	@Test
	public void downloadAndFocusAreSentAsEvents() throws Exception {
		// The cookie stored for the download's host is expected in the event's cookie field.
		CookieManager.getInstance().setCookie("https://files.example.com", "session=abc");
		shadowOf(webView).getDownloadListener().onDownloadStart("https://files.example.com/get?id=3", "agent",
				"attachment; filename=\"report.pdf\"", "application/pdf", 1234);
		ReadableMap download = event("downloadStart");
		assertEquals("https://files.example.com/get?id=3", download.getString("url"));
		assertEquals("application/pdf", download.getString("mimetype"));
		assertEquals("report.pdf", download.getString("filename"));
		assertEquals("1234", download.getString("size"));
		assertEquals("session=abc", download.getString("cookie"));

		// As the view system reports focus arriving from above.
		((JWebViewManager.JWebView) webView).onFocusChanged(true, View.FOCUS_DOWN, null);
		ReadableMap focus = event("focusChanged");
		assertTrue(focus.getBoolean("focused"));
		assertEquals(View.FOCUS_DOWN, focus.getInt("direction"));

		// Each event name maps to the prop JS registers for it, such as onInterceptRequest for
		// interceptRequest.
		Map<String, Object> constants = manager.getExportedCustomDirectEventTypeConstants();
		assertEquals(Collections.singletonMap("registrationName", "onInterceptRequest"), constants.get("interceptRequest"));
		assertEquals(Collections.singletonMap("registrationName", "onDownloadStart"), constants.get("downloadStart"));
		assertEquals(Collections.singletonMap("registrationName", "onFocusChanged"), constants.get("focusChanged"));
	}

	@Test
	public void blockedDpadKeysAreKeptFromThePage() {
		// A separate JKeyEventModule instance sets the block, so the flag must reach the client
		// through state outside that instance.
		new JKeyEventModule(context).setBlockDpadKeys(true, new JsPromise().promise);
		// true keeps the key from the page; ENTER still passes while D-pad keys are blocked.
		assertTrue(client.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertFalse(client.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
	}
}
