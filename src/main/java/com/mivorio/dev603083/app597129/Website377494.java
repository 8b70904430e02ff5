/*
 * Shows one WebView screen, loading either a bundled asset page named by an intent extra, the
 * WebView state saved in the bundle, or a default URL from resources, and keeps the toolbar
 * refresh item in step with page loads. Links tapped in the page pass through
 * WebPageClient.handleUrl, which either sends them to other apps as intents or lets the WebView
 * load them, and records the last URL in lastUrl. ChromeClient answers the page's geolocation
 * prompts. When runtime location permissions are still needed, it keeps the WebView callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult delivers the answer. Lifecycle hooks
 * pause and resume the WebView and cookie syncing.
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
import android.support.v7.app.AlertDialog;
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

public class Website377494 extends MivorioActivity
{
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means not yet set; onCreate asks NavigationIndexProvider only in that case, so a value
	 * set earlier is kept.
	 */
	int navigationIndex = -1;
	private int lastIndex = -1;
	
	/**
	 * When true, handleUrl skips its own sms handling and sends non-web URLs out to other apps;
	 * nothing in this class sets it to true.
	 */
	private boolean externalHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built during a load still shows the loading state.
	 */
	private boolean pageLoading = false;
	
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt answer in
	 * ChromeClient; while false, every geolocation prompt is denied.
	 */
	private boolean locationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Ties onRequestPermissionsResult to the location request made by ChromeClient; other codes go
	 * to the superclass.
	 */
	private final static int REQUEST_PERMISSIONS_REQUEST_CODE = 1;
	/**
	 * The pending geolocation answer, set while a rationale dialog or permission request is
	 * outstanding and cleared once onRequestPermissionsResult replies.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both permissions are requested together, and a grant needs every one of them.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	@SuppressWarnings("deprecation")
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		if (navigationIndex == -1) navigationIndex = NavigationIndexProvider.getNavigationIndex(this);
        
        setToolbarTitle(R.string.Website377494_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first navigation already goes
        // through them.
        webView.setWebChromeClient(new ChromeClient());
        if (locationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are only available from Lollipop, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
            	// Opens the download in an app that can view the reported MIME type, with the URL
            	// as data.
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setDataAndType(Uri.parse(url), mimetype);
            	try
            	{
            		startActivity(intent);
            	}
                catch (android.content.ActivityNotFoundException e)
                {
                	// No viewer for this type: hand the URL over instead
            		IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String urlFragment = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra gives null when the extra is absent, which the check below treats
            // like an empty fragment.
            urlFragment = intent.getStringExtra("com.mivorio.dev603083.app597129.NAVIGATION_PAGE");
        }
        
        if (urlFragment != null && !urlFragment.equals(""))
        {
            String url = "file:///android_asset/Website377494" + urlFragment;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website377494_webview_content));
        }
        
		// Places an ad in contentAdLayout when the screen is created; onDelayedAdLoad repeats this
		// call later.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}
    
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website377494_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a load started before the menu existed, onPageStarted found refreshItem null, so the
		// loading state is applied now.
		if (pageLoading) updateRefreshItem();
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Resumes the WebView by name through reflection, and cookie syncing runs only while the
        // activity is in the foreground.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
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
    
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isParentReachable()
	{
		// The parent screen counts as reachable only under the "material" theme.
		return themeHelper.isTheme(this, "material");
	}
	
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String methodName)
	{
	    if (webView != null)
	    {
	    	try
        	{
	    		// getMethod finds only public methods, including inherited ones; all three
	    		// reflection failures are swallowed so the lifecycle call still completes.
	    		WebView.class.getMethod(methodName).invoke(webView);
        	}
        	catch (NoSuchMethodException e)
        	{
        	}
	    	catch (IllegalAccessException e)
	    	{	    		
	    	}
	    	catch (InvocationTargetException e)
	    	{	    		
	    	}
	    }
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history, and only when there is no history does the
        // activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if (item.getItemId() == R.id.refresh)
    	{
    		if (webView != null)
    		{
    			webView.reload();
    		}
    		return true;
    	}
    	else
    	{
    		return super.onOptionsItemSelected(item);
    	}
    }
    
    protected final void updateRefreshItem()
    {
    	// The expanded action view is how the loading state shows; onPageFinished collapses it
    	// again.
    	if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The WebView state goes into the bundle beside the activity's own, and this is what
        // restoreState reads back in onCreate.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// All three conditions must hold, so a result that arrives with no pending geolocation
		// callback goes to the superclass.
		if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE && geoCallback != null && geoOrigin != null)
		{
			boolean granted = true;
			// An empty results array, as from an interrupted request, counts as a denial.
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			else
			{
				granted = false;
			}
			
			// Passing false for retain means the WebView asks again on the next prompt; the
			// pending fields are cleared so a later result cannot answer twice.
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class WebPageClient extends WebViewClient
    {
    	/**
    	 * Last URL seen or handed out; the about:blank branch uses it to retry a custom-scheme
    	 * link or reload the page.
    	 */
    	String lastUrl = "";
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// A null or empty URL is recorded and then swallowed by returning true, so nothing
        	// loads.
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
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The API 24 overload sends the request URL through the same handleUrl path.
            return handleUrl(view, request.getUrl());
        }

		/**
		 * Returns true when the URL is handled here or swallowed, and false to let the WebView
		 * load it. The scheme checks come before the externalHandling branch, so tel, mailto, geo,
		 * market and vnd.youtube links always go to other apps.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
            String scheme = uri.getScheme();
            String url = uri.toString();

        	// A failed launch only shows a toast, and the URL is still consumed.
        	if (UriChecks.isMivorioUri(uri))
	    	{
	    		boolean handled = IntentLauncher.launchUri(Website377494.this, uri);
	    		if (!handled)
	    		{
	    			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
	    		}
            	lastUrl = uri.toString();
            	return true;
        	}
        	else if ("tel".equals(scheme))
	    	{
	    		// ACTION_DIAL opens the dialer with the number that UriChecks.telephoneNumber
	    		// extracted, without placing the call.
	    		openActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UriChecks.telephoneNumber(uri), 5432), R.string.dialer_not_available);
	    		return true;
	    	}
        	else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
	    	{
        		// sms and smsto are handled here only when externalHandling is off; otherwise they
        		// fall through to the external branch.
        		openUri(IntentFactory.buildUri(uri, 5432), scheme);
	    		return true;
	    	}
	    	else if ("mailto".equals(scheme))
	    	{
	    		openActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
	    		return true;
	    	}
	    	else if ("geo".equals(scheme))
	    	{
	    		openActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
	    		return true;
	    	}
	    	else if ("market".equals(scheme))
	    	{
	    		openActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
	    		return true;
	    	}
	    	else if ("vnd.youtube".equals(scheme))
	    	{
	    		openActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
	    		return true;
	    	}
	    	else if (externalHandling)
	    	{
	    		// unwrapped is declared outside the try so the catch can tell whether the failure
	    		// came before or after unwrapping.
	    		Uri unwrapped = null;
	    		try
	    		{
	    			// Web URIs still load inside the WebView even with external handling on.
	    			if (UriChecks.isWebUri(uri))
	    			{
	    				lastUrl = url;
	    				return false;
	    			}
	    			unwrapped = IntentFactory.unwrapUri(uri);
	    			url = unwrapped.toString();
	    			try
	    			{
	    				IntentLauncher.openUrl(view.getContext(), url);
	    			}
	    			catch (ActivityNotFoundException x)
		        	{
	    				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		        	}
	            	lastUrl = url;
	            	return true;
	    		}
	    		catch (Exception ex)
	    		{
	    			// The toast depends on which step failed. A web URI is shown with
	    			// formatDisplayName, an unwrapped URI with its own display name, and anything
	    			// else with the original URI.
	    			if (UriChecks.isWebUri(uri))
	    			{
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayName(UriChecks.displayName(uri))), Toast.LENGTH_SHORT).show();
	    			}
	    			else if (unwrapped != null)
	    			{
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(unwrapped)), Toast.LENGTH_SHORT).show();
	    				lastUrl = url;
	                	return true;
	    			}
	    			else
	    			{
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
	    			}
	    			lastUrl = url;
	    			return true;
	    		}	    		
	    	}
	    	else if ("file:///android_asset/webkit/".equals(url))
        	{
        		return false;
        	}
        	else if ("about:blank".equalsIgnoreCase(url))
	    	{
        		// A blank page after a custom-scheme link: retry that link, else reload the previous page
        		Uri prev = Uri.parse(lastUrl);
        		// The scheme list repeats the custom schemes handled above. For example, if
        		// lastUrl is "tel:123", a following about:blank reopens the dialer instead of
        		// showing a blank page.
        		boolean customScheme = false;
        		
        		if (prev != null)
        		{
        			String prevScheme = prev.getScheme();
            		customScheme = "mivorio".equals(prevScheme) || "tel".equals(prevScheme) || "mailto".equals(prevScheme) || "geo".equals(prevScheme) || "market".equals(prevScheme) || "vnd.youtube".equals(prevScheme) || "sms".equals(prevScheme) || "smsto".equals(prevScheme);
        		}
        		
        		if (customScheme)
        		{
        			handleUrl(view, prev);
        			return true;
        		}
    	    	
	    	    // Without a custom scheme, the blank page is replaced by reloading the last URL.
	    	    view.loadUrl(lastUrl);
	    	    return true;
	    	}
    		// Any other URL is recorded and left to the WebView to load.
    		lastUrl = url;
    		return false;
		}

	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	    {
	    	return super.shouldInterceptRequest(view, url);
	    }

	    private boolean openActivity(String action, Uri uri, int errorMessageId)
	    {    	
	    	// lastUrl is updated before the launch, so a failed attempt is still remembered for
	    	// the about:blank retry.
	    	lastUrl = uri.toString();
	    	try
	    	{
	    		Intent intent = new Intent(action, uri);
	    		startActivity(intent);
	    	}
	    	catch (Exception x)
	    	{
	    		// Passing 0 as errorMessageId suppresses the toast.
	    		if (errorMessageId != 0)
	    		{
	    			Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
	    		}
	    		return false;
	    	}
			return true;
	    }
	    
        private boolean openUri(Uri uri, String scheme)
	    {    	
	    	// Like openActivity, records the URL first; the intent itself comes from
	    	// IntentLauncher.createIntent using the scheme.
	    	lastUrl = uri.toString();
	    	try
	    	{
	    		Intent intent = IntentLauncher.createIntent(uri, scheme);
	    		startActivity(intent);
	    		return true;
	    	}
	    	catch (Exception x)
	    	{
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    }

		@Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            // Collapsing the action view ends the loading indicator that updateRefreshItem
            // started.
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            pageLoading = true;
            // Shows the loading state as soon as a page starts; if the menu is not built yet,
            // onCreateOptionsMenu applies it later.
            updateRefreshItem();
        }
        
        @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
        
        public void onLoadResource(WebView view, String url)
        {
        }
    }
    
    private final class ChromeClient extends WebChromeClient
    {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
        	// Grants twice the estimate the page asked for; an estimate of 5 MB allows 10 MB.
        	quotaUpdater.updateQuota(2 * estimatedSize);
        }
        
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback)
		{
			if (locationEnabled)
			{
				// With both permissions already granted, the prompt is answered at once and
				// nothing is stored.
				if (ContextCompat.checkSelfPermission(Website377494.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website377494.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
					return;
				}
				
				// Stored before either path, so the dialog listeners and
				// onRequestPermissionsResult can reply.
				geoCallback = callback;
				geoOrigin = origin;
				// When the system says to show a rationale, a dialog explains the request first.
				// OK asks for the permissions, while Cancel or dismissing the dialog denies.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website377494.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Website377494.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
			        String message = getString(R.string.location_permission_request);
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int whichButton) {
			                switch (whichButton)
			                {
			                    case DialogInterface.BUTTON_POSITIVE:
			                    	ActivityCompat.requestPermissions(Website377494.this, locationPermissions, REQUEST_PERMISSIONS_REQUEST_CODE);
			                        break;
	
			                    case DialogInterface.BUTTON_NEGATIVE:
					        		geoCallback.invoke(geoOrigin, false, false);
			                        break;
			                }
			            }
			        };
			        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				           public void onCancel(DialogInterface dialog) {
				        		geoCallback.invoke(geoOrigin, false, false);
				           }
			        };
			        new AlertDialog.Builder(Website377494.this)
		                .setMessage(message)
		                .setPositiveButton(android.R.string.ok, listener)
		                .setNegativeButton(android.R.string.cancel, listener)
		                .setOnCancelListener(cancelListener)
		                .create().show();
				}
				else
				{
					// Without a rationale, the permissions are requested directly and
					// onRequestPermissionsResult answers the prompt.
					ActivityCompat.requestPermissions(Website377494.this, locationPermissions, REQUEST_PERMISSIONS_REQUEST_CODE);
				}
			}
			else
			{
				// Location is turned off for this screen, so the page is denied without asking the
				// user.
				callback.invoke(origin, false, false);
			}
		}
    }
    
}
