/*
 * Hosts React Native for the app. One ReactNativeHost, held for the application's lifetime, tells
 * the framework which native packages to register, that the JS entry module is index, and which
 * bundle file to run. onCreate makes sure the periodic push-notification alarm exists.
 */
package com.alberio;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
	private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
		@Override
		public boolean getUseDeveloperSupport() {
			// With developer support off, the host runs the file from getJSBundleFile or the
			// built-in asset, never a packager server.
			return false;
		}

		@Override
		protected List<ReactPackage> getPackages() {
			// No autolinking here: every package is listed by hand.
			return Arrays.asList(
					new MainReactPackage(),
					new RNCWebViewPackage(),
					new JPackage()
			);
		}

		@Override
		protected String getJSMainModuleName() {
			return "index";
		}

		@Override
		protected String getJSBundleFile() {
			// Null loads the bundled asset; otherwise the bundle chosen by JsBundleUpdateModule.
			return JsBundleUpdateModule.getJSBundleFile(MainApplication.this);
		}
	};

	@Override
	public ReactNativeHost getReactNativeHost() {
		return mReactNativeHost;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs on every process start; ensureScheduler returns early when its alarm already
		// exists, so repeated starts add no alarms.
		PushNotificationTaskService.ensureScheduler(this);
	}
}
