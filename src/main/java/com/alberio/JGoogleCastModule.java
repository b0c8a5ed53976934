/*
 * Exposes a native-set flag saying whether casting is supported; it defaults to true, and
 * JavaScript reads it synchronously through isSupported.
 */
package com.alberio;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class JGoogleCastModule extends ReactContextBaseJavaModule {
    /**
     * Static, so a value set before any module instance exists still holds for every instance.
     */
    private static boolean isSupportedValue = true;

    public static void setIsSupported (boolean value) {
        isSupportedValue = value;
    }

    public JGoogleCastModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupported() {
        return isSupportedValue;
    }

    @Override
    public String getName() {
        return "JGoogleCast";
    }
}
