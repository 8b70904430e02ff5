package com.mivorio.dev603083.app597129;

import android.net.Uri;

/**
 * Checks and display text for the links met by the Website screens.
 */
final class UriChecks
{
	/** The app's own scheme: mivorio://ScreenClass/page.html opens one of its screens. */
	static final String SCHEME = "mivorio";

	private static final int MAX_DISPLAY_LENGTH = 40;

	private UriChecks()
	{
	}

	static boolean isMivorioUri(Uri uri)
	{
		// Schemes compare ignoring case. A relative uri has a null scheme and gives false.
		return SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	static boolean isWebUri(Uri uri)
	{
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	static String displayName(Uri uri)
	{
		return Uri.decode(uri.toString());
	}

	/** Shortens a display text to MAX_DISPLAY_LENGTH characters, ending it with an ellipsis. */
	static String formatDisplayName(String text)
	{
		// Keeps 39 characters plus the ellipsis, so a long text is exactly 40: a 45-character text
		// becomes 39 + "…".
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** The dial uri for a tel: link; a "tel://" form loses its slashes. */
	static Uri telephoneNumber(Uri uri)
	{
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//"))
		{
			number = number.substring(2);
		}
		return Uri.fromParts("tel", number, null);
	}
}
