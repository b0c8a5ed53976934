/*
 * Hosts the React Native root component with Fabric and concurrent root turned off. Startup
 * records for JGoogleCastModule whether Cast can be used. Configuration changes are rebroadcast,
 * and keys that JKeyEventModule blocks are swallowed on both key-down and key-up.
 */
package com.alberio;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.google.android.gms.cast.framework.CastContext;

public class MainActivity extends ReactActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null discards saved instance state, so the activity always starts fresh.
		super.onCreate(null);
		try {
			// Any exception while getting the Cast context marks Cast as unsupported.
			CastContext.getSharedInstance(this);
			JGoogleCastModule.setIsSupported(true);
		} catch(Exception e) {
			JGoogleCastModule.setIsSupported(false);
		}
	}

	@Override
	protected ReactActivityDelegate createReactActivityDelegate() {
		return new MainActivityDelegate(this, getMainComponentName());
	}

    public static class MainActivityDelegate extends ReactActivityDelegate {
        public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
            super(activity, mainComponentName);
        }

		@Override
		protected ReactRootView createRootView() {
			ReactRootView rootView = new ReactRootView(getContext());
			// Together with isConcurrentRootEnabled returning false, this keeps the root on the
			// non-Fabric renderer.
			rootView.setIsFabric(false);
			return rootView;
		}

		@Override
		protected boolean isConcurrentRootEnabled() {
			return false;
		}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Notify modules
		Intent intent = new Intent("onConfigurationChanged");
		intent.putExtra("newConfig", newConfig);
		// Broadcast with action onConfigurationChanged, carrying the Configuration in the
		// newConfig extra for any registered receiver.
		sendBroadcast(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(JKeyEventModule.getInstance() != null && JKeyEventModule.getInstance().shouldBlockKey(keyCode)) {
			// The super call still runs, but returning true reports the key as consumed.
			super.onKeyDown(keyCode, event);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(JKeyEventModule.getInstance() != null && JKeyEventModule.getInstance().shouldBlockKey(keyCode)) {
			super.onKeyUp(keyCode, event);
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected String getMainComponentName() {
		return "AlbeRio";
	}
}
