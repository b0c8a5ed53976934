/*
 * Carries JavaScript's answers to interceptRequest events to the WebView worker thread waiting for
 * them. InterceptRequestLock is a synchronized table from id to AtomicReference. The waiter
 * creates an entry with getNewLock and removes it when done, and JS fills it by calling
 * onInterceptRequestCallback with the same id.
 */
package com.alberio;

import android.util.Pair;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class JWebViewModule extends ReactContextBaseJavaModule {
	protected static final String TAG = "JWebViewModule";

	protected static class InterceptRequestLock {
		/**
		 * Starts at 1 and only increments, so each request in the process gets a distinct id until
		 * the int wraps.
		 */
		private int nextLockIdentifier = 1;
		private final HashMap<Integer, AtomicReference<ReadableMap>> interceptRequestLocks = new HashMap<Integer, AtomicReference<ReadableMap>>();

		public synchronized Pair<Integer, AtomicReference<ReadableMap>> getNewLock() {
			final int lockIdentifier = this.nextLockIdentifier++;
			final AtomicReference<ReadableMap> interceptRequestLock = new AtomicReference<ReadableMap>(null);
			interceptRequestLocks.put(lockIdentifier, interceptRequestLock);
			return new Pair<Integer, AtomicReference<ReadableMap>>(lockIdentifier, interceptRequestLock);
		}

		public synchronized AtomicReference<ReadableMap> getLock(Integer interceptRequestLockIdentifier) {
			return interceptRequestLocks.get(interceptRequestLockIdentifier);
		}

		public synchronized void removeLock(Integer interceptRequestLockIdentifier) {
			interceptRequestLocks.remove(interceptRequestLockIdentifier);
		}
	}

	/**
	 * Static so the view client and this module share one table without holding references to each
	 * other.
	 */
	protected static final InterceptRequestLock interceptRequestLock = new InterceptRequestLock();
	private final ReactApplicationContext mReactContext;

	public JWebViewModule(ReactApplicationContext reactContext) {
		this.mReactContext = reactContext;
	}

	@Override
	public String getName() {
		// Registers under the same name as the view manager's REACT_CLASS.
		return JWebViewManager.REACT_CLASS;
	}

    /**
     * "Return" results for onInterceptRequest event via this method
     * @param responseMap The mocked response or null to use the real IO
     * @param id The ID of onInterceptRequest event request
     */
	@ReactMethod(isBlockingSynchronousMethod = true)
	public void onInterceptRequestCallback(ReadableMap responseMap, int id) {
		// A null lock means the waiter has already removed its entry, so the late answer is
		// dropped.
		final AtomicReference<ReadableMap> lock = interceptRequestLock.getLock(id);
		if(lock != null) {
			synchronized(lock) {
				lock.set(responseMap);
				// The value is set under the monitor before notify. The waiter therefore either
				// sees it in its check before waiting or is woken with it present.
				lock.notify();
			}
		}
	}
}
