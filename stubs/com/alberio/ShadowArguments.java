/*
 * Only createMap is replaced; Arguments' other methods keep React Native's code.
 */
package com.alberio;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native maps: a Robolectric shadow of Arguments whose createMap()
 * gives React Native's own JavaOnlyMap, since WritableNativeMap needs React Native's native
 * library. Applied with @Config(instrumentedPackages = "com.facebook.react.bridge", shadows = ...).
 */
@Implements(Arguments.class)
public class ShadowArguments {
	@Implementation
	public static WritableMap createMap() {
		return new JavaOnlyMap();
	}
}
