package com.mivorio.dev603083.app597129;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts what the links of the Website screens ask for.
 */
final class IntentLauncher
{
	static final String NAVIGATION_PAGE = "com.mivorio.dev603083.app597129.NAVIGATION_PAGE";

	private IntentLauncher()
	{
	}

	/**
	 * Opens the top-level screen an app link names (mivorio://ScreenClass/page.html), passing the
	 * page as NAVIGATION_PAGE. False when the link names no screen of R.array.activity_000_classes.
	 */
	static boolean launchUri(Activity activity, Uri uri)
	{
		String name = uri.getHost();
		for (String screen : activity.getResources().getStringArray(R.array.activity_000_classes))
		{
			// The host is matched ignoring case, and the class name is built from the array entry,
			// so the entry's own case is used.
			if (screen.equalsIgnoreCase(name))
			{
				Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
				String page = uri.getPath();
				// A path of just "/" names no page, so no extra is added.
				if (page != null && page.length() > 1)
				{
					intent.putExtra(NAVIGATION_PAGE, page);
				}
				try
				{
					activity.startActivity(intent);
					return true;
				}
				catch (ActivityNotFoundException e)
				{
					// A listed screen that cannot be started counts as an unhandled link rather
					// than crashing.
					return false;
				}
			}
		}
		return false;
	}

	/** Views a URL in another app; throws ActivityNotFoundException when none takes it. */
	static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The messaging intent for an sms: or smsto: link. */
	static Intent createIntent(Uri uri, String scheme)
	{
		// smsto: opens a compose screen through SENDTO; any other scheme goes out as VIEW.
		return new Intent("smsto".equalsIgnoreCase(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
