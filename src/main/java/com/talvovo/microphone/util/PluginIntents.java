package com.talvovo.microphone.util;

import android.content.Intent;
import android.os.Bundle;

import com.talvovo.microphone.Logger;

/**
 * Helpers that check intents and bundles passed in from another app before their extras are read.
 */
public final class PluginIntents {
	private static final Logger LOGGER = new Logger(PluginIntents.class);

	/*
	 * check whether intent is valid. Return false if intent is null. If
	 * ensureExtras is set the result depends on whether the extras are valid,
	 * otherwise true is returned.
	 */
	public static boolean isValidIntent(Intent intent, boolean ensureExtras) {
		if (null == intent) {
			LOGGER.error("intent is null!");
			return false;
		}

		// When extras are required, an intent with no extras gives a null bundle and so fails.
		return ensureExtras ? isValidBundle(intent.getExtras()) : true;
	}

	/*
	 * whether bundle is valid. Returns false if bundle is null or containsKey()
	 * fails; a failing bundle is cleared.
	 */
	public static boolean isValidBundle(Bundle bundle) {
		boolean result = true;
		if (null == bundle) {
			result = false;
			LOGGER.warn("bundle is null!");
		} else {
			try {
				// The key lookup makes the bundle unpack its contents. A value whose class cannot
				// be loaded then throws here rather than on a later read.
				bundle.containsKey(null);
			} catch (Exception e) {
				result = false;
				LOGGER.warn("bundle contains private serializable!");
				// After clearing, the same bundle object is still usable as an empty bundle. Key
				// checks made on it later fail instead of throwing.
				bundle.clear();
			}
		}
		return result;
	}
}
