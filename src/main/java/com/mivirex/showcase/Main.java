/*
 * Shows a fixed set of pages from one https site in a locked-down WebView, makes them read-only
 * with injected script, and passes a short list of allowed files to the system download manager.
 * The origin, page and resource checks decide which URLs may load. The WebViewClient applies them
 * twice: once when a navigation is requested and again when each request is sent, so links and
 * subresources are held to different rules. A branded splash covers the view during loading, and
 * error() swaps everything for a tap-to-retry message. The failed and initialComplete flags carry
 * state between these callbacks.
 */
package com.mivirex.showcase;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class Main extends Activity {
    private static final String SITE = "https://demopost.example/";
    private static final String AYAT_APK = "https://ayat.demopost.example/apk/quran.apk";
    private static final String AYAT_PDF = "https://demopost.example/achievements/ayat/guide.pdf";
    /**
     * String.matches anchors both ends, so this accepts "/assets/demopost-1.2.3.apk" and
     * "/assets/r-0123456789abcdef/demopost-10.0.2.apk", but not a path with extra segments or a
     * missing version part.
     */
    private static final String SIDRE_APK_PATH =
            "/assets/(?:r-[a-f0-9]{16}/)?demopost-"
                    + "[0-9]+[.][0-9]+[.][0-9]+[.]apk";
    // Hides forms, dialogs, chat and admin/client links, and blocks form submission.
    private static final String READ_ONLY =
            "(()=>{const s=document.createElement('style');"
                    + "s.textContent='form,dialog,[data-open-chat],[data-live-chat],"
                    + "a[href^=\\\"/admin\\\"],a[href^=\\\"/client\\\"]{display:none!important}';"
                    + "document.head.append(s);"
                    + "document.addEventListener('submit',e=>{e.preventDefault();"
                    + "e.stopImmediatePropagation()},true)})()";
    private WebView web;
    private Button ayatDownload;
    private TextView state;
    private View brandSplash;
    private View brandLogo;
    private View brandLabel;
    private ObjectAnimator pulse;
    /**
     * Set by error() and cleared at the start of every page load. While it is true, tapping the
     * message reloads the site and onPageFinished does nothing.
     */
    private boolean failed;
    /**
     * Becomes true after the first page finishes its script callback. From then on the splash
     * hides its label and pulses the logo instead.
     */
    private boolean initialComplete;

    private static boolean origin(Uri u) {
        return "https".equals(u.getScheme()) && "demopost.example".equals(u.getHost())
                && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
    }

    /**
     * Any query or fragment is rejected, so "…demopost-1.2.3.apk?x=1" is not a download even
     * though its path matches.
     */
    private static boolean sidreApk(Uri u) {
        String p = u.getEncodedPath();
        return origin(u) && u.getEncodedQuery() == null && u.getFragment() == null
                && p != null && p.matches(SIDRE_APK_PATH);
    }

    private static boolean allowedDownload(Uri u) {
        // The two Ayat links are compared as whole strings, so adding a query or fragment makes
        // them fail. Only the versioned apk is checked by its structure.
        return AYAT_APK.equals(u.toString()) || AYAT_PDF.equals(u.toString()) || sidreApk(u);
    }

    private void downloadFile(Uri u) {
        // The whitelist is checked again here because this method is reached from the download
        // listener, the Ayat button and the navigation override.
        if (!allowedDownload(u)) {
            return;
        }
        boolean pdf = AYAT_PDF.equals(u.toString());
        boolean apk = sidreApk(u);
        try {
            // Below API 29 the URL goes to whatever app handles ACTION_VIEW, and DownloadManager
            // is not used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                startActivity(new Intent(Intent.ACTION_VIEW, u));
                return;
            }
            DownloadManager dm = getSystemService(DownloadManager.class);
            if (dm == null) {
                // Throwing here sends a missing service into the same failure toast as an error
                // from the request or enqueue.
                throw new IllegalStateException();
            }
            DownloadManager.Request r = new DownloadManager.Request(u)
                    .setTitle(pdf ? "Ayat Guide (PDF)" : apk ? "Demo Post" : "Ayat")
                    .setMimeType(pdf ? "application/pdf" : "application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            apk ? u.getLastPathSegment().replace(".apk", "-" + System.currentTimeMillis() + ".apk")
                                    : (pdf ? "ayat-guide-" + System.currentTimeMillis() + ".pdf"
                                    : "ayat-" + System.currentTimeMillis() + ".apk"));
            dm.enqueue(r);
            Toast.makeText(this, "بدأ تحميل", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Toast.makeText(this, "تعذّر بدء التحميل", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty path or "/" counts as the home page. Otherwise only the listed sections pass, each
     * with an optional trailing slash, so "/contact/" passes and "/contact/x" does not. The query
     * is never examined.
     */
    private static boolean page(Uri u) {
        if (!origin(u)) {
            return false;
        }
        String p = u.getEncodedPath();
        if (p == null || p.isEmpty() || p.equals("/")) {
            return true;
        }
        return p.matches("/(?:privacy|work-policy|contact|achievements)/?")
                || p.matches("/achievements/ayat(?:/guide)?/?");
    }

    /**
     * Every page is also a resource. Beyond those, assets at any folder depth and a fixed set of
     * API endpoints are allowed. Folder segments cannot contain dots, so "/assets/js/app.min.js"
     * passes and "/assets/../x" fails.
     */
    private static boolean resource(Uri u) {
        if (!origin(u)) {
            return false;
        }
        if (page(u)) {
            return true;
        }
        String p = u.getEncodedPath();
        return p != null
                && (p.matches("/assets/(?:[A-Za-z0-9_-]+/)*[A-Za-z0-9_.-]+")
                || p.matches("/api/(?:site(?:/[A-Za-z0-9_-]+)?|offer|settings|catalog|contact/status)"));
    }

    /**
     * The WebView is made INVISIBLE rather than GONE, so it keeps its layout. The full-screen
     * message only reloads when tapped while failed is true.
     */
    private void error() {
        failed = true;
        stopPulse();
        brandSplash.setVisibility(View.GONE);
        ayatDownload.setVisibility(View.GONE);
        web.setVisibility(View.INVISIBLE);
        state.setText("تعذر فتح الصفحة. اضغط للمحاولة مرة أخرى.");
        state.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(0xff131820);
        getWindow().setNavigationBarColor(0xff131820);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff131820);
        root.setFitsSystemWindows(true);
        web = new WebView(this);
        web.setBackgroundColor(0xff131820);
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setGeolocationEnabled(false);
        // CookieManager is a process-wide singleton, so this turns off cookies for every WebView
        // in the app, not just this one.
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Consuming the long click blocks text selection and the context menu.
        web.setOnLongClickListener(v -> true);
        web.setDownloadListener((url, ua, disp, mime, length) -> downloadFile(Uri.parse(url)));
        // FrameLayout draws later children on top, in the order web, message, splash, button. The
        // splash would hide the error text, which is why error() also hides it.
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        state = new TextView(this);
        state.setGravity(Gravity.CENTER);
        state.setTextColor(Color.WHITE);
        state.setTextSize(16);
        state.setBackgroundColor(0xff131820);
        state.setVisibility(View.GONE);
        state.setOnClickListener(v -> {
            if (failed) {
                web.loadUrl(SITE);
            }
        });
        root.addView(state, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Converts dp to pixels. At density 2.0, the 70dp logo is 140 px.
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout splash = new LinearLayout(this);
        splash.setBackgroundColor(0xff131820);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.sidre_leaf);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        splash.addView(logo, new LinearLayout.LayoutParams((int) (70 * dp), (int) (70 * dp)));
        TextView label = new TextView(this);
        label.setText("Demo Post");
        label.setTextSize(20);
        label.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = (int) (8 * dp);
        splash.addView(label, lp);
        brandLogo = logo;
        brandLabel = label;
        brandSplash = splash;
        root.addView(brandSplash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ayatDownload = new Button(this);
        ayatDownload.setText("تحميل آيات");
        ayatDownload.setAllCaps(false);
        ayatDownload.setTextSize(14);
        ayatDownload.setVisibility(View.GONE);
        ayatDownload.setOnClickListener(v -> downloadFile(Uri.parse(AYAT_APK)));
        FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dl.bottomMargin = (int) (16 * dp);
        root.addView(ayatDownload, dl);
        setContentView(root);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest q) {
                if (q.isForMainFrame() && q.hasGesture() && "GET".equals(q.getMethod())
                        && allowedDownload(q.getUrl())) {
                    downloadFile(q.getUrl());
                    return true;
                }
                return !q.isForMainFrame() || !"GET".equals(q.getMethod()) || !page(q.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest q) {
                if (!"GET".equals(q.getMethod())
                        || (!allowedDownload(q.getUrl())
                        && (q.isForMainFrame() ? !page(q.getUrl()) : !resource(q.getUrl())))) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView v, String u, Bitmap i) {
                // Resetting failed and hiding the button first stops the previous page's state
                // from lasting into this one. A URL that is not a page is stopped here and shown
                // as an error.
                failed = false;
                ayatDownload.setVisibility(View.GONE);
                if (!page(Uri.parse(u))) {
                    v.stopLoading();
                    error();
                    return;
                }
                state.setVisibility(View.GONE);
                // The old animator is cancelled before a new one is made, so only one pulse runs
                // at a time. The pulse fades alpha from 1 to 0.45 over 650 ms and reverses without
                // end.
                stopPulse();
                brandLabel.setVisibility(initialComplete ? View.GONE : View.VISIBLE);
                brandSplash.setVisibility(View.VISIBLE);
                if (initialComplete) {
                    pulse = ObjectAnimator.ofFloat(brandLogo, View.ALPHA, 1f, .45f);
                    pulse.setDuration(650);
                    pulse.setRepeatCount(ValueAnimator.INFINITE);
                    pulse.setRepeatMode(ValueAnimator.REVERSE);
                    pulse.start();
                }
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                if (failed || !page(Uri.parse(u))) {
                    return;
                }
                // The page is revealed only after the read-only script has run, so forms are never
                // visible. The callback checks failed again and checks that the view is still on
                // the same URL, because a newer load or an error may have happened in between.
                v.evaluateJavascript(READ_ONLY, r -> {
                    if (failed || !u.equals(v.getUrl())) {
                        return;
                    }
                    initialComplete = true;
                    stopPulse();
                    brandSplash.setVisibility(View.GONE);
                    state.setVisibility(View.GONE);
                    web.setVisibility(View.VISIBLE);
                    String path = Uri.parse(u).getEncodedPath();
                    // The Ayat download button appears only on the Ayat page or its guide page.
                    ayatDownload.setVisibility(
                            path != null && path.matches("/achievements/ayat(?:/guide)?/?")
                                    ? View.VISIBLE : View.GONE);
                });
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest q, WebResourceError e) {
                // Failures of subresources are ignored; only a main-frame failure replaces the
                // screen.
                if (q.isForMainFrame()) {
                    error();
                }
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest q, WebResourceResponse e) {
                if (q.isForMainFrame()) {
                    error();
                }
            }
        });
        web.loadUrl(SITE);
    }

    private void stopPulse() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        // Alpha is reset because cancelling the animator leaves the logo at whatever alpha it had
        // reached.
        brandLogo.setAlpha(1f);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // stopPulse dereferences brandLogo, so it is skipped if onCreate never set it. The WebView
        // is removed from its parent before destroy is called.
        if (brandLogo != null) {
            stopPulse();
        }
        if (web != null) {
            ((FrameLayout) web.getParent()).removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }
}
