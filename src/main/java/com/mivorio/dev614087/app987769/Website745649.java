/*
 * Hosts a single WebView screen that opens a bundled asset page named by an intent extra, a saved
 * WebView state, or a URL from a string resource. PageClient records the page being loaded in
 * currentUrl, drives the refresh spinner through pageLoading and refreshItem, replaces failed
 * pages with about:blank plus a retry dialog, and sends link clicks by scheme either to other apps
 * or to the WebView. ChromeClient grows storage quota and turns geolocation prompts into runtime
 * permission requests. It parks the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. Pause and resume are forwarded to the WebView by
 * reflection, and cookie syncing stops and starts with them.
 */
package com.mivorio.dev614087.app987769;

import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website745649 extends MivorioActivity {
    /**
     * Holds the value returned by AdManager.register once onCreate has run.
     */
    int adState = -1;
    private int unusedFlag = -1;
    /**
     * When true, handleUrlScheme skips its sms/smsto branch and hands every unmatched non-web
     * address to another app. When false, unmatched addresses load inside the WebView.
     */
    private boolean externalIntentsEnabled = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
     * show the spinner straight away.
     */
    private boolean pageLoading = false;
    /**
     * The last page URL other than about:blank that started loading. Refresh and the error
     * dialog's Retry reload it.
     */
    private String currentUrl;
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every spinner update checks it first.
     */
    MenuItem refreshItem;
    /**
     * True between onResume and onPause. It keeps the connection-error dialog from opening while
     * the activity is not in the foreground.
     */
    private boolean resumed;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient grants or
     * refuses location prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for all of the zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending WebView location callback and its origin. Both are stored before
     * requestPermissions and read back in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website745649_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registers ads, configures the WebView fully, and only then picks and loads the start page,
     * so the first load already runs with the clients and settings in place.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means not yet registered, so AdManager.register runs once per instance.
        if(this.adState == -1) {
            this.adState = AdManager.register(this);
        }

        this.setToolbarTitle(R.string.Website745649_activity_title);
        // Creates the CookieSyncManager singleton that onPause, onResume and onPageFinished later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl call, so the first page's start, finish and
        // error events reach PageClient.
        this.webView.setWebChromeClient(new Website745649.ChromeClient());
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Website745649.PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name: for a package named a.b the path is
        // /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both this call and third-party cookie control need API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 upward.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden (next
        // line), and pages open zoomed out to fit a wide viewport.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Asks the system to view each download URL with its reported MIME type. If no activity
        // accepts that pair, the raw URL goes to IntentHelper.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    Website745649.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Website745649.this.webView.getContext(), url);
                }

            }
        });
        String navigationPage = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev614087.app987769.NAVIGATION_PAGE");
        }

        if(navigationPage != null && !navigationPage.equals("")) {
            String pageUrl = "file:///android_asset/Website745649".concat(navigationPage);
            this.webView.loadUrl(pageUrl);
        } else if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Website745649_webview_content));
        }

        // The content ad is requested after loading has begun. onDelayedAdLoad repeats this
        // request.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the WebView back/forward state, which onCreate restores when no navigation extra is
     * given. webView can be null after the render process is lost.
     */
    public void onSaveInstanceState(Bundle outState) {
        if(this.webView != null) {
            this.webView.saveState(outState);
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requestPermissions calls in ChromeClient. Location is granted only if
        // every result is PERMISSION_GRANTED. An empty result array, as when the request is
        // interrupted, counts as denied.
        if(requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean granted = true;
            if(grantResults.length > 0) {
                int count = grantResults.length;

                for(int index = 0; index < count; ++index) {
                    if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            // The false argument means the decision is not remembered, so the page's next location
            // request prompts again. Clearing both fields afterwards sends any later result with
            // code 1 on to super.
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history before leaving the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Keeps a handle on the refresh item so page callbacks can swap its icon. If a load is already
     * running, the spinner is shown at once.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.pageLoading) {
            this.startRefreshSpinner();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view. onPageFinished puts the icon
     * back by clearing the action view. Before the menu exists this does nothing.
     */
    protected final void startRefreshSpinner() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
        }

    }

    /**
     * Reloads currentUrl instead of calling reload() where possible. After a load error the
     * WebView shows about:blank, and reload() would only reload that blank page.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if(webView != null) {
                if(currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        }
    }

    /**
     * Pauses the WebView, stops cookie syncing, and clears resumed so load errors during the pause
     * show no dialog.
     */
    public void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing, and allows error dialogs
     * again.
     */
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Requests the content ad again into the same layout used in onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Any lookup, access or
     * invocation failure is swallowed, so a missing method just means no call.
     */
    private void invokeWebViewMethod(String methodName) {
        if(this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                // Method not available on this WebView; nothing to do.
            } catch (InvocationTargetException e) {
            }
        }

    }

    final class PageClient extends WebViewClient {
        /**
         * The last address that URL routing handled or refused. Starts as an empty string. An
         * about:blank navigation replays it.
         */
        String lastUrl;

        private PageClient() {
            this.lastUrl = "";
        }

        /**
         * Destroys the dead WebView and drops the reference. Returning true tells the system the
         * app has dealt with the crash, so the app is not killed. The null checks on webView
         * elsewhere cover the state that follows.
         */
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            if(Website745649.this.webView != null) {
                Website745649.this.webView.destroy();
                Website745649.this.webView = null;
            }

            return true;
        }

        /**
         * Acts only when the failing URL is the current page, so errors from subresources such as
         * images are ignored. The page becomes about:blank. Retry reloads currentUrl, which still
         * holds the failed address because onPageStarted does not record about:blank.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if(Website745649.this.currentUrl != null && Website745649.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // A dialog on a paused or finishing activity would have no visible window to
                // attach to.
                if(Website745649.this.resumed && !Website745649.this.isFinishing()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website745649.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if(Website745649.this.currentUrl != null) {
                                view.loadUrl(Website745649.this.currentUrl);
                            }

                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }

        }

        /**
         * about:blank is skipped so currentUrl keeps the real page for Refresh and Retry. The
         * spinner still starts for every load.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!url.equals("about:blank")) {
                Website745649.this.currentUrl = url;
            }

            Website745649.this.pageLoading = true;
            Website745649.this.startRefreshSpinner();
        }

        /**
         * Restores the refresh icon and flushes cookies. After the about:blank error page loads,
         * history is cleared, so Back in onKeyDown leaves the activity instead of returning to the
         * failed page.
         */
        public final void onPageFinished(WebView view, String url) {
            Website745649.this.pageLoading = false;
            if(refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        /**
         * Older error callback, which passes the failing URL as a string.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.handleLoadError(view, failingUrl);
        }

        /**
         * The request-based variant. It can also report subresource failures, and the URL check in
         * handleLoadError filters those out.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            this.handleLoadError(view, request.getUrl().toString());
        }


        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }


        /**
         * A null or empty URL is consumed, so nothing loads and lastUrl records it. Any other URL
         * is parsed and routed like the request-based overload.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url != null && !url.equals("")) {
                Uri parsedUri = Uri.parse(url);
                return this.handleUrlScheme(view, parsedUri);
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrlScheme(view, request.getUrl());
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Records the address before trying, so lastUrl reflects the attempt even when it fails.
         * The toast shows only for a nonzero string id. Callers in handleUrlScheme return true
         * whatever this returns.
         */
        private boolean launchActivity(String action, Uri uri, int errorStringId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if(errorStringId != 0) {
                    Toast.makeText(Website745649.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Same pattern as launchActivity, but the intent comes from IntentHelper.buildIntent and
         * any failure shows one fixed toast.
         */
        private boolean openUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website745649.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the address itself, and false to let it load
         * in place. Checks run in order: custom schemes, then tel, sms/smsto (only with external
         * intents off), mailto, geo, market and vnd.youtube, then the fallback. For example,
         * "mailto:a@b" becomes an ACTION_VIEW intent and a toast appears if no app takes it.
         */
        private boolean handleUrlScheme(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            boolean specialScheme = false;

            // A custom scheme is always consumed, even when IntentHelper.launchUri reports
            // failure. In that case the user gets a toast instead.
            if (UriUtils.isCustomScheme(uri)) {
                if (!IntentHelper.launchUri(Website745649.this, uri)) {
                    String warningMessage = Website745649.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
                    Toast.makeText(Website745649.this.getApplicationContext(), warningMessage, Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in. It does not place the
                // call.
                this.launchActivity(Intent.ACTION_DIAL, UriIntents.buildUri(UriUtils.getNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Website745649.this.externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openUri(UriIntents.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchActivity(Intent.ACTION_VIEW, UriIntents.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchActivity(Intent.ACTION_VIEW, UriIntents.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchActivity(Intent.ACTION_VIEW, UriIntents.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchActivity(Intent.ACTION_VIEW, UriIntents.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else {
                // With external intents on, every address not matched above leaves the WebView.
                // The only exception is where UriUtils.isWebPage is true, which returns false and
                // loads it in place.
                if (Website745649.this.externalIntentsEnabled) {
                    Uri normalized = null;
                    String normalizedUrlString = null;
                    String warningMessage;

                    // Try to hand the address to another app; falls through to the error toast on failure.
                    openExternally:
                    {
                        try {
                            if (UriUtils.isWebPage(uri)) {
                                this.lastUrl = urlString;
                                return false;
                            }

                            normalized = UriIntents.normalize(uri);
                            normalizedUrlString = normalized.toString();
                        } catch (Exception e) {
                            // Leaving the block here means normalized stays null, so the toasts
                            // below show the raw address.
                            break openExternally;
                        }

                        // ActivityNotFoundException only adds a toast and still returns true. Any
                        // other exception from the inner block skips the return and falls through
                        // to the failure toasts.
                        try {
                            try {
                                IntentHelper.openUrl(webView.getContext(), normalizedUrlString);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Website745649.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }

                            this.lastUrl = normalizedUrlString;
                            return true;
                        } catch (Exception e) {
                        }
                    }

                    // Chooses the address shown in the failure toast: a shortened form for web
                    // pages, the normalized form if normalization worked, otherwise the raw
                    // address. lastUrl is set to match.
                    if (UriUtils.isWebPage(uri)) {
                        warningMessage = Website745649.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayString(uri)));
                        Toast.makeText(Website745649.this.getApplicationContext(), warningMessage, Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlString;
                    } else if (normalized != null) {
                        warningMessage = Website745649.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(normalized));
                        Toast.makeText(Website745649.this.getApplicationContext(), warningMessage, Toast.LENGTH_SHORT).show();
                        this.lastUrl = normalizedUrlString;
                    } else {
                        warningMessage = Website745649.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
                        Toast.makeText(Website745649.this.getApplicationContext(), warningMessage, Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlString;
                    }

                    // Every path through the external branch that gets this far consumes the
                    // navigation.
                    return true;
                } else {
                    // This internal asset URL always loads in place.
                    if ("file:///android_asset/webkit/".equals(urlString)) {
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(urlString)) {
                        uri = Uri.parse(this.lastUrl);

                        if (uri != null) {
                            scheme = uri.getScheme();
                            specialScheme = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                        }

                        if (specialScheme) {
                            this.handleUrlScheme(webView, uri);
                        } else {
                            webView.loadUrl(this.lastUrl);
                        }

                        return true;
                    } else {
                        // Ordinary pages are recorded and left for the WebView to load.
                        this.lastUrl = urlString;
                        return false;
                    }
                }
            }
        }
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. An estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        /**
         * With geolocation disabled every prompt is refused. Otherwise the prompt is granted at
         * once if both location permissions are held. If not, the callback is stored and
         * permission is requested, first showing an explanation dialog when Android says one is
         * due.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if(Website745649.this.geolocationEnabled) {
                if(ContextCompat.checkSelfPermission(Website745649.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website745649.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request or dialog, because onRequestPermissionsResult and
                    // the dialog listeners read these fields rather than the local callback.
                    Website745649.this.geoCallback = callback;
                    Website745649.this.geoOrigin = origin;
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Website745649.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website745649.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        // Uses request code 1 to match the check in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website745649.this, Website745649.locationPermissions, 1);
                    } else {
                        String message = Website745649.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    // Cancelling the dialog also denies.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website745649.this.geoCallback.invoke(Website745649.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Going ahead sends the same permission request, and the
                                        // answer arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Website745649.this, Website745649.locationPermissions, 1);
                                }

                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                Website745649.this.geoCallback.invoke(Website745649.this.geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website745649.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }
}
