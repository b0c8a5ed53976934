/*
 * Connects a React Native web view to JavaScript, reporting downloads, focus changes and resource
 * requests as direct events. createViewInstance builds the JWebView and attaches a download
 * listener. addEventEmitters installs JWebViewClient, which filters blocked keys. For each request
 * the base client does not answer, JWebViewClient blocks its worker thread until JavaScript
 * replies through JWebViewModule.onInterceptRequestCallback. Replies are matched to requests
 * through the static lock table in JWebViewModule, keyed by the lockIdentifier sent with each
 * interceptRequest event. Every event name passed to receiveEvent here has to be registered in
 * getExportedCustomDirectEventTypeConstants.
 */
package com.alberio;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@ReactModule(name = JWebViewManager.REACT_CLASS)
public class JWebViewManager extends RNCWebViewManager {
	protected static final String TAG = "JWebViewManager";
	protected static final String REACT_CLASS = "JWebView";
	/**
	 * Milliseconds shouldInterceptRequest waits for a JavaScript answer. Once it runs out, the
	 * method returns null and WebView loads the resource normally.
	 */
	protected static final int INTERCEPT_REQUEST_RESPONSE_TIMEOUT = 2500;

	/**
	 * Supplies JWebView as the view class for this manager, so the views it creates report focus
	 * changes.
	 */
	protected RNCWebViewManager.RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
		return new JWebView(reactContext);
	}

	protected WebView createViewInstance(ThemedReactContext reactContext) {
		// The cast exposes RNCWebView methods such as setIgnoreErrFailedForThisURL to the listener
		// below.
		final RNCWebViewManager.RNCWebView webView = (RNCWebViewManager.RNCWebView) super.createViewInstance(reactContext);

        // Handle download request
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Called before the parse check, so the URL is flagged even when the download is
				// then aborted.
				webView.setIgnoreErrFailedForThisURL(url);

				try {
					Uri.parse(url);
				} catch(IllegalArgumentException e) {
					// Unsupported URI, abort download!
					Log.w(TAG, "Unsupported URI, aborting download", e);
					return;
				}

				WritableMap eventData = Arguments.createMap();
				eventData.putString("url", url);
				eventData.putString("mimetype", mimetype);
				eventData.putString("filename", URLUtil.guessFileName(url, contentDisposition, mimetype));
				// The long is sent as a decimal string, e.g. 1048576 becomes "1048576".
				eventData.putString("size", Long.toString(contentLength));

                // Cookies need some special handling
				String cookie = null;
				try {
					URL parsedURL = new URL(url);
					String cookieUrl = parsedURL.getProtocol() + "://" + parsedURL.getHost();
					cookie = CookieManager.getInstance().getCookie(cookieUrl);
				} catch(MalformedURLException e) {
					Log.w(TAG, "Error getting cookie for DownloadManager", e);
				}

				// Stays null when the URL did not parse or CookieManager holds no cookie for it.
				eventData.putString("cookie", cookie);
				// Sent on this view's id as downloadStart, which JS receives as the
				// onDownloadStart prop.
				reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(webView.getId(), "downloadStart", eventData);
			}
		});

		return webView;
	}

	protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
		// Only the custom client is installed here in place of the base manager's wiring.
		view.setWebViewClient(new JWebViewClient());
	}

	@Override
	public Map getExportedCustomDirectEventTypeConstants() {
		// Each key added here is the name passed to receiveEvent, and its registrationName is the
		// JS prop that receives the event.
		Map eventTypeConstants = super.getExportedCustomDirectEventTypeConstants();

        eventTypeConstants.put("interceptRequest", MapBuilder.of("registrationName", "onInterceptRequest"));
        eventTypeConstants.put("downloadStart", MapBuilder.of("registrationName", "onDownloadStart"));
		eventTypeConstants.put("focusChanged", MapBuilder.of("registrationName", "onFocusChanged"));

		return eventTypeConstants;
	}

	@Override
	public String getName() {
		return REACT_CLASS;
	}

	protected static class JWebView extends RNCWebView {
        /**
         * Kept so focus events can reach the JS module without casting the view's context.
         */
        private final ThemedReactContext reactContext;

		public JWebView(ThemedReactContext reactContext) {
			super(reactContext);
			this.reactContext = reactContext;
		}

		// Reports focus changes to JS as a focusChanged event
		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			WritableMap eventData = Arguments.createMap();
			eventData.putBoolean("focused", focused);
			eventData.putInt("direction", direction);
			this.reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(this.getId(), "focusChanged", eventData);
			// The event goes out before the default focus handling runs.
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	protected static class JWebViewClient extends RNCWebViewClient {
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			int keyCode = event.getKeyCode();

			// Don't forward blocked keys
			if(JKeyEventModule.getInstance().shouldBlockKey(keyCode)) {
				// Returning true tells WebView the host handles the key, so the page never
				// receives it.
				return true;
			}

			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Requests the base client answers itself never reach JavaScript.
			WebResourceResponse superResponse = super.shouldInterceptRequest(view, request);
			if(superResponse != null) {
                return superResponse;
            }

			WritableMap eventData = Arguments.createMap();
			eventData.putString("method", request.getMethod());
			eventData.putString("url", request.getUrl().toString());
			eventData.putBoolean("isForMainFrame", request.isForMainFrame());

			// isRedirect exists only from API 24. Older devices send null, so JS always finds the
			// key.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				eventData.putBoolean("isRedirect", request.isRedirect());
			} else {
				eventData.putNull("isRedirect");
			}

			// Headers
			WritableMap rawHeaders = Arguments.createMap();
			for(Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
				rawHeaders.putString(header.getKey(), header.getValue());
			}
			eventData.putMap("headers", rawHeaders);

			// Ready dem locks
			final JWebViewModule.InterceptRequestLock interceptRequestLock = JWebViewModule.interceptRequestLock;
			// Pairs a fresh numeric id with an empty AtomicReference that the callback fills.
			final Pair<Integer, AtomicReference<ReadableMap>> lock = interceptRequestLock.getNewLock();
			try {
				final int lockIdentifier = lock.first;
				// JS must pass this id back to onInterceptRequestCallback. An answer with any
				// other id finds no lock, and this wait runs until the timeout.
				eventData.putInt("lockIdentifier", lockIdentifier);
				((ReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "interceptRequest", eventData);

				final long start = SystemClock.elapsedRealtime();
				synchronized (lock.second) {
					// Wait until a result is asynchronously written through onInterceptRequestCallback
					final long now = SystemClock.elapsedRealtime();
					// Runs on a WebView worker thread, which stays blocked here. wait ends on
					// notify from onInterceptRequestCallback or after
					// INTERCEPT_REQUEST_RESPONSE_TIMEOUT ms, whichever comes first, and is skipped
					// when the answer came before this block; the elapsed check only gives up early
					// if that much time has already passed.
					if (now - start > INTERCEPT_REQUEST_RESPONSE_TIMEOUT) {
						Log.w(TAG, "Did not receive response to interceptRequest in time, id=" + lock.first);
						interceptRequestLock.removeLock(lock.first);
						return null;
					} else if (lock.second.get() == null) {
						lock.second.wait(JWebViewManager.INTERCEPT_REQUEST_RESPONSE_TIMEOUT);
					}
				}

				// Read after leaving the monitor. It is still null if the wait timed out or JS
				// answered with null, and in both cases the request proceeds normally.
				final ReadableMap responseMap = lock.second.get();
                if (responseMap == null) {
                    return null;
                }
                interceptRequestLock.removeLock(lock.first);

                try {
					// A null statusCode gives a response without status, -1 lets the request through
					if (responseMap.isNull("statusCode")) {
						// The three-argument constructor leaves status and headers to WebView.
						// data becomes bytes via getBytes in the platform default charset, e.g.
						// "hi" gives two bytes.
						return new WebResourceResponse(
								responseMap.getString("mimeType"),
								responseMap.getString("encoding"),
								responseMap.getString("data") != null ? new ByteArrayInputStream(responseMap.getString("data").getBytes()) : null
						);
					} else if (responseMap.getInt("statusCode") == -1) {
						return null;
					} else {
						// Headers are optional; when absent, null is passed to the constructor.
						ReadableMap responseHeaders = responseMap.getMap("headers");
						return new WebResourceResponse(
								responseMap.getString("mimeType"),
								responseMap.getString("encoding"),
								responseMap.getInt("statusCode"),
								responseMap.getString("statusText"),
								responseHeaders != null ? (Map) responseHeaders.toHashMap() : null,
								responseMap.getString("data") != null ? new ByteArrayInputStream(responseMap.getString("data").getBytes()) : null
						);
					}
				} catch (Throwable e) {
					// The whole map is logged before rethrowing, so a malformed JS answer can be
					// traced.
					Log.e(TAG, "interceptRequest ERROR DATA=" + responseMap + ", ERROR=" + e);
					throw e;
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the method falls through to return null.
				Log.e(TAG, "interceptRequest was interrupted while waiting for result.", e);
			} finally {
				// Runs on every exit path, including timeouts and exceptions, so the shared table
				// does not keep this entry.
				interceptRequestLock.removeLock(lock.first);
			}
			return null;
		}
	}
}
