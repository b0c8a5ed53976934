/*
 * Lets JavaScript turn blocking of directional D-pad keys on or off. setBlockDpadKeys stores the
 * flag on the module. Native key handling reaches the latest instance through getInstance and asks
 * shouldBlockKey for each key code.
 */
package com.alberio;

import android.view.KeyEvent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class JKeyEventModule extends ReactContextBaseJavaModule {

    // Last created instance, so key handling code can ask whether a key should be blocked.
    static private JKeyEventModule instance = null;

    /**
     * Returns null until the first module is constructed, so callers must check for null.
     */
    public static JKeyEventModule getInstance() {
        return instance;
    }

    private final ReactContext reactContext;
    /**
     * Starts false, so no key is blocked until JavaScript enables blocking.
     */
    private boolean blockDpadKeys = false;

    JKeyEventModule(ReactContext context) {
        instance = this;
        reactContext = context;
    }

    /**
     * Returns true only while blocking is on and the code is one of the eight directional D-pad
     * codes. For example, KEYCODE_DPAD_LEFT is blocked, but KEYCODE_DPAD_CENTER and any other key
     * fall to default and pass through.
     */
    public boolean shouldBlockKey(int keyCode) {
        if (!blockDpadKeys) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                return true;
            default:
                return false;
        }
    }

    @ReactMethod
    public void setBlockDpadKeys(boolean block, Promise promise) {
        this.blockDpadKeys = block;
        promise.resolve(null);
    }

    @Override
    public String getName() {
        return "JKeyEvent";
    }

}
