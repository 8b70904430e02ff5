/*
 * Hosts a single WebView screen that loads a bundled asset page, restored state or a default URL,
 * and sends links it should not show itself to other apps. onCreate configures the view and
 * installs two inner clients. WebClient decides for each navigation whether to load it in place or
 * fire an intent, and remembers the last handled URL so a later blank page can replay it.
 * ChromeClient answers geolocation prompts by parking the WebView callback in activity fields
 * until the runtime permission result or a dialog button settles it. Page start and finish toggle
 * pageLoading and the refresh item's expanded action view, which serves as the loading indicator.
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

public class Website377495 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, and a geolocation
	 * prompt is allowed only when both are granted.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks the index as not yet assigned, so onCreate fills it from NavigationIndexProvider
	 * only while it still holds -1.
	 */
	int navigationIndex = -1;
	private int unusedIndex = -1;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrl and reach the
	 * external-handling branch, as do all other non-web schemes.
	 */
	private boolean externalHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load can start the refresh animation late.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, the WebView geolocation setting is left untouched and every prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * The callback and origin are parked between the permission request and its answer;
	 * onRequestPermissionsResult uses them only when both are non-null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Invokes a no-argument WebView method by name through reflection
	private void callWebViewMethod(String name)  {
		// Before onCreate assigns webView this does nothing, and any lookup or invocation failure
		// is swallowed, so a missing method is a silent no-op.
		if(this.webView != null) {
			try {
				WebView.class.getMethod(name).invoke(this.webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}

		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem; that method checks pageLoading
	 * to catch up on a load that started earlier.
	 */
	protected final void startRefreshAnimation() {
		if(this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Website377495_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only under the material theme.
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(this.navigationIndex == -1) {
			this.navigationIndex = NavigationIndexProvider.getNavigationIndex(this);
		}

		this.setToolbarTitle(R.string.Website377495_activity_title);
		// Creates the sync instance that onPause, onResume and onPageFinished later get through
		// getInstance.
		CookieSyncManager.createInstance(this);
		this.webView = this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new Website377495.ChromeClient());
		if(this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new Website377495.WebClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// The database directory sits under the app's own data folder, built from the package
		// name.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie control exist only from API 21.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		// Plugin state is set only on API levels above ECLAIR_MR1.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// A download is handed to whatever app views that URL and MIME type; if none
				// exists, IntentLauncher.openUrl gets the URL instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					Website377495.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(Website377495.this.webView.getContext(), url);
				}

			}
		});
		// The start page is chosen in this order: the navigation extra, then saved state, then the
		// default URL resource.
		String navigationPage = "";
		Intent intent = this.getIntent();
		if(intent != null) {
			// getStringExtra returns null when the extra is absent, so the check below also guards
			// against null.
			navigationPage = intent.getStringExtra("com.mivorio.dev603083.app597129.NAVIGATION_PAGE");
		}

		if(navigationPage != null && !navigationPage.equals("")) {
			this.webView.loadUrl("file:///android_asset/Website377495" + navigationPage);
		} else if(savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(this.getString(R.string.Website377495_webview_content));
		}

		// The content ad is requested here and again in onDelayedAdLoad.
		AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Earlier onPageStarted calls found this null and skipped the animation, which is why
		// pageLoading is checked next.
		this.refreshItem = menu.findItem(R.id.refresh);
		if(this.pageLoading) {
			this.startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps back through WebView history before leaving the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
				// Reload is skipped if the view is missing, but the item still counts as handled.
				if(this.webView != null) {
					this.webView.reload();
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume undoes both steps in the same
		// order.
		this.callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A result counts as granted only when every entry is PERMISSION_GRANTED; an empty
		// array, as when the request is interrupted, is treated as denied. Request code 1 matches
		// the one used by the geolocation prompt.
		if(requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
			boolean granted = false;
			if(grantResults.length > 0) {
				granted = true;
				int count = grantResults.length;

				for(int index = 0; index < count; ++index) {
					int result = grantResults[index];
					if(result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// The choice is not retained, so the origin is asked again next time. Clearing both
			// fields sends any later code-1 result to the superclass.
			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		this.callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This state is used by onCreate only when no navigation page extra is present.
		this.webView.saveState(outState);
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
		this.setContentView(R.layout.webview_main);
	}

	/**
	 * Grows database quota on demand and settles geolocation prompts, either at once or after the
	 * runtime permission flow.
	 */
	private final class ChromeClient extends WebChromeClient {
		private ChromeClient() {
		}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time a quota is exceeded it becomes twice the estimated size, so an estimate of
			// 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(2L * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if(Website377495.this.geolocationEnabled) {
				// Allowed straight away only when both location permissions are already held;
				// retain is false, so the grant is not remembered.
				if(ContextCompat.checkSelfPermission(Website377495.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website377495.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Parked before any request or dialog so that onRequestPermissionsResult or
					// the dialog listeners can answer later.
					Website377495.this.pendingGeoCallback = callback;
					Website377495.this.pendingGeoOrigin = origin;
					// If neither permission needs a rationale, the system dialog is requested
					// directly; otherwise an explanation dialog comes first.
					if(!ActivityCompat.shouldShowRequestPermissionRationale(Website377495.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website377495.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website377495.this, Website377495.locationPermissions, 1);
					} else {
						String message = Website377495.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
									// The cancel button denies the pending origin without requesting
									// permissions.
									case DialogInterface.BUTTON_NEGATIVE:
										Website377495.this.pendingGeoCallback.invoke(Website377495.this.pendingGeoOrigin, false, false);
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// OK only starts the system request, and the answer
										// arrives later in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Website377495.this, Website377495.locationPermissions, 1);
										return;
									default:
										return;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or an outside tap also denies, so
								// this path never leaves the origin unanswered.
								Website377495.this.pendingGeoCallback.invoke(Website377495.this.pendingGeoOrigin, false, false);
							}
						};
						(new AlertDialog.Builder(Website377495.this)).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}

		}
	}

	private final class WebClient extends WebViewClient {
		/**
		 * The URL most recently handled or loaded, replayed when navigation reaches about:blank.
		 */
		String lastUrl;

		private WebClient() {
			this.lastUrl = "";
		}

		/**
		 * Returns true when the navigation was consumed here and the WebView must not load it, and
		 * false to let the WebView load it.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			Uri intentUri;
			// The order of checks matters: special links are tested before any scheme, and tel,
			// mailto, geo, market and vnd.youtube are handled before the externalHandling branch,
			// so that branch only sees the remaining schemes.
			if(UriChecks.isMivorioUri(uri)) {
				// On failure a toast names the link, but lastUrl is still recorded and the
				// navigation stays consumed.
				if(!IntentLauncher.launchUri(Website377495.this, uri)) {
					Toast.makeText(Website377495.this.getApplicationContext(), Website377495.this.getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
				}

				this.lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				// The number taken from the link opens the dialer through ACTION_DIAL and is never
				// called directly.
				intentUri = IntentFactory.buildUri(UriChecks.telephoneNumber(uri), 5432);
				this.startIntentWithFallback(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
				return true;
			} else if(!Website377495.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				intentUri = IntentFactory.buildUri(uri, 5432);
				this.openExternalIntent(intentUri, scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				intentUri = IntentFactory.buildUri(uri, 5418);
				this.startIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				intentUri = IntentFactory.buildUri(uri, 5418);
				this.startIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				intentUri = IntentFactory.buildUri(uri, 5432);
				this.startIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				intentUri = IntentFactory.buildUri(uri, 5383);
				this.startIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
				return true;
			} else if(Website377495.this.externalHandling) {
				String externalUrl = null;
				Uri externalUri = null;
				try {
					// Web URIs still load inside the WebView even when external handling is on.
					if(UriChecks.isWebUri(uri)) {
						this.lastUrl = url;
						return false;
					}

					// Any other URI is unwrapped and given to IntentLauncher; a missing handler
					// only shows a toast.
					externalUri = IntentFactory.unwrapUri(uri);
					externalUrl = externalUri.toString();

					try {
						IntentLauncher.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException notFound) {
						Toast.makeText(Website377495.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = externalUrl;
					return true;
				} catch (Exception failure) {
					if(UriChecks.isWebUri(uri)) {
						Toast.makeText(Website377495.this.getApplicationContext(), Website377495.this.getString(R.string.failed_to_open_url, UriChecks.formatDisplayName(UriChecks.displayName(uri))), Toast.LENGTH_SHORT).show();
						this.lastUrl = url;
						return true;
					} else if(externalUri != null) {
						Toast.makeText(Website377495.this.getApplicationContext(), Website377495.this.getString(R.string.failed_to_open_url, UriChecks.displayName(externalUri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = externalUrl;
						return true;
					} else {
						Toast.makeText(Website377495.this.getApplicationContext(), Website377495.this.getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = url;
						return true;
					}
				}
			} else if("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				// A blank page after an external link: replay the last link or reload the last page
				Uri lastUri = Uri.parse(this.lastUrl);
				if(lastUri != null) {
					String lastScheme = lastUri.getScheme();
					boolean isExternalScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					if(isExternalScheme) {
						this.handleUrl(view, lastUri);
						return true;
					} else {
						view.loadUrl(this.lastUrl);
						return true;
					}
				} else {
					view.loadUrl(this.lastUrl);
					return true;
				}
			} else {
				this.lastUrl = url;
				return false;
			}
		}

		/**
		 * lastUrl is set before the launch so a following about:blank can replay this link. A
		 * failed launch shows a toast and returns false.
		 */
		private boolean openExternalIntent(Uri intentUri, String scheme) {
			this.lastUrl = intentUri.toString();

			try {
				Intent intent = IntentLauncher.createIntent(intentUri, scheme);
				Website377495.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Website377495.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A fallbackResId of 0 suppresses the toast when no app can take the intent.
		 */
		private boolean startIntentWithFallback(String action, Uri intentUri, int fallbackResId) {
			this.lastUrl = intentUri.toString();

			try {
				Intent intent = new Intent(action, intentUri);
				Website377495.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if(fallbackResId != 0) {
					Toast.makeText(Website377495.this.getApplicationContext(), fallbackResId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			Website377495.this.pageLoading = false;
			if(Website377495.this.refreshItem != null) {
				MenuItemCompat.collapseActionView(Website377495.this.refreshItem);
			}

			// Cookies are flushed after every finished page, on top of the sync started in
			// onResume.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			Website377495.this.pageLoading = true;
			Website377495.this.startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * The request-based overload, used from API 24, and the string overload below both end up
		 * in handleUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return this.handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if(url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return this.handleUrl(view, uri);
			} else {
				this.lastUrl = url;
				return true;
			}
		}
	}
}
