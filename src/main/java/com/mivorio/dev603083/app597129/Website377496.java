/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, a saved WebView
 * state, or a default page from a string resource. Link clicks pass through a page client that
 * routes special schemes (dial, sms, mail, maps, market, video) to other apps and lets ordinary
 * pages load in place. Its lastUrl field remembers the last URL it routed, so a later about:blank
 * navigation can replay it. A chrome client handles storage quota and geolocation prompts; a
 * pending prompt is held in pendingCallback and pendingOrigin until onRequestPermissionsResult
 * answers it under request code 1. Pause and resume are forwarded to the WebView by reflection,
 * and cookie syncing is started and stopped alongside them.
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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website377496 extends MivorioActivity
{
	/**
	 * Both permissions are requested together under request code 1, and a prompt is allowed only
	 * if every entry in the result is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	WebView webView;
	MenuItem refreshItem;
	
	/**
	 * -1 means the index has not been read yet.
	 */
	int navigationIndex = -1;

	private int lastRequestCode = -1;
	/**
	 * When true, sms links and any other non-web URI that no earlier scheme branch catches are
	 * unwrapped and handed to another app. When false, sms links go through openUriIntent, and
	 * unmatched URLs load in the WebView.
	 */
	private boolean externalHandling = false;
	/**
	 * Set by the page client on page start and cleared on page finish. onCreateOptionsMenu reads
	 * it because the menu can be built after a load has already begun.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback and its origin from the time a permission request
	 * is sent until the result arrives, so the answer can be delivered later.
	 */
	private Callback pendingCallback = null;
	private String pendingOrigin = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// onCreate runs once per instance and navigationIndex starts at -1, so the index is read
		// once here.
		if (navigationIndex == -1)
		{
			navigationIndex = NavigationIndexProvider.getNavigationIndex(this);
		}
		setToolbarTitle(R.string.Website377496_activity_title);

		// Configure WebView.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());

		// Geolocation is turned on in the WebView settings only when the flag is set. The chrome
		// client separately rejects prompts while it is off.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		//allow database storage
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed content (HTTP/HTTPS) over SSL (Lollipop and later)
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			// Compatibility mode lets a secure page load some insecure subresources. Third-party
			// cookies are enabled for this WebView on the same API levels.
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zooming
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Handle downloads.
		webView.setDownloadListener(new DownloadListener() {
	        // Downloads are first offered to any app that can view the URL with the given MIME
	        // type. If no activity matches, the URL is passed to IntentLauncher.openUrl instead.
	        public void onDownloadStart(String url, String userAgent,
	                String contentDisposition, String mimetype,
	                long contentLength) {
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setDataAndType(Uri.parse(url), mimetype);
	        	boolean intentSucceeded;
				try
				{
					startActivity(intent);
					intentSucceeded = true;
				}
				catch (ActivityNotFoundException ex)
				{
					intentSucceeded = false;
				}
	
				if (!intentSucceeded)
				{
					IntentLauncher.openUrl(webView.getContext(), url);
				}
	        }
	    });

		// getStringExtra returns null when the extra is absent, so the check below covers both
		// null and empty.
		String targetPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			targetPage = intent.getStringExtra("com.mivorio.dev603083.app597129.NAVIGATION_PAGE");
		}

		// The order of precedence is: an explicit page from the intent, then saved state, then the
		// default page. A navigation page therefore overrides restored history.
		if (targetPage != null && !targetPage.equals(""))
		{
			String url = "file:///android_asset/Website377496" + targetPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// Restore web view state.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website377496_webview_content));
		}

		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}



	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// onCreate restores the WebView state only when no navigation page was passed.
		super.onSaveInstanceState(outState);
		// Saves the WebView's back/forward history, which onCreate restores only when no
		// navigation page was passed.
		webView.saveState(outState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation is offered only when the theme helper reports the "material" theme.
		return themeHelper.isTheme(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// If a page began loading before the menu existed, the earlier updateRefreshItem call had
		// no item to act on, so the loading indicator is applied now.
		if (loading)
		{
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
				{
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Capture the hardware back button and support back navigation within the web view
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView's own history. Only when there is nothing to go back to
        // does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }   
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
    @Override
    protected void onDestroy()
    {
	    super.onDestroy();
    }

    @Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Notify the WebView to pause certain processing.
		invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Notify the WebView to resume processing.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}
	
	/*
	 * Gets a WebView method by name and invokes it.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				// getMethod looks up a public method with no parameters. Any lookup or invocation
				// failure is swallowed so that the lifecycle callback still completes.
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// Missing methods are ignored.
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}			
		}
	}

	/*
	 * Updates the refresh item to reflect the loading state.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			// An expanded action view shows the loading state. onPageFinished collapses it again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website377496_activity_title);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only results for code 1 that arrive while a geolocation prompt is pending are handled
		// here. Everything else goes to the superclass.
		if (requestCode == 1 && pendingCallback != null && pendingOrigin != null)
		{
			boolean granted = false;
			// An empty result array counts as denied. Otherwise one refusal denies the whole
			// request; for example, {GRANTED, DENIED} gives false.
			if (grantResults.length > 0)
			{
				granted = true;
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			// Passing false as the third argument means the WebView does not retain the decision.
			// The pending pair is cleared so a later result cannot answer the same prompt twice.
			pendingCallback.invoke(pendingOrigin, granted, false);
			pendingCallback = null;
			pendingOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class WebChromeHandler extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Double the estimated size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final Callback callback)
		{
			// There are three outcomes: deny at once when geolocation is off, allow at once when
			// both permissions are already held, or defer the answer until the user responds.
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
			}
			else if (ContextCompat.checkSelfPermission(Website377496.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
					 PackageManager.PERMISSION_GRANTED &&
					 ContextCompat.checkSelfPermission(Website377496.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
					 PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
			}
			else
			{
				// The callback and origin are stored before any dialog or request appears, because
				// the dialog handlers and onRequestPermissionsResult answer through these fields.
				pendingCallback = callback;
				pendingOrigin = origin;
				// The rationale dialog appears only when the system advises it for either
				// permission. OK sends the request, while Cancel or dismissing the dialog denies
				// the prompt immediately.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website377496.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Website377496.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website377496.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingCallback.invoke(pendingOrigin, false, false);
									break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingCallback.invoke(pendingOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Website377496.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelHandler)
							.create().show();
				}
				else
				{
					ActivityCompat.requestPermissions(Website377496.this, locationPermissions, 1);
				}
			}
		}
	}
	
	  private final class WebPageClient extends WebViewClient
	  {
		  /**
		   * The last URL routed through handleUrl. An about:blank navigation uses it to repeat
		   * that navigation.
		   */
		  String lastUrl = "";

		  /*
		   * URL loading callback for API level 24 (Build.VERSION_CODES.N) and later.
		   */
		  @Override
		  @TargetApi(Build.VERSION_CODES.N)
		  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		  {
			  // Both overloads funnel into handleUrl. The String overload also treats a null or
			  // empty URL as handled, so nothing loads.
			  Uri uri = request.getUrl();
			  return handleUrl(view, uri);
		  }

		  @Override
		  @SuppressWarnings("deprecation")
		  public boolean shouldOverrideUrlLoading(WebView view, String url)
		  {
			  if (url != null && !url.equals(""))
			  {
				  Uri uri = Uri.parse(url);
				  return handleUrl(view, uri);
			  }
			  else
			  {
				  lastUrl = url;
				  return true;
			  }
		  }

		  /**
		   * Returns true when the app has dealt with the URI and the WebView must not load it, and
		   * false to let the WebView load it. Branches are tested in order: app URIs, fixed
		   * schemes, the externalHandling catch-all, the asset path, about:blank replay, and
		   * finally a normal load.
		   */
		  private boolean handleUrl(WebView view, Uri uri)
		  {
			  String scheme = uri.getScheme();
			  String urlString = uri.toString();
			  if (UriChecks.isMivorioUri(uri))
			  {
				  // A toast names the URI if launching fails. lastUrl is recorded whether or not
				  // the launch succeeded.
				  if (!IntentLauncher.launchUri(Website377496.this, uri))
				  {
					  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)),
							  Toast.LENGTH_SHORT).show();
				  }
				  lastUrl = uri.toString();
				  return true;
			  }
			  else if ("tel".equals(scheme))
			  {
				  // The telephone number is extracted from the URI before the dial intent's URI is
				  // built.
				  openActionIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriChecks.telephoneNumber(uri), 5432), R.string.dialer_not_available);
				  return true;
			  }
			  else if ((!externalHandling) && ("sms".equals(scheme) || "smsto".equals(scheme)))
			  {
				  Uri intentUri = IntentFactory.buildUri(uri, 5432);
				  openUriIntent(intentUri, scheme);
				  return true;
			  }
			  else if ("mailto".equals(scheme))
			  {
				  openActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				  return true;
			  }
			  else if ("geo".equals(scheme))
			  {
				  openActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				  return true;
			  }
			  else if ("market".equals(scheme))
			  {
				  openActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				  return true;
			  }
			  else if ("vnd.youtube".equals(scheme))
			  {
				  openActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				  return true;
			  }
			  else if (externalHandling)
			  {
				  Uri intentUri = null;
				  try
				  {
					  // Web URIs still load inside the WebView even when externalHandling is on.
					  if (UriChecks.isWebUri(uri))
					  {
						  lastUrl = urlString;
						  return false;
					  }
					  intentUri = IntentFactory.unwrapUri(uri);
					  String intentUrl = intentUri.toString();

					  try
					  {
						  IntentLauncher.openUrl(view.getContext(), intentUrl);
					  }
					  catch (android.content.ActivityNotFoundException ex)
					  {
						  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					  }

					  lastUrl = intentUrl;
					  return true;
				  }
				  catch (Exception ex)
				  {
					  if (UriChecks.isWebUri(uri))
					  {
						  Toast.makeText(getApplicationContext(),
								  getString(R.string.failed_to_open_url, UriChecks.formatDisplayName(UriChecks.displayName(uri))),
								  Toast.LENGTH_SHORT).show();
					  }
					  else if (intentUri != null)
					  {
						  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(intentUri)),
								  Toast.LENGTH_SHORT).show();
						  lastUrl = intentUri.toString();
						  return true;
					  }
					  else
					  {
						  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)),
								  Toast.LENGTH_SHORT).show();
					  }
					  lastUrl = urlString;
					  return true;
				  }
			  }
			  else if ("file:///android_asset/webkit/".equals(urlString))
			  {
				  // Nothing to do; this URL will continue to load
				  return false;
			  }
			  else if ("about:blank".equalsIgnoreCase(urlString))
			  {
				  // Replays lastUrl. If its scheme is one of the app-routed schemes, it goes back
				  // through handleUrl; otherwise the WebView reloads it. For example, lastUrl
				  // "tel:123" followed by about:blank opens the dialer again.
				  Uri pendingUri = Uri.parse(lastUrl);
				  boolean isIntent = false;
				  if (pendingUri != null)
				  {
					  String pendingScheme = pendingUri.getScheme();
					  isIntent = "mivorio".equals(pendingScheme) || "tel".equals(pendingScheme) ||
								 "mailto".equals(pendingScheme) || "geo".equals(pendingScheme) ||
								 "market".equals(pendingScheme) || "vnd.youtube".equals(pendingScheme) ||
								 "sms".equals(pendingScheme) || "smsto".equals(pendingScheme);
				  }
				  if (isIntent)
				  {
					  handleUrl(view, pendingUri);
				  }
				  else
				  {
					  view.loadUrl(lastUrl);
				  }
				  return true;
			  }

			  // Any URL not matched above is recorded and loads normally in the WebView.
			  lastUrl = urlString;
			  return false;
		  }

		  private boolean openUriIntent(Uri uri, String scheme)
		  {
			  // lastUrl is recorded before the attempt, so a failed launch still updates it.
			  lastUrl = uri.toString();
			  try
			  {
				  Intent intent = IntentLauncher.createIntent(uri, scheme);
				  startActivity(intent);
				  return true;
			  }
			  catch (Exception ex)
			  {
				  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				  return false;
			  }
		  }

		  /**
		   * Returns whether startActivity succeeded. An errorLabel of 0 suppresses the failure
		   * toast.
		   */
		  private boolean openActionIntent(String action, Uri uri, int errorLabel)
		  {
			  boolean handled = false;
			  lastUrl = uri.toString();
			  try
			  {
				  Intent intent = new Intent(action, uri);
				  startActivity(intent);
				  handled = true;
			  }
			  catch (Exception ex)
			  {
				  if (errorLabel != 0)
				  {
					  Toast.makeText(getApplicationContext(), errorLabel, Toast.LENGTH_SHORT).show();
				  }
			  }

			  return handled;
		  }

		  @Override
		  public void onPageStarted(WebView view, String url, Bitmap favicon)
		  {
			  loading = true;
			  updateRefreshItem();
		  }

		  @Override
		  public void onPageFinished(WebView view, String url)
		  {
			  loading = false;
			  if (refreshItem != null)
			  {
				  android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			  }
			  // Cookies are flushed to storage after every finished page.
			  CookieSyncManager.getInstance().sync();
		  }

		  @Override
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		  {
		  }
		  
		  @Override
		  public void onLoadResource(WebView view, String url)
		  {
		  }
		  
		  @Override
		  public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			  // Delegates to the default, so every request loads normally with no substitute
			  // response.
			  return super.shouldInterceptRequest(view, url);
		  }
	  
	  } 
}
