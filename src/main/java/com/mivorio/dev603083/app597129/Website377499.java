/*
 * Hosts a WebView that shows a bundled asset page named by an intent extra, the saved page
 * history, or a URL from a string resource, and sets up its settings, downloads, cookie syncing
 * and ads. ChromeWebClient answers storage quota and geolocation prompts; a geolocation callback
 * that must wait for a runtime permission is parked in pendingCallback and pendingOrigin and
 * answered in onRequestPermissionsResult under request code 1. UrlWebViewClient decides for each
 * navigation whether another app opens it through an intent or the WebView loads it, recording
 * lastUrl so an about:blank navigation can re-handle or reload the previous target. Page start and
 * finish toggle pageLoading and the refresh item's action view, which onCreateOptionsMenu also
 * consults because the menu can be built after loading has begun.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

public class Website377499 extends com.mivorio.dev603083.app597129.MivorioActivity {

	/**
	 * Requested together under request code 1, the code that onRequestPermissionsResult matches to
	 * answer a pending geolocation prompt.
	 */
	static private String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * material theme is active.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
    WebView webView;
    int navigationIndex = -1;
    private int lastIndex = -1;
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to start
     * the refresh animation when the menu appears after a load has already begun.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
	/**
	 * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
	 * together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	/**
	 * Holds the WebView's geolocation callback while a runtime permission request is in flight; it
	 * is answered and cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on the
     * current WebView; a null WebView, a missing method or a failing call all end quietly with
     * nothing done.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                final Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // No op
            } catch (IllegalAccessException e) {
                // No op
            } catch (InvocationTargetException e) {
                // No op
            }
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website377499_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * The parent screen counts as reachable only when the theme helper reports the "material"
	 * theme for this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Only delegates; stepping back through WebView history is done earlier, in onKeyDown.
	 */
	public void onBackPressed() {

        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // navigationIndex is -1 only until it is first set, so the navigation index is looked up once
        // for each instance.
        if (navigationIndex == -1) {
            navigationIndex = com.mivorio.dev603083.app597129.NavigationIndexProvider.getNavigationIndex(this);
        }

		setToolbarTitle(R.string.Website377499_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl call, so the first page already passes
        // through their callbacks.
        webView.setWebChromeClient(new ChromeWebClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, giving a directory under the app's own
        // data folder.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content is allowed in compatibility mode and third-party cookies
		// are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any app that can view the URL with its MIME type instead of
        // being saved by the WebView.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No application handles the download, so fall back to the intent launcher
                    com.mivorio.dev603083.app597129.IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });


        String page = "";
        Intent intent = getIntent();
        if (null != intent) {
            // getStringExtra yields null when the extra is absent, which the check on the next
            // test covers.
            page = intent.getStringExtra("com.mivorio.dev603083.app597129.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Website377499" + page;
            webView.loadUrl(url);
        } else {
            if (null != savedInstanceState) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website377499_webview_content));
            }
        }

        // The same content ad placement is loaded again in onDelayedAdLoad.
        com.mivorio.dev603083.app597129.AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.mivorio.dev603083.app597129.AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept for the page callbacks; if a page is already loading when the menu is built, the
		// animation starts right away.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
    }


    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		com.mivorio.dev603083.app597129.AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.mivorio.dev603083.app597129.AdConfig.AdPlacement.CONTENT);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // The back key walks the WebView's history first and is consumed while there is somewhere
        // to go back to; only then does the default handling run.
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			// Reports the item as handled even when no WebView exists.
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;
        }
        return super.onOptionsItemSelected(item);
    }


	@Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stopped on pause; onResume reverses both in the
        // same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }


	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		// Only code 1 with a parked callback is handled here; any other result, or code 1 with
		// nothing pending, falls through to the superclass.
		switch (requestCode) {
			case 1: {
				if (pendingCallback != null && pendingOrigin != null) {
					// Granted only if every requested permission has been granted
					boolean granted = false;
					// An empty result array, as when the request is interrupted, leaves granted
					// false; results of granted and denied also give false, because one denial is
					// enough.
					if (grantResults.length > 0) {
						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
							}
						}
					}

					// The final false tells the WebView not to retain the decision, so the origin
					// is asked again next time.
					pendingCallback.invoke(pendingOrigin, granted, false);
					// Cleared so a later permission result cannot answer the same prompt twice.
					pendingCallback = null;
					pendingOrigin = null;
					return;
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back and forward list in the bundle that onCreate hands to
        // restoreState when no page extra is given.
        webView.saveState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	/**
	 * Expanding the refresh item's action view shows the loading animation; onPageFinished
	 * collapses it again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}


    private final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, for example 10 MB when the estimate is 5 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // origin is the URL of the page for which requesting geolocation permission
            if (geolocationEnabled) {
				// With both location permissions already held the origin is allowed at once and
				// nothing is parked.
				if (ContextCompat.checkSelfPermission(Website377499.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Website377499.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Parked before asking, so the asynchronous permission result can find the
					// callback and origin.
					pendingCallback = callback;
					pendingOrigin = origin;
					// When the system advises a rationale, a dialog explains it first: OK requests
					// both permissions, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website377499.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website377499.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						AlertDialog dialog = new AlertDialog.Builder(Website377499.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Website377499.this, locationPermissions, 1);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												pendingCallback.invoke(pendingOrigin, false, false);
												break;
										}
									}
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Website377499.this, locationPermissions, 1);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												pendingCallback.invoke(pendingOrigin, false, false);
												break;
										}
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingCallback.invoke(pendingOrigin, false, false);
									}
								})
								.create();
						dialog.show();
					} else {
						// Request location permissions
						ActivityCompat.requestPermissions(Website377499.this, locationPermissions, 1);
					}
				}
            } else {
                // With geolocation turned off every origin is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }


    private final class UrlWebViewClient extends WebViewClient {
        /**
         * The last URL handed to an app or the WebView; the about:blank branch of handleUrl reads
         * it.
         */
        String lastUrl = "";


        public final void onLoadResource(android.webkit.WebView view, String url) {

        }


        /**
         * Ends the loading state, stops the refresh animation and flushes cookies to storage.
         */
        public final void onPageFinished(android.webkit.WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }


        public final void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }


        public final void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {

        }


        @Override
        public final WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * From API 24 the request-based callback is used; the string overload below serves older
         * releases, and both share handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }


        public final boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // A null or empty URL is consumed with true, so the WebView loads nothing for it.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Returns true when the app has dealt with the URI itself and false when the WebView
         * should load it. The checks run in order: the special URI test, then tel, sms, mailto,
         * geo, market and vnd.youtube schemes, then the external or in-WebView branch.
         */
        private boolean handleUrl(android.webkit.WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // URLs that are opened by the intent launcher instead of the WebView
            if (com.mivorio.dev603083.app597129.UriChecks.isMivorioUri(uri)) {
                // When the launcher cannot open the URI, a short toast names it; the navigation is
                // consumed either way.
                if (!com.mivorio.dev603083.app597129.IntentLauncher.launchUri(Website377499.this, uri)) {
					String failedUrl = com.mivorio.dev603083.app597129.UriChecks.displayName(uri);
                    String failureMessage = getString(R.string.failed_to_open_url, failedUrl);
                    Toast.makeText(Website377499.this.getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Below handles intent launch if required
            //
            if ("tel".equals(scheme)) {
                // The number is pulled from the URI and rebuilt before dialing; ACTION_DIAL opens
                // the dialer without placing the call.
                openIntent(Intent.ACTION_DIAL, com.mivorio.dev603083.app597129.IntentFactory.buildUri(com.mivorio.dev603083.app597129.UriChecks.telephoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Support SMS links by intent
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentUri(com.mivorio.dev603083.app597129.IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            // Support email through intent
            if ("mailto".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, com.mivorio.dev603083.app597129.IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Support maps links through intent
            if ("geo".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, com.mivorio.dev603083.app597129.IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Support market links through intent
            if ("market".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, com.mivorio.dev603083.app597129.IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Support YouTube links through intent
            if ("vnd.youtube".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, com.mivorio.dev603083.app597129.IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // External browser mode
            if (externalHandling) {
                // Declared outside the try so the catch block can tell whether unwrapping had
                // already produced a target.
                Uri target = null;
                try {
                    // Web URLs stay in the WebView even in external mode.
                    if (com.mivorio.dev603083.app597129.UriChecks.isWebUri(uri)) {
                        // Let the WebView load this URL itself
                        lastUrl = urlString;
                        return false;
                    }

					target = com.mivorio.dev603083.app597129.IntentFactory.unwrapUri(uri);

                    String targetUrl = target.toString();
                    try {
                        com.mivorio.dev603083.app597129.IntentLauncher.openUrl(view.getContext(), targetUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website377499.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = targetUrl;
                    return true;
                } catch (Exception e) {
                    String failureMessage = null;
                    if (com.mivorio.dev603083.app597129.UriChecks.isWebUri(uri)) {
						failureMessage = getString(R.string.failed_to_open_url, com.mivorio.dev603083.app597129.UriChecks.formatDisplayName(com.mivorio.dev603083.app597129.UriChecks.displayName(uri)));
                    } else if (null != target) {
						String failedUrl = com.mivorio.dev603083.app597129.UriChecks.displayName(target);
                        failureMessage = getString(R.string.failed_to_open_url, failedUrl);
                        Toast.makeText(Website377499.this.getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
                        lastUrl = target.toString();
                        return true;
                    } else {
						String failedUrl = com.mivorio.dev603083.app597129.UriChecks.displayName(uri);
                        failureMessage = getString(R.string.failed_to_open_url, failedUrl);
                    }
                    Toast.makeText(Website377499.this.getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            } else {
                // This asset URL is always left to the WebView.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Re-handle the last URL if it was an intent link, otherwise reload it
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean handled = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						// The schemes listed match those routed to other apps above, so the
						// previous target is re-dispatched through handleUrl rather than loaded.
						handled = "mivorio".equals(lastScheme)
								|| "tel".equals(lastScheme)
								|| "mailto".equals(lastScheme)
								|| "geo".equals(lastScheme)
								|| "market".equals(lastScheme)
								|| "vnd.youtube".equals(lastScheme)
								|| "sms".equals(lastScheme)
								|| "smsto".equals(lastScheme);
					}
                    if (handled) {
                        handleUrl(view, lastUri);
                        return true;
                    }

                    // Otherwise the previous page is loaded again, and returning true keeps the
                    // blank page itself from loading.
                    view.loadUrl(lastUrl);

                    return true;
                }

                // Ordinary URLs are recorded and loaded by the WebView.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Records the URI as lastUrl before trying, so it changes even when no app can take the
         * intent; a failure shows the given message unless its resource id is 0, and the result is
         * not used by handleUrl.
         */
        private boolean openIntent(String action, Uri uri, int failureMessageStringResourceID) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failureMessageStringResourceID != 0) {
                    Toast.makeText(Website377499.this.getApplicationContext(), failureMessageStringResourceID, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like openIntent, but the launcher builds the intent from the URI and the original
         * scheme, and any failure shows the generic no-app message.
         */
        private boolean openIntentUri(Uri uri, String originalScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = com.mivorio.dev603083.app597129.IntentLauncher.createIntent(uri, originalScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website377499.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
