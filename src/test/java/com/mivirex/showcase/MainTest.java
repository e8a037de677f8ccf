/*
 * Robolectric tests that start Main from the app's launcher intent and check its web view, splash,
 * status text and button. start() finds these four views by their position under the content root.
 * Each test then calls the shadowed WebViewClient, download listener or view handlers directly.
 * The request() helper builds fake WebResourceRequests with a chosen URL, frame, gesture and
 * method, so one client can be asked about navigation, request filtering and errors. Download
 * checks read the requests queued on the shadow DownloadManager, in the order they were made.
 */
package com.mivirex.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * SITE ends in a slash, so GUIDE and SIDRE_APK are built by plain concatenation and share its
     * scheme, host and port.
     */
    private static final String SITE = "https://demopost.example/";
    private static final String GUIDE = SITE + "achievements/ayat/guide.pdf";
    /**
     * The r- path segment here has the form that Main accepts as a download;
     * resourceAndDownloadEdges shows that a shorter segment is refused.
     */
    private static final String SIDRE_APK = SITE + "assets/r-0123456789abcdef/demopost-1.2.3.apk";
    private Intent launch;
    private ActivityController<Main> controller;
    private Main main;
    private WebView web;
    private TextView state;
    private ViewGroup splash;
    private Button ayat;

    @Before
    public void start() {
        // Main is started as Android starts the app: from the manifest's launcher intent.
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivirex.showcase");
        // setup() runs create, start and resume and makes the activity visible, so Main's first
        // loadUrl has already happened before any test body runs.
        controller = Robolectric.buildActivity(Main.class, launch).setup();
        main = controller.get();
        // The children are taken by index, so every test depends on Main adding the web view,
        // status text, splash and button in that order; reordering them makes these casts fail.
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        state = (TextView) root.getChildAt(1);
        splash = (ViewGroup) root.getChildAt(2);
        ayat = (Button) root.getChildAt(3);
    }

    @Test
    public void startsOnTheSiteUnderTheSplash() {
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        assertEquals(SITE, web.getUrl());
        assertEquals(View.VISIBLE, splash.getVisibility());
        ImageView logo = (ImageView) splash.getChildAt(0);
        assertEquals(R.drawable.sidre_leaf, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals("Demo Post", ((TextView) splash.getChildAt(1)).getText().toString());
        assertEquals(View.GONE, state.getVisibility());
        assertEquals(View.GONE, ayat.getVisibility());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess()
                || s.getJavaScriptCanOpenWindowsAutomatically() || s.supportMultipleWindows());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, web.getImportantForAutofill());
        // A true result means the long press is consumed, so the web view's own long-press
        // handling does not run.
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
    }

    @Test
    public void navigationKeepsListedPagesAndDownloadsTappedFiles() {
        // navigate() returns shouldOverrideUrlLoading: false lets the web view load the page
        // itself, and true means Main took the URL away from it, as for another origin or the
        // unlisted admin page.
        assertFalse(navigate(SITE + "contact"));
        assertTrue(navigate("https://other.example/contact"));
        assertTrue(navigate(SITE + "admin"));
        // A POST, or a GET without a user gesture, is also taken away even when it goes to SITE
        // itself.
        assertTrue(client().shouldOverrideUrlLoading(web, request(SITE, true, true, "POST")));
        assertTrue(client().shouldOverrideUrlLoading(web, request(SITE, false, true, "GET")));
        // None of the refused navigations above queued a download; only the tapped GUIDE link adds
        // request 0.
        assertEquals(0, downloads().getRequestCount());
        assertTrue(navigate(GUIDE));
        assertEquals(Uri.parse(GUIDE), shadowOf(downloads().getRequest(0)).getUri());
    }

    @Test
    public void requestFilterBlocksAllButPagesAssetsAndApi() throws IOException {
        // A null result lets the web view fetch the request normally; the four requests below
        // instead each get a 403 response.
        assertNull(intercept(SITE + "privacy", true, "GET"));
        assertNull(intercept(SITE + "assets/js/app.min.js", false, "GET"));
        assertNull(intercept(SITE + "api/contact/status", false, "GET"));
        assertNull(intercept(SIDRE_APK, true, "GET"));
        assertBlocked(intercept(SITE + "assets/app.js", true, "GET"));
        assertBlocked(intercept("https://cdn.example/app.js", false, "GET"));
        assertBlocked(intercept(SITE + "wp-login.php", false, "GET"));
        assertBlocked(intercept(SITE + "contact", true, "POST"));
    }

    @Test
    public void pageIsShownOnlyAfterTheReadOnlyScript() {
        // This makes the shadow run the page-start and page-finish callbacks on each loadUrl, so
        // Main's finish handling and its script evaluation take place.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(SITE + "achievements/ayat");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.VISIBLE, splash.getChildAt(1).getVisibility());
        // The evaluated script is Main's private READ_ONLY constant, read through reflection, and
        // the splash stays up until that script reports back.
        assertEquals(ReflectionHelpers.getStaticField(Main.class, "READ_ONLY"),
                shadowOf(web).getLastEvaluatedJavascript());
        // Passing a null result to the callback is enough for Main to hide the splash and show the
        // page.
        finishScript();
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // The button appears on the achievements/ayat page; after loading contact it stays GONE.
        assertEquals(View.VISIBLE, ayat.getVisibility());

        // With frames paused, the first frame starts the pulse and the next, 300 ms on, finds
        // the logo fading.
        ShadowChoreographer.setPaused(true);
        web.loadUrl(SITE + "contact");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, splash.getChildAt(1).getVisibility());
        assertEquals(View.GONE, ayat.getVisibility());
        // An alpha below 1 after the 16 ms and 300 ms steps shows that the logo pulse is running
        // while the title is hidden.
        assertTrue(splash.getChildAt(0).getAlpha() < 1f);
        finishScript();
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, ayat.getVisibility());
        // Finishing the script also resets the logo to full opacity.
        assertEquals(1f, splash.getChildAt(0).getAlpha(), 0f);
    }

    @Test
    public void allowedFilesGoToTheDownloadManager() {
        // A tap queues the download at once and shows the start toast.
        ayat.performClick();
        assertEquals("بدأ تحميل", ShadowToast.getTextOfLatestToast());
        navigate(GUIDE);
        // The user agent, disposition and MIME type are empty and the length is zero, so the
        // titles and types checked below must come from the URL.
        shadowOf(web).getDownloadListener().onDownloadStart(SIDRE_APK, "", "", "", 0);
        shadowOf(web).getDownloadListener().onDownloadStart(SITE + "assets/other.apk", "", "", "", 0);
        // Three requests: the button, the tapped guide and SIDRE_APK; assets/other.apk is not
        // queued.
        assertEquals(3, downloads().getRequestCount());
        // The regex only checks that digits are added after the base name, such as ayat-123.apk.
        assertDownload(0, "Ayat", "application/vnd.android.package-archive", "ayat-\\d+\\.apk");
        assertDownload(1, "Ayat Guide (PDF)", "application/pdf", "ayat-guide-\\d+\\.pdf");
        assertDownload(2, "Demo Post", "application/vnd.android.package-archive",
                "demopost-1\\.2\\.3-\\d+\\.apk");
    }

    @Test
    public void failedDownloadShowsTheFailureToast() throws IOException {
        // A plain file where the Download folder should be makes the request fail.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.delete();
        // mkdirs on the parent makes createNewFile succeed even on a fresh storage root.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        ayat.performClick();
        assertEquals("تعذّر بدء التحميل", ShadowToast.getTextOfLatestToast());
        // On failure nothing is queued and the toast reports that the download could not start.
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void mainFrameFailuresShowTheRetryMessage() {
        web.loadUrl(SITE + "contact");
        // Errors on sub-resources are ignored: the status text stays hidden and the loading splash
        // stays up.
        client().onReceivedError(web, request(SITE + "assets/a.js", false, false, "GET"), null);
        client().onReceivedHttpError(web, request(SITE + "assets/a.js", false, false, "GET"), null);
        assertEquals(View.GONE, state.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());
        client().onReceivedError(web, request(SITE, true, false, "GET"), null);
        assertErrorShown();
        // A new page start on SITE clears the error.
        client().onPageStarted(web, SITE, null);
        assertEquals(View.GONE, state.getVisibility());
        client().onReceivedHttpError(web, request(SITE, true, false, "GET"), null);
        assertErrorShown();
        // A page start on an unlisted path such as admin leaves the error shown.
        client().onPageStarted(web, SITE + "admin", null);
        assertErrorShown();
        // Tapping the message loads SITE again.
        state.performClick();
        assertEquals(SITE, web.getUrl());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        // With history, back calls goBack once and the activity stays open; without history, back
        // finishes it.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void destroyDetachesAndDestroysTheWebView() {
        controller.destroy();
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void originAndPageEdges() {
        // A page is kept only when scheme, host and port match exactly: http, port 8443 and a user
        // part are all taken away.
        assertTrue(navigate("http://demopost.example/contact"));
        assertTrue(navigate("https://demopost.example:8443/contact"));
        assertTrue(navigate("https://user@demopost.example/contact"));
        // An explicit :443 is the https default, so it still matches, and the trailing slash on
        // contact is accepted; the deeper contact/x is not.
        assertFalse(navigate("https://demopost.example:443/contact/"));
        assertTrue(navigate(SITE + "contact/x"));
    }

    @Test
    public void resourceAndDownloadEdges() throws IOException {
        // A dot inside the asset's folder name is enough for the request to be blocked.
        assertBlocked(intercept(SITE + "assets/v1.2/app.js", false, "GET"));
        // A query, a fragment or a short r- segment added to URLs that are otherwise accepted
        // means no download is queued.
        for (String url : new String[] {SIDRE_APK + "?x=1", SIDRE_APK + "#x", GUIDE + "?x=1",
                SITE + "assets/r-0123/demopost-1.2.3.apk"}) {
            shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "", 0);
        }
        assertEquals(0, downloads().getRequestCount());
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(main.getSystemService(DownloadManager.class));
    }

    /**
     * Models a tapped main-frame GET link.
     */
    private boolean navigate(String url) {
        return client().shouldOverrideUrlLoading(web, request(url, true, true, "GET"));
    }

    /**
     * Filtered requests are always built with no gesture, so only URL, frame and method vary.
     */
    private WebResourceResponse intercept(String url, boolean mainFrame, String method) {
        return client().shouldInterceptRequest(web, request(url, mainFrame, false, method));
    }

    @SuppressWarnings("unchecked")
    private void finishScript() {
        ((ValueCallback<String>) shadowOf(web).getLastEvaluatedJavascriptCallback()).onReceiveValue(null);
    }

    /**
     * A blocked response is a 403 with reason Blocked and an empty body, so the first read returns
     * -1.
     */
    private void assertBlocked(WebResourceResponse r) throws IOException {
        assertEquals(403, r.getStatusCode());
        assertEquals("Blocked", r.getReasonPhrase());
        assertEquals(-1, r.getData().read());
    }

    private void assertDownload(int i, String title, String mime, String file) {
        ShadowDownloadManager.ShadowRequest r = shadowOf(downloads().getRequest(i));
        assertEquals(title, r.getTitle());
        assertEquals(mime, r.getMimeType());
        // The destination must lie in the public Download folder, and its last segment must match
        // the given pattern.
        assertTrue(r.getDestination().getPath().contains("/Download/"));
        assertTrue(r.getDestination().getLastPathSegment().matches(file));
    }

    private void assertErrorShown() {
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals("تعذر فتح الصفحة. اضغط للمحاولة مرة أخرى.", state.getText().toString());
        // The web view is made INVISIBLE rather than GONE, while the splash and button are GONE.
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, ayat.getVisibility());
    }

    /**
     * Builds a request that never reports a redirect and carries no headers, so Main's decisions
     * in these tests rest only on URL, frame, gesture and method.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return gesture;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
