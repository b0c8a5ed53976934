/*
 * Chooses which JavaScript bundle the app starts with, and lets JS install, confirm and reload
 * bundles with rollback. State lives in the bundleSettings preferences: the current and old names,
 * a retry counter and the binary version they were written for. setNewBundle sets retry to 0, and
 * each startup through getJSBundleFile raises it. markCurrentWorking sets retry back to -1. Once
 * retry exceeds MAX_RETRIES, the old bundle is used instead. A null path stands for the default
 * bundle.
 */
package com.alberio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import java.lang.reflect.Field;

public class JsBundleUpdateModule extends ReactContextBaseJavaModule {
	private final static String TAG = "JsBundleUpdate";

	private final static Integer MAX_RETRIES = 1;
	/**
	 * Marks a bundle confirmed as working. The counter never increments from this value, so a
	 * confirmed bundle is never treated as failed.
	 */
	private final static Integer SUCCESSFUL_RETRY = -1;

	private static final String DEFAULT_BUNDLE = "default";
	private static final String BINARY_VERSION = "2.0.2";

	private final ReactApplicationContext reactContext;

	JsBundleUpdateModule(ReactApplicationContext context) {
		super(context);
		reactContext = context;
	}

	/**
	 * If the current bundle has failed
	 */
	private static boolean isCurrentFailed(Integer failedRetries) {
		// With MAX_RETRIES at 1, a retry of -1, 0 or 1 keeps current, and 2 or more selects old.
		// After setNewBundle stores 0, the first start raises it to 1 and uses the new bundle. A
		// second start without markCurrentWorking reaches 2 and rolls back.
		return failedRetries > MAX_RETRIES;
	}

	public static String getJSBundleFile(Context context) {
		return getJSBundleFile(context, true);
	}

	public static String getJSBundleFile(Context context, boolean increaseFailedRetries) {
		SharedPreferences settings = context.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
		String binaryVersion = settings.getString("binaryVersion", "");
		String current = settings.getString("current", DEFAULT_BUNDLE);
		String old = settings.getString("old", DEFAULT_BUNDLE);
		int retry = settings.getInt("retry", SUCCESSFUL_RETRY);

		// A stored binaryVersion that differs from BINARY_VERSION, including the empty first-run
		// value, resets both names to default and clears the counter.
		if(!binaryVersion.equals(BINARY_VERSION)) {
			// Binary version changed, reset
			Log.i(TAG, "Binary version changed, resetting settings");
			SharedPreferences.Editor editor = settings.edit();
			current = DEFAULT_BUNDLE;
			old = DEFAULT_BUNDLE;
			retry = SUCCESSFUL_RETRY;
			binaryVersion = BINARY_VERSION;

			editor.putString("binaryVersion", binaryVersion);
			editor.putString("current", current);
			editor.putString("old", old);
			editor.putInt("retry", retry);
			// commit writes synchronously, so the reset is stored before the path is computed.
			editor.commit();
		}

		// Increase failed retries
		if(increaseFailedRetries && retry != SUCCESSFUL_RETRY) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("retry", ++retry);
			editor.commit();
		}

		Log.v(TAG, "binaryVersion=" + binaryVersion);
		Log.v(TAG, "current=" + current);
		Log.v(TAG, "currentFailed=" + isCurrentFailed(retry));
		Log.v(TAG, "old=" + old);
		Log.v(TAG, "retry=" + retry);

		String bundle = null;
		if(isCurrentFailed(retry)) {
			bundle = old;
		} else {
			bundle = current;
		}

		String bundlePath = null;
		if(!bundle.equals(DEFAULT_BUNDLE)) {
			// For example, bundle "abc" gives <dataDir>/files/bundles/abc/index.android.bundle,
			// while default leaves the path null.
			bundlePath = context.getApplicationInfo().dataDir + "/files/bundles/" + bundle + "/index.android.bundle";
		}

		Log.v(TAG, "using=" + bundlePath);

		return bundlePath;
	}

	@ReactMethod
	public void getCurrent(Promise promise) {
		try {
			SharedPreferences settings = reactContext.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
			String current = settings.getString("current", DEFAULT_BUNDLE);
			String old = settings.getString("old", DEFAULT_BUNDLE);
			Integer failedRetries = settings.getInt("retry", SUCCESSFUL_RETRY);

			boolean currentFailed = isCurrentFailed(failedRetries);
			// Reports the bundle getJSBundleFile would pick now, without changing the counter.
			promise.resolve(currentFailed ? old : current);
		} catch(Throwable e) {
			promise.reject(e);
		}
	}

	@ReactMethod
	public void getCurrentFailed(Promise promise) {
		try {
			SharedPreferences settings = reactContext.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
			String current = settings.getString("current", DEFAULT_BUNDLE);
			Integer failedRetries = settings.getInt("retry", SUCCESSFUL_RETRY);

			// Resolves with the name of the rejected bundle, or null when the current one has not
			// failed.
			promise.resolve(isCurrentFailed(failedRetries) ? current : null);
		} catch(Throwable e) {
			promise.reject(e);
		}
	}

	@ReactMethod
	public void markCurrentWorking(Promise promise) {
		try {
			SharedPreferences settings = reactContext.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("retry", SUCCESSFUL_RETRY);
			editor.commit();

			promise.resolve(null);
		} catch(Throwable e) {
			promise.reject(e);
		}
	}

	@ReactMethod
	public void setNewBundle(String name, Promise promise) {
		try {
			SharedPreferences settings = reactContext.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
			String current = settings.getString("current", DEFAULT_BUNDLE);
			Integer retry = settings.getInt("retry", SUCCESSFUL_RETRY);

			// Reinstalling the active name is rejected, because it would make old equal current.
			if(current.equals(name)) {
				throw new Exception("The current and new bundle are the same");
			}

			SharedPreferences.Editor editor = settings.edit();
			// When current has already failed, the earlier old name is kept, so the failed bundle
			// never becomes the fallback.
			if(!isCurrentFailed(retry)) {
				editor.putString("old", current);
			}

			editor.putString("current", name);
			// Setting 0 rather than -1 leaves the new bundle unconfirmed until markCurrentWorking
			// is called.
			editor.putInt("retry", 0);
			editor.commit();
			promise.resolve(null);
		} catch(Throwable e) {
			promise.reject(e);
		}
	}

	private void recreateLegacy() {
		Activity activity = getCurrentActivity();
		// Fallback restart that recreates the activity on the UI thread.
		activity.runOnUiThread(() -> {
			activity.recreate();
		});
	}

	@ReactMethod
	public void reloadApp(Promise promise) {
		UiThreadUtil.runOnUiThread(() -> {
			try {
				// Passing false means reloading does not count as a failed launch.
				String bundle = getJSBundleFile(reactContext, false /* increaseFailedRetries */);
				if(bundle == null) {
					// The default bundle has no file path to load.
					throw new Exception("Can not reload the app with the default bundle");
				}

				ReactInstanceManager manager = ((ReactApplication)getCurrentActivity().getApplication())
						.getReactNativeHost()
						.getReactInstanceManager();
				try {
					// Swap the bundle loader of the instance manager through reflection
					JSBundleLoader loader = JSBundleLoader.createFileLoader(bundle);
					// Both field names are private to ReactInstanceManager. If mBundleLoader
					// cannot be found or set, the catch writes mJSBundleFile instead.
					Field mBundleLoader = manager.getClass().getDeclaredField("mBundleLoader");
					mBundleLoader.setAccessible(true);
					mBundleLoader.set(manager, loader);
				} catch(Throwable ignored) {
					// Fall back to setting the bundle file field
					Field mJSBundleFile = manager.getClass().getDeclaredField("mJSBundleFile");
					mJSBundleFile.setAccessible(true);
					mJSBundleFile.set(manager, bundle);
				}

				// Recreate the React context from the main thread
				Handler mainHandler = new Handler(Looper.getMainLooper());
				// Posting defers the call until after this runnable ends, so the promise resolves
				// before the context is rebuilt.
				mainHandler.post(() -> {
					try {
						manager.recreateReactContextInBackground();
					} catch(Throwable e) {
						// The app did not reload so let's try a legacy method
						Log.e(TAG, "Failed using recreating react context, falling back to legacy method", e);
						recreateLegacy();
					}
				});

				// Resolves once the reload is scheduled, not when it completes.
				promise.resolve(null);
			} catch(Throwable e) {
				// The app did not reload so let's try a legacy method
				Log.e(TAG, "Failed restarting app, falling back to legacy method", e);
				try {
					// The promise rejects only when the legacy fallback itself throws.
					recreateLegacy();
					promise.resolve(null);
				} catch(Throwable e2) {
					promise.reject(e2);
				}
			}
		});
	}

	@Override
	public String getName() {
		return "JsBundleUpdateModule";
	}

	@ReactMethod(isBlockingSynchronousMethod = true)
	public String getBinaryVersion() {
		return BINARY_VERSION;
	}
}
