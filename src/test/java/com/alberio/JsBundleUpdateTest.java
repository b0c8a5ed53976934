/*
 * Checks how JsBundleUpdateModule picks the JS bundle. A newly set bundle is served for one trial
 * launch and dropped unless markCurrentWorking confirms it, and a changed binary version resets
 * the choice. reloadApp either swaps the bundle in the running React instance or recreates the
 * activity. Each getJSBundleFile call counts as one launch, and the module's @ReactMethods are
 * driven through JsPromise so their answers can be read.
 */
package com.alberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class JsBundleUpdateTest {
	private Application app;
	private ReactApplicationContext context;
	private JsBundleUpdateModule module;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		context = new ReactApplicationContext(app);
		module = new JsBundleUpdateModule(context);
	}

	/**
	 * For b1 this gives <dataDir>/files/bundles/b1/index.android.bundle, the path getJSBundleFile
	 * must return while b1 is in use.
	 */
	private String bundlePath(String name) {
		return app.getApplicationInfo().dataDir + "/files/bundles/" + name + "/index.android.bundle";
	}

	/** Calls a @ReactMethod as JS does and gives what its promise resolved with. */
	private static Object call(Consumer<Promise> method) throws Exception {
		// resolved() waits up to five seconds and throws if the method rejected, so a failing call
		// fails the test right here.
		JsPromise promise = new JsPromise();
		method.accept(promise.promise);
		return promise.resolved();
	}

	@Test
	public void newBundleIsTriedThenKeptOrDropped() throws Exception {
		// Each getJSBundleFile is a launch, as the app's host calls it.
		assertNull(JsBundleUpdateModule.getJSBundleFile(app));

		call(p -> module.setNewBundle("b1", p));
		assertEquals(bundlePath("b1"), JsBundleUpdateModule.getJSBundleFile(app));
		// The trial launch was not confirmed: the next launch falls back to the old bundle.
		assertNull(JsBundleUpdateModule.getJSBundleFile(app));
		// The failed trial is remembered by name, and the current bundle is back to default.
		assertEquals("b1", call(module::getCurrentFailed));
		assertEquals("default", call(module::getCurrent));

		call(p -> module.setNewBundle("b2", p));
		// Setting another bundle clears the record of the failed one.
		assertNull(call(module::getCurrentFailed));
		assertEquals(bundlePath("b2"), JsBundleUpdateModule.getJSBundleFile(app));
		// Confirming during the trial launch makes b2 stick: both following launches still get it.
		call(module::markCurrentWorking);
		assertEquals(bundlePath("b2"), JsBundleUpdateModule.getJSBundleFile(app));
		assertEquals(bundlePath("b2"), JsBundleUpdateModule.getJSBundleFile(app));
		assertEquals("b2", call(module::getCurrent));

		JsPromise same = new JsPromise();
		// Asking for the bundle that is already current rejects with an exception instead of
		// starting another trial.
		module.setNewBundle("b2", same.promise);
		assertEquals("The current and new bundle are the same", ((Exception) same.rejected()).getMessage());

		// A new binary version resets the bundle choice.
		app.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE).edit().putString("binaryVersion", "1.0.0").commit();
		assertNull(JsBundleUpdateModule.getJSBundleFile(app));
		assertEquals("2.0.2", module.getBinaryVersion());
		// The reset records the binary version that the module reports.
		assertEquals(module.getBinaryVersion(), app.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE).getString("binaryVersion", ""));
	}

	@Test
	public void reloadAppSwapsTheBundleOrRecreatesTheActivity() throws Exception {
		// Test mode lets MainActivity and its React instance be built under Robolectric without
		// React Native's native libraries.
		SoLoader.setInTestMode();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Marks the activity as resumed in the module's context, so the context has a current
		// activity when reloadApp runs.
		context.onHostResume(activity);

		call(p -> module.setNewBundle("b1", p));
		JsPromise reload = new JsPromise();
		module.reloadApp(reload.promise);
		// Runs whatever reloadApp queued on the main looper, which Robolectric does not run on its
		// own, before the promise is read.
		shadowOf(Looper.getMainLooper()).idle();
		reload.resolved();
		ReactInstanceManager manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
		// The manager's bundle loader is private, so it is read by reflection; calling loadScript
		// with a delegate that does nothing returns the path it would load, which shows b1 was
		// swapped in without recreating the activity.
		Field field = ReactInstanceManager.class.getDeclaredField("mBundleLoader");
		field.setAccessible(true);
		JSBundleLoaderDelegate delegate = (JSBundleLoaderDelegate) Proxy.newProxyInstance(JSBundleLoaderDelegate.class.getClassLoader(),
				new Class<?>[]{JSBundleLoaderDelegate.class}, (proxy, method, args) -> null);
		assertEquals(bundlePath("b1"), ((JSBundleLoader) field.get(manager)).loadScript(delegate));

		// Choosing default, the built-in asset, is the case where reloadApp recreates the activity
		// instead; assertNotSame shows the controller now holds a new instance.
		call(p -> module.setNewBundle("default", p));
		JsPromise legacy = new JsPromise();
		module.reloadApp(legacy.promise);
		shadowOf(Looper.getMainLooper()).idle();
		legacy.resolved();
		assertNotSame(activity, controller.get());
	}
}
