/*
 * Tests the Website745649 screen's link, error, refresh and Back handling through Robolectric's
 * WebView shadow. Before each test the activity is set up and the WebViewClient it installed is
 * taken from the shadow; tests then call that client's callbacks directly, as the WebView would.
 * Started intents, toasts, dialogs, the last loaded URL and goBack calls are read back from
 * shadows, so no page is fetched.
 */
package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private Website745649 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Website745649.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        // WebView has no public getter for its client, so it is read from the shadow.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void opensWithTitleAndLoadsStartPage() {
        assertEquals("Website", activity.getActionBar().getTitle().toString());
        assertEquals("http://localhost:8000/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksOfOtherSchemesGoToOtherApps() {
        // true means the client handled the link itself; the number must reach the dial intent
        // without the slashes the link had after "tel:".
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel://+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        assertTrue(client.shouldOverrideUrlLoading(webView, "smsto:5550100"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // http links return false, staying in the WebView, and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8000/second.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A download becomes an ACTION_VIEW intent carrying the MIME type the listener was given.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8000/a.pdf", "", "", "application/pdf", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, which is the path that shows these toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://track/1"));
        // The message for an unknown scheme has the link formatted into it.
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://track/1"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedMainPageOffersRetry() {
        // onPageStarted records second.html as the page being loaded, so the error for the image
        // URL below counts as a sub-resource and opens no dialog.
        client.onPageStarted(webView, "http://localhost:8000/second.html", null);
        client.onReceivedError(webView, -2, "unreachable", "http://localhost:8000/missing.png");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, -2, "unreachable", "http://localhost:8000/second.html");
        // An error for the page being loaded replaces it with about:blank and opens the retry
        // dialog.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work runs on the main looper, so it is idled before checking the reload.
        ShadowLooper.idleMainLooper();
        // Retry loads the failed page again, not the about:blank that replaced it.
        assertEquals("http://localhost:8000/second.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshSpinsWhileLoadingAndReloadsTheLastPage() {
        RoboMenuItem refresh = new RoboMenuItem(R.id.refresh);
        // The item is set on the field directly, so the client's load callbacks have an item to
        // change.
        activity.refreshItem = refresh;
        client.onPageStarted(webView, "http://localhost:8000/second.html", null);
        // The action view is present while a page loads and removed once it finishes.
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, "http://localhost:8000/second.html");
        assertNull(refresh.getActionView());

        // A start for about:blank does not replace the remembered page, so refresh loads
        // second.html again.
        client.onPageStarted(webView, "about:blank", null);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals("http://localhost:8000/second.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistory() {
        shadowOf(webView).pushEntryToHistory("http://localhost:8000/");
        shadowOf(webView).pushEntryToHistory("http://localhost:8000/second.html");
        // With two history entries Back is consumed, goes back once and leaves the activity
        // running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After the page renderer is gone, Back goes to the screen itself.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back is still consumed, but the goBack count stays 1, so the page history was not used.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
