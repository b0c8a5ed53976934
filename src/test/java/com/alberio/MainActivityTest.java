/*
 * Builds MainActivity under Robolectric and checks what it wires up: the React root view and its
 * component, the packages the host registers, the Cast check, D-pad key blocking through
 * JKeyEventModule, the broadcast sent on a configuration change, and the modules and view managers
 * from JPackage. Each test starts from a freshly set-up activity, so the React host and its
 * instance manager exist before any assertion.
 */
package com.alberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.reactnativecommunity.webview.RNCWebViewPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// Test mode keeps SoLoader from loading React Native's native libraries, which the JVM
		// doesn't have.
		SoLoader.setInTestMode();
		// setup() runs create, start, postCreate, resume and visible, so the root view is attached
		// before the tests look for it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private List<ReactPackage> packages() {
		// Reads the packages from the instance manager, so the list is what React Native actually
		// received.
		return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager().getPackages();
	}

	@Test
	public void startShowsTheComponentWithTheHostsPackages() {
		// The React root view is expected as the first child of the window's content view.
		ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("AlbeRio", root.getJSModuleName());
		// DEFAULT is the legacy renderer, not Fabric.
		assertEquals(com.facebook.react.uimanager.common.UIManagerType.DEFAULT, root.getUIManagerType());

		List<Class<?>> classes = new ArrayList<>();
		for (ReactPackage reactPackage : packages()) {
			classes.add(reactPackage.getClass());
		}
		// containsAll allows other packages as well, so only the presence of these three is
		// checked.
		assertTrue(classes.containsAll(Arrays.asList(MainReactPackage.class, RNCWebViewPackage.class, JPackage.class)));
		// The host asked JsBundleUpdateModule for the bundle, which records the binary version.
		assertEquals("2.0.2", activity.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE).getString("binaryVersion", null));
	}

	@Test
	public void castCheckOutcomeIsReported() {
		// No Play services here, so CastContext fails and JS is told Cast is not supported.
		assertFalse(new JGoogleCastModule(new ReactApplicationContext(activity)).isSupported());
	}

	@Test
	public void dpadKeysAreConsumedOnlyWhileBlocked() {
		JKeyEventModule keyEvents = new JKeyEventModule(new ReactApplicationContext(activity));
		// KEYCODE_DPAD_DOWN_LEFT is a diagonal D-pad code, so blocking must cover more than the
		// four arrows; A is any key outside the D-pad.
		int arrow = KeyEvent.KEYCODE_DPAD_DOWN_LEFT;
		int other = KeyEvent.KEYCODE_A;

		// Each setBlockDpadKeys call gets a throwaway promise whose answer is never checked.
		keyEvents.setBlockDpadKeys(true, new JsPromise().promise);
		// true from onKeyDown and onKeyUp means the activity consumed the event, so it goes no
		// further.
		assertTrue(activity.onKeyDown(arrow, new KeyEvent(KeyEvent.ACTION_DOWN, arrow)));
		assertTrue(activity.onKeyUp(arrow, new KeyEvent(KeyEvent.ACTION_UP, arrow)));
		// Other keys pass through even while blocking is on.
		assertFalse(activity.onKeyDown(other, new KeyEvent(KeyEvent.ACTION_DOWN, other)));
		assertFalse(activity.onKeyUp(other, new KeyEvent(KeyEvent.ACTION_UP, other)));

		keyEvents.setBlockDpadKeys(false, new JsPromise().promise);
		assertFalse(activity.onKeyDown(arrow, new KeyEvent(KeyEvent.ACTION_DOWN, arrow)));
		assertFalse(activity.onKeyUp(arrow, new KeyEvent(KeyEvent.ACTION_UP, arrow)));
	}

	@Test
	public void configurationChangeIsBroadcast() {
		Configuration newConfig = new Configuration(activity.getResources().getConfiguration());
		newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The activity is expected to send a broadcast with action onConfigurationChanged carrying
		// the new Configuration as its newConfig extra.
		controller.configurationChange(newConfig);

		Intent sent = null;
		// Robolectric records every broadcast sent through the application; the last matching one
		// is kept.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("onConfigurationChanged".equals(intent.getAction())) {
				sent = intent;
			}
		}
		assertNotNull(sent);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) sent.getParcelableExtra("newConfig")).orientation);
	}

	@Test
	public void jPackageRegistersEveryModuleAndTheWebView() {
		JPackage jPackage = null;
		for (ReactPackage reactPackage : packages()) {
			// The JPackage instance the host holds is used, so its modules are created as in the
			// running app.
			if (reactPackage instanceof JPackage) {
				jPackage = (JPackage) reactPackage;
			}
		}
		// A new context over the application is enough, since only the names are read.
		ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
		List<String> names = new ArrayList<>();
		for (NativeModule module : jPackage.createNativeModules(context)) {
			names.add(module.getName());
		}
		// Lists compare position by position, so this also pins the order in which JPackage
		// creates the modules.
		assertEquals(Arrays.asList("ShadowModule", "JProxy", "JDNS", "AppSignatureModule", "JWebView", "JKeyEvent",
				"JGoogleCast", "JsBundleUpdateModule"), names);
		List<ViewManager> viewManagers = jPackage.createViewManagers(context);
		// JWebView is the name of both a native module and the one view manager.
		assertEquals(1, viewManagers.size());
		assertEquals("JWebView", viewManagers.get(0).getName());
	}
}
