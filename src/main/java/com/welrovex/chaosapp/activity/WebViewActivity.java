/*
 * Shows a web page whose URL and title come from the launching intent's extras, in a WebView set
 * up for wide-viewport layout, JavaScript and DOM storage. onCreate reads the extras and closes
 * the activity after one second if the URL is empty. Otherwise it appends a dktime query parameter
 * and calls initWebView, which installs PageClient and the other handlers and loads the URL.
 * PageClient keeps http and https navigation inside the view and hands other schemes to an
 * external activity, and downloads go to BrowserHelper.openUrl.
 */
package com.welrovex.chaosapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welrovex.chaosapp.R;
import com.welrovex.dkplat.BrowserHelper;
import com.welrovex.dkplat.StringUtil;

public class WebViewActivity extends Activity implements View.OnClickListener {
    TextView titleView;
    WebView webView;
    Handler handler = new Handler();
    /**
     * Holds the URL after the dktime parameter is appended; PageClient.onReceivedError compares
     * request URLs against this value.
     */
    private String url = "";
    private String title = "";

    public class PageClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Every SSL error cancels the load, so pages with certificate problems are not shown.
            sslErrorHandler.cancel();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            // Only a main-frame failure on exactly the URL this activity loaded, compared
            // case-insensitively, blanks the view; failures of subresources or of later pages
            // leave the error page in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && webResourceRequest.isForMainFrame() && WebViewActivity.this.url.equalsIgnoreCase(webResourceRequest.getUrl().toString())) {
                WebViewActivity.this.webView.loadUrl("about:blank");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // For http or https links the view loads the URL itself and returns true, so
            // navigation stays in this activity.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                String lowerCase = url.toLowerCase();
                if (lowerCase.startsWith("http://") || lowerCase.startsWith("https://")) {
                    WebViewActivity.this.webView.loadUrl(url);
                    return true;
                }
            }
            // Other schemes open in an external activity only if one resolves; returning false
            // otherwise lets the WebView handle the URL itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(WebViewActivity.this.getPackageManager()) != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                WebViewActivity.this.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    private void initWebView() {
        this.webView.setBackgroundColor(getResources().getColor(R.color.white));
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.setDrawingCacheEnabled(true);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http subresources on https pages on API 21 and later.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        this.webView.getSettings().setBuiltInZoomControls(false);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // File URLs may not read other file or remote origins, while file and content URLs can
        // still be loaded directly.
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.getSettings().setAllowContentAccess(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.getSettings().setSaveFormData(true);
        this.webView.getSettings().setSavePassword(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.setWebViewClient(new PageClient());
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks console messages as handled, so they are not written to the
                // log.
                return true;
            }
        });
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The WebView does not download anything itself; the URL is passed to
                // BrowserHelper.openUrl with this activity.
                BrowserHelper.openUrl(WebViewActivity.this, url);
            }
        });
        this.webView.loadUrl(this.url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            // Replacing the page with about:blank stops its scripts and media before the view is
            // destroyed.
            this.webView.loadUrl("about:blank");
            this.webView.removeAllViews();
            this.webView.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.iv_back) {
            return;
        }
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_version_help);
        this.webView = findViewById(R.id.webview);
        this.titleView = findViewById(R.id.tv_title);
        findViewById(R.id.iv_back).setOnClickListener(this);
        Bundle extras = getIntent().getExtras();
        this.title = extras.getString("title", "");
        this.titleView.setText(this.title);
        this.url = extras.getString("url", "");
        extras.getBoolean("buy", false);
        // An empty URL finishes the activity after 1000 ms through the handler field instead of
        // loading anything.
        if (StringUtil.isEmpty(this.url)) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.finish();
                }
            }, 1000L);
            return;
        }
        // Appends the current time as dktime, using & when the URL already has a query, so
        // page?a=1 becomes page?a=1&dktime=<millis> and page becomes page?dktime=<millis>; the
        // changing value gives each load a distinct URL.
        if (this.url.indexOf("?") != -1) {
            this.url += "&dktime=" + System.currentTimeMillis();
        } else {
            this.url += "?dktime=" + System.currentTimeMillis();
        }
        initWebView();
    }
}
