/*
 * Registers this app's native pieces with React Native. createViewManagers returns a single
 * JWebViewManager, and createNativeModules builds a fresh list of eight modules, each constructed
 * with the same application context.
 */
package com.alberio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new JWebViewManager()
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call constructs new modules, so JKeyEventModule.getInstance then points at the one
        // made by the latest call.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ShadowModule(reactContext));
        modules.add(new JProxyModule(reactContext));
        modules.add(new JDNSModule(reactContext));
        modules.add(new AppSignatureModule(reactContext));
        modules.add(new JWebViewModule(reactContext));
        modules.add(new JKeyEventModule(reactContext));
        modules.add(new JGoogleCastModule(reactContext));
        modules.add(new JsBundleUpdateModule(reactContext));
        return modules;
    }
}
