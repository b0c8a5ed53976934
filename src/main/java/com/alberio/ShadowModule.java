/*
 * A native module that JS can find under the name ShadowModule but that exposes no methods.
 */
package com.alberio;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ShadowModule extends ReactContextBaseJavaModule {

    public ShadowModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ShadowModule";
    }
}
