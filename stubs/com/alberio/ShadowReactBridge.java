package com.alberio;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for loading React Native's native bridge library, which does not exist on the JVM: a
 * Robolectric shadow of ReactBridge whose staticInit loads nothing, so the bridge's classes can be
 * named (a java.lang.reflect.Proxy of CatalystInstance initializes them) without it.
 */
@Implements(ReactBridge.class)
public class ShadowReactBridge {
	/**
	 * Empty here, where React Native's staticInit loads the native bridge library.
	 */
	@Implementation
	public static void staticInit() {
	}
}
