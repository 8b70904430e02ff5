/*
 * Robolectric checks on two link rules. An app-scheme link that names a screen but no page opens
 * that screen at its own content URL. That holds for both capitalizations of the host, with or
 * without a trailing slash. A dial URI written with "//" is cut down to the bare number.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of in-app links and dial links beside the screens' paths. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteLinkRulesTest {
    @Test
    public void appLinkWithoutPageOpensTheScreenAtItsContent() throws Exception {
        // The starting screen; its application records the intent that launchUri starts, so the
        // next line can read it back.
        Activity from = WebsiteScreensTest.start(new Intent(RuntimeEnvironment.getApplication(), Website377494.class));
        for (String link : new String[] {"mivorio://Website377495", "mivorio://website377495/"}) {
            assertTrue(link, IntentLauncher.launchUri(from, Uri.parse(link)));
            // The recorded intent is explicit, so the shared start helper can build the real
            // activity from it.
            Activity opened = WebsiteScreensTest.start(shadowOf(from.getApplication()).getNextStartedActivity());
            assertEquals(Website377495.class, opened.getClass());
            // With no page path, the opened screen loads its own content string, the same as when
            // it is started directly.
            assertEquals(opened.getString(R.string.Website377495_webview_content), shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());
        }
    }

    @Test
    public void dialUriKeepsOnlyTheNumber() {
        assertEquals("tel:5550100", UriChecks.telephoneNumber(Uri.parse("tel://5550100")).toString());
    }
}
