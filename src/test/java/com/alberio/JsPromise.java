/*
 * Plays the Promise that React Native passes to @ReactMethods. A dynamic proxy records the first
 * call made on it, and resolved() or rejected() wait up to five seconds for that call and check
 * which kind it was.
 */
package com.alberio;

import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays JS's side of a promise: the first answer, resolve or reject, with its arguments.
 * React Native's PromiseImpl can't serve here: its reject builds a native map.
 */
class JsPromise {
	final CompletableFuture<Object[]> answer = new CompletableFuture<>();
	final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
			new Class<?>[]{Promise.class}, (proxy, method, args) -> {
				// complete keeps only the first answer, and later calls leave it as it is; any
				// Promise method is recorded by name with its first argument, or null when it has
				// none.
				answer.complete(new Object[]{method.getName(), args == null ? null : args[0]});
				return null;
			});

	/** The resolved value; fails when the promise was rejected. */
	Object resolved() throws Exception {
		// Throws TimeoutException when nothing answered within five seconds, so a method that
		// never settles fails the test.
		Object[] got = answer.get(5, TimeUnit.SECONDS);
		if (!"resolve".equals(got[0])) {
			throw new AssertionError("rejected: " + got[1]);
		}
		return got[1];
	}

	/** The first argument of reject: a code or a Throwable; fails when the promise resolved. */
	Object rejected() throws Exception {
		Object[] got = answer.get(5, TimeUnit.SECONDS);
		if (!"reject".equals(got[0])) {
			throw new AssertionError("resolved: " + got[1]);
		}
		return got[1];
	}
}
