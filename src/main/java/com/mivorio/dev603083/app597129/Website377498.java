/*
 * Hosts a WebView that shows a bundled asset page, a restored session or a configured start URL,
 * and routes the links that page tries to open. onCreate configures the view and attaches two
 * inner clients. UrlLoadingClient decides for each navigation whether the WebView loads it or
 * another activity is launched. ChromeEventClient answers storage-quota and geolocation prompts.
 * The geolocation path shares pendingCallback and pendingOrigin with onRequestPermissionsResult,
 * which completes the stored WebView callback once permission request code 1 returns. Page start
 * and finish toggle pageLoading, which drives the refresh item's expanded action view, even when
 * the menu is created after loading began.
 */
package com.mivorio.dev603083.app597129;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

@SuppressWarnings("synthetic-access")
public class Website377498 extends MivorioActivity
{
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView                               webView;
	/**
	 * Null until onCreateOptionsMenu runs, so animateRefresh and onPageFinished check it before
	 * use.
	 */
	MenuItem                              refreshItem;
	/**
	 * navigationIndex is -1 until onCreate resolves it from NavigationIndexProvider; any value set before
	 * onCreate is kept.
	 */
	int                                   navigationIndex = -1;
	private int                           pendingIndex = -1;
	/**
	 * When true, handleUrl skips its sms/smsto branch and sends every non-web URI not caught by an
	 * earlier scheme check to another app. When false, unlisted URIs load in the WebView; it is
	 * false in this class.
	 */
	private boolean                       externalHandling = false;
	private boolean                       pageLoading = false;
	/**
	 * Gates both setGeolocationEnabled in onCreate and the answer to page prompts; while false,
	 * ChromeEventClient denies every prompt.
	 */
	private boolean                       geolocationEnabled = false;
	/**
	 * Drives four zoom and viewport settings in onCreate together, so they cannot disagree.
	 */
	private boolean                       zoomEnabled = true;
	/**
	 * Set together with pendingOrigin while a runtime permission request is outstanding, and
	 * cleared after onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String                          pendingOrigin = null;
	
	@SuppressWarnings("deprecation")
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// Do nothing - the method may not be present
			}
			catch (IllegalAccessException e)
			{
				// Do nothing - the method may not be accessible
			}
			catch (InvocationTargetException e)
			{
				// Do nothing - the method call failed
			}
		}
	}
	
	/**
	 * Shows the loading indicator by expanding the refresh item's action view; onPageFinished
	 * collapses it again.
	 */
	protected final void animateRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website377498_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Parent class names come from a string array resource rather than code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}	
	
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	/**
	 * The parent is reachable only when the theme helper reports the "material" theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The -1 check keeps any index assigned before onCreate instead of overwriting it.
		if (navigationIndex == -1)
		{
			navigationIndex = NavigationIndexProvider.getNavigationIndex(this);
		}
		
		setToolbarTitle(R.string.Website377498_activity_title);		
		// The singleton must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeEventClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlLoadingClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Path built from the package name, e.g. package p gives /data/data/p/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie APIs exist only from Lollipop, hence the
		// version check.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);			
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// With zoomEnabled true, pinch zoom works while the on-screen buttons stay hidden, and
		// pages use a wide viewport zoomed out to fit.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to an ACTION_VIEW intent typed with the server's MIME type; if no
		// activity accepts it, IntentLauncher.openUrl is tried instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// Load priority: a non-empty NAVIGATION_PAGE extra beats saved state, which beats the
		// default URL. getStringExtra can return null, hence the null check below.
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			navPage = intent.getStringExtra("com.mivorio.dev603083.app597129.NAVIGATION_PAGE");
		}
		
		if ((navPage != null) && (!navPage.equals("")))
		{
			String url = "file:///android_asset/Website377498" + navPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			String url = getString(R.string.Website377498_webview_content);
			webView.loadUrl(url);
		}		
		// onDelayedAdLoad repeats this same call for the same layout and placement.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);						
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page began loading before the menu existed, the indicator is started here so it
		// matches the page state.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			animateRefresh();
		}
		return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);										
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first; the default back handling runs only when there is
		// no page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();			
			return true;
		}		
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
    			case (R.id.refresh):
    			{
    				if (webView != null)
    				{
    					webView.reload();
    				}
    				return true;
    			}
    			default:
    				return super.onOptionsItemSelected(item);
    	}
    }
		
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
		// in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only code 1 with a stored callback and origin is answered here; every other result goes
		// to the superclass.
		if ((requestCode == 1) && (pendingCallback != null) && (pendingOrigin != null))
		{
            // Starting from length > 0 makes an empty result (an interrupted request) a denial,
            // and any non-granted entry also denies, e.g. [GRANTED, DENIED] gives false.
            boolean allOk = (grantResults.length > 0);
            for (int result : grantResults)
            {
            	if (result != PackageManager.PERMISSION_GRANTED)
            	{
            		allOk = false;
            		break;
            	}
            }	
            // The false third argument tells WebView not to retain the decision. Clearing both
            // fields afterwards makes a later code-1 result without a prompt fall through to
            // super.
            pendingCallback.invoke(pendingOrigin, allOk, false);
            pendingCallback = null;
            pendingOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the bundle that onCreate later hands to restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}	
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void setContentView()
	{
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
	private final class ChromeEventClient extends WebChromeClient
	{
		@Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,                
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
			// Grants twice the page's estimate, e.g. an estimated 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
        }
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// Grants at once when both permissions are already held; otherwise stores the request
			// and asks the user, with a rationale dialog first if the system suggests one.
			if (geolocationEnabled)
			{
	            if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website377498.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	                    && (android.support.v4.content.ContextCompat.checkSelfPermission(Website377498.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
	            {
                    // We already have both location permissions so just grant request
	            	callback.invoke(origin, true, false);
	            }
	            else
	            {
	            	// Missing a location permission so prompt user
	            	pendingCallback = callback;
	            	// Stored before any dialog or request so the listeners and
	            	// onRequestPermissionsResult can answer this same page request later.
	            	pendingOrigin = origin;
                    // If we need to explain why we need the permissions OR the user has explicitly denied the permission before,
                    // show them the rationale, otherwise just request the permission outright
	                if (ActivityCompat.shouldShowRequestPermissionRationale(Website377498.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
	                        ActivityCompat.shouldShowRequestPermissionRationale(Website377498.this, Manifest.permission.ACCESS_COARSE_LOCATION))
	                {
	                	String explanation = getString(R.string.location_permission_request);
	                    // OK starts the runtime request, whose answer arrives in
	                    // onRequestPermissionsResult; Cancel denies the page directly.
	                    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
	                    {
	                        @Override
	                        public final void onClick(DialogInterface dialog, int which)
	                        {
	                            switch (which)
	                            {
	                            case DialogInterface.BUTTON_POSITIVE:
	                                ActivityCompat.requestPermissions(Website377498.this, locationPermissions, 1);
	                                break;
	                            case DialogInterface.BUTTON_NEGATIVE:
	                                pendingCallback.invoke(pendingOrigin, false, false);
	                                break;
	                            }

	                        }
	                    };
	                    // Dismissing the dialog with back or an outside touch counts as a denial.
	                    DialogInterface.OnCancelListener cancelRetryListener = new DialogInterface.OnCancelListener()
	                    {
	                        @Override
	                        public final void onCancel(DialogInterface dialog)
	                        {
	                            pendingCallback.invoke(pendingOrigin, false, false);
	                        }
	                    };
	                    android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Website377498.this);
	                    dialog.setMessage(explanation)
	                            .setPositiveButton(android.R.string.ok, retryListener)
	                            .setNegativeButton(android.R.string.cancel, retryListener)
	                            .setOnCancelListener(cancelRetryListener)
	                            .create()
	                            .show();
	                }
	                else
	                {
	                    // No rationale is needed, so the permission request goes out straight
	                    // away.
	                    ActivityCompat.requestPermissions(Website377498.this, locationPermissions, 1);
	                }
	            }
			}
			else
			{
				// Geolocation is disabled, so the page is refused without asking the user.
				callback.invoke(origin, false, false);
			}
		}
		
	}
	
	/**
	 * handleUrl returns true when the app has taken the navigation and the WebView must not load
	 * it, or false to let the WebView load it.
	 */
	private final class UrlLoadingClient extends WebViewClient
	{
		/**
		 * Holds the latest URL loaded or launched; the about:blank branch of handleUrl replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI, builds an intent with IntentLauncher.createIntent and starts it; any
		 * exception shows a toast and returns false.
		 */
		private boolean handleIntentUri(Uri uri, String scheme)
		{
			boolean result = false;			
			lastUrl = uri.toString();				
			try 
			{			
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				result = true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return result;
		}
		
		private boolean handleUrl(WebView view, Uri uri)
		{
			boolean result = false;
							
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			
			// Checks run in order and the first match wins; tel is always intercepted, while
			// sms/smsto is intercepted here only when externalHandling is false.
			if (UriChecks.isMivorioUri(uri))
			{
				if (!IntentLauncher.launchUri(Website377498.this, uri))
				{					
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
				}
				// Returns true even when the launch failed, so the WebView never tries to load the
				// URI itself.
				result = true;
				lastUrl = uri.toString();				
			}
			else if ("tel".equals(scheme))
			{
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriChecks.telephoneNumber(uri), 5432), R.string.dialer_not_available);
				result = true;
			}
			else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				handleIntentUri(IntentFactory.buildUri(uri, 5432), scheme);
				result = true;
			}
			else if ("mailto".equals(scheme))
			{			
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				result = true;
			}
			else if ("geo".equals(scheme))
			{			
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				result = true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				result = true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				result = true;
			}
			else if (externalHandling)
			{
				// Web URIs stay in the WebView; any other URI is unwrapped by
				// IntentFactory.unwrapUri and opened outside. If anything throws, the catch
				// reports the most specific URI known and returns true.
				String intentUrl = null;
				Uri intentUri = null;
				try
				{												
					if (UriChecks.isWebUri(uri))
					{
						// Just allow webview to load url directly (if it is capable of doing so)
						lastUrl = uriString;
						result = false;
					}
					else
					{
						intentUri = IntentFactory.unwrapUri(uri);
						intentUrl = intentUri.toString();					
						try
						{
							IntentLauncher.openUrl(view.getContext(), intentUrl);
						}
						catch (ActivityNotFoundException e)
						{
			   				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();						
						}
						result = true;
						lastUrl = intentUrl;
					}
				}
				catch (Exception e)
				{
					String error = null;
					// Checked in order: web URI, then an unwrapped URI if unwrapping succeeded,
					// then the raw URI.
					if (UriChecks.isWebUri(uri))
					{
						error = getString(R.string.failed_to_open_url, UriChecks.formatDisplayName(UriChecks.displayName(uri)));						
						lastUrl = uriString;
						result = true;
					}
					else if (intentUri != null)
					{
						error = getString(R.string.failed_to_open_url, UriChecks.displayName(intentUri));
						lastUrl = intentUrl;
						result = true;
					}
					else
					{
						error = getString(R.string.failed_to_open_url, UriChecks.displayName(uri));
						lastUrl = uriString;
						result = true;
					}
					
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}					
			}
			else
			{
				// Without external handling, the webkit asset directory URL loads as is,
				// about:blank replays lastUrl, and anything else loads and is recorded.
				if ("file:///android_asset/webkit/".equals(uriString))
				{
					result = false;
				}
				else if ("about:blank".equalsIgnoreCase(uriString))
				{
					// Re-handle the last intercepted URL if it used one of the handled schemes
					Uri lastUri = Uri.parse(lastUrl);
					// Replay rule: if lastUrl's scheme is one of the intercepted ones it goes back
					// through handleUrl, else it is reloaded. For example, "tel:123" opens the
					// dialer again and an https address reloads.
					boolean handled = false;
					if (lastUri != null)
					{
						String lastScheme = lastUri.getScheme();
						if (("mivorio".equals(lastScheme)) ||
							("tel".equals(lastScheme)) ||
							("mailto".equals(lastScheme)) ||
							("geo".equals(lastScheme)) ||
							("market".equals(lastScheme)) ||						
							("vnd.youtube".equals(lastScheme)) ||
							("sms".equals(lastScheme)) ||
							("smsto".equals(lastScheme)))
						{
							handled = true;
						}
					}
					
					if (handled)
					{
						// The replayed URI is not about:blank, so this recursion goes at most one
						// level deep.
						handleUrl(view, lastUri);
						result = true;
					}
					else
					{
						view.loadUrl(lastUrl);
						result = true;
					}
				}
				else
				{
					lastUrl = uriString;
					result = false;
				}
			}
			return result;
		}
		
		/**
		 * Records the URI, starts an activity for it, and on failure shows the given message
		 * unless the resource is 0. Callers ignore the returned value and consume the navigation
		 * anyway.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageResource)
		{
			boolean result = false;
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			}
			catch (Exception e)
			{ 
				if (errorMessageResource != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
				}
			}
			return result;
		}
		
		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}
		
		/**
		 * Ends the loading state, collapses the indicator and flushes cookies to storage.
		 */
		@Override
		public final void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Sets the flag first so a menu created mid-load can start the indicator as well.
			pageLoading = true;
			animateRefresh();
		}
	
		@Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * The API 24+ overload passes the request's Uri straight to handleUrl; the older overload
		 * parses a string.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());		
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{		
			boolean result = false;					
			// A null or empty URL is consumed (true) and stored in lastUrl, so handleUrl never
			// sees it.
			if ((url != null) && (!url.equals("")))
			{   			
				result = handleUrl(view, Uri.parse(url));			
			}
			else
			{
				lastUrl = url;
				result = true;
			}
			return result;
		}
	}	
}
