/*
 * Supplies the Cast framework's options when it first builds its shared context: sessions target
 * the default media receiver, and the list of extra session providers is given as null.
 */
package com.alberio;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * Named by the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data, so CastContext.getSharedInstance
 * can be set up: the default media receiver and no additional session providers.
 */
public class CastOptionsProvider implements OptionsProvider {
	@Override
	public CastOptions getCastOptions(Context context) {
		// Only the receiver id is set, so every other Cast option keeps the builder's default.
		return new CastOptions.Builder()
				.setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
				.build();
	}

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		return null;
	}
}
