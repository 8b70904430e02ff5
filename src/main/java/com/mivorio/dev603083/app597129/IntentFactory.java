package com.mivorio.dev603083.app597129;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the uris that the Website screens hand to other apps.
 */
final class IntentFactory
{
	private IntentFactory()
	{
	}

	/**
	 * The uri to start for a link. The key is an opaque value the caller gives for each kind of
	 * link; it is not decoded here.
	 */
	static Uri buildUri(Uri uri, int key)
	{
		return uri;
	}

	/** The uri to open outside the app: an intent: link gives the data uri it wraps. */
	static Uri unwrapUri(Uri uri) throws URISyntaxException
	{
		if ("intent".equalsIgnoreCase(uri.getScheme()))
		{
			// parseUri throws URISyntaxException for a malformed intent: link; a link without data
			// gives null.
			return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
		}
		return uri;
	}
}
