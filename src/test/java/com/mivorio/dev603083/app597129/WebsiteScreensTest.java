/*
 * Parameterized Robolectric tests run one shared set of checks against each of the five screens,
 * each started by class name. Before each test, the setup fills the fields: the activity, its
 * WebView, the WebViewClient the activity installed, and the shadow application that records
 * started intents. Tests drive the client's callbacks and the download listener directly instead
 * of loading real pages. They cover the first page and title, the refresh spinner, link routing to
 * outside apps and to sibling screens, failure toasts, downloads and the back key. The start
 * helper is also used by WebsiteLinkRulesTest.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

/** The five Website screens, each started directly: the same jobs run for every one. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebsiteScreensTest {
    /**
     * Order matters: linksOpenTheirApps links each screen to the next entry, wrapping from the
     * last back to the first.
     */
    private static final String[] SCREENS = {"Website377494", "Website377495", "Website377496", "Website377498", "Website377499"};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds only the screen name, which the "{0}" pattern also puts into each test's
        // display name.
        return Arrays.asList(new Object[][] {{SCREENS[0]}, {SCREENS[1]}, {SCREENS[2]}, {SCREENS[3]}, {SCREENS[4]}});
    }

    private final String name;
    private Activity activity;
    private WebView webView;
    private WebViewClient client;
    private ShadowApplication app;

    public WebsiteScreensTest(String name) {
        this.name = name;
    }

    /** Starts an activity from the intent the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must be explicit; for an intent with no component, getComponent returns null
        // and this line throws NullPointerException.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so its WebView has already
        // been given its content URL.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Before
    public void open() throws Exception {
        // The class name is this test's package plus the screen name, so every screen must sit in
        // that same package.
        activity = start(new Intent().setClassName(RuntimeEnvironment.getApplication(), WebsiteScreensTest.class.getPackage().getName() + "." + name));
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
        app = shadowOf(activity.getApplication());
    }

    private String string(String key) {
        // Strings are found by name at runtime, such as "Website377494_webview_content"; an
        // unknown name yields id 0, and getString then throws.
        return activity.getString(activity.getResources().getIdentifier(key, "string", activity.getPackageName()));
    }

    @Test
    public void opensContentPageWithTitle() throws Exception {
        String url = string(name + "_webview_content");
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Stripping the asset prefix opens the same file from the APK assets; reading one byte
        // proves the page exists and is not empty.
        try (InputStream page = activity.getAssets().open(url.replace("file:///android_asset/", ""))) {
            assertTrue(page.read() >= 0);
        }
        assertEquals(string(name + "_activity_title"), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void refreshReloadsAndSpinsWhileLoading() {
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        // One menu selection must cause exactly one reload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // The page-start callback expands the refresh item's action view to show progress, and the
        // page-finish callback collapses it again.
        client.onPageStarted(webView, "http://example.com/", null);
        assertTrue(refresh.isActionViewExpanded());
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, "http://example.com/");
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void linksOpenTheirApps() throws Exception {
        // Each pair holds a link and the action expected on the started intent: dial for tel, view
        // for all the others.
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL}, {"mailto:a@example.com", Intent.ACTION_VIEW},
                {"geo:0,0?q=x", Intent.ACTION_VIEW}, {"market://details?id=x", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW}, {"sms:5550100", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = app.getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            // Only the scheme of the started intent's data is compared, not the full URI.
            assertEquals(link[0], Uri.parse(link[0]).getScheme(), started.getData().getScheme());
        }
        // For example, Website377496 at index 2 links to Website377498; Website377499 at index 4
        // gives (4+1)%5=0, so it links to Website377494.
        String next = SCREENS[(Arrays.asList(SCREENS).indexOf(name) + 1) % SCREENS.length];
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://" + next + "/page.html"));
        Activity opened = start(app.getNextStartedActivity());
        assertEquals(next, opened.getClass().getSimpleName());
        // The page path from the link is resolved inside the asset folder named after the target
        // screen.
        assertEquals("file:///android_asset/" + next + "/page.html", shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

        // False lets the WebView load http links itself, so no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/"));
        assertNull(app.getNextStartedActivity());

        // From here on, starting an activity that no installed app resolves fails, so the app's
        // failure branch runs and shows a toast.
        app.checkActivities(true);
        // Each pair holds a link and the name of the string resource expected as the toast;
        // vnd.youtube and sms share the generic message.
        String[][] failing = {{"tel:1", "dialer_not_available"}, {"mailto:a@example.com", "no_email_clients_configured"},
                {"geo:0,0", "no_app_found_to_open_map_location"}, {"market://details?id=x", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", "no_app_found_to_open_url"}, {"sms:1", "no_app_found_to_open_url"}};
        for (String[] link : failing) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[0], string(link[1]), ShadowToast.getTextOfLatestToast());
        }
        // An app-scheme link to an unknown screen is still consumed, but the result is a toast
        // with the URL formatted in, and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Nowhere/index.html"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://Nowhere/index.html"), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void downloadGoesToViewerOrByUrl() {
        // Only the viewers added below can resolve, so the chosen intent shows which filter
        // matched.
        app.checkActivities(true);
        addViewer("org.example.pdf", "application/pdf");
        addViewer("org.example.browser", null);
        // A viewer declares application/pdf, so the started intent carries both that type and the
        // URL.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/a.pdf", "", "", "application/pdf", 10);
        Intent started = app.getNextStartedActivity();
        assertEquals("application/pdf", started.getType());
        assertEquals("http://example.com/a.pdf", started.getDataString());

        // No installed filter declares application/x-zzz; the started intent carries the URL with
        // no type, which the untyped browser filter matches.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/a.zzz", "", "", "application/x-zzz", 10);
        started = app.getNextStartedActivity();
        assertNull(started.getType());
        assertEquals("http://example.com/a.zzz", started.getDataString());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        String first = shadowOf(webView).getLastLoadedUrl();
        // Two history entries make goBack possible, so the first back press stays on this screen.
        shadowOf(webView).pushEntryToHistory(first);
        shadowOf(webView).pushEntryToHistory("http://example.com/");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(first, webView.getOriginalUrl());
        assertFalse(activity.isFinishing());
        // With history back at the first entry, the next press finishes the activity.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /** Installs an app that views http URLs, of the given type only when one is given. */
    private void addViewer(String pkg, String type) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity intents carry the default category, so a filter without it would
        // never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // The exception is checked; rethrowing it as an AssertionError makes a malformed
                // type fail the test at once.
                throw new AssertionError(e);
            }
        }
        ComponentName component = new ComponentName(pkg, pkg + ".View");
        // The component is registered first, and the filter is then attached to that registered
        // activity.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void pressBack() {
        // A full press is sent, key down then key up, so handling tied to either event is
        // exercised.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
