/*
 * Opens a URL passed as an extra in a JavaScript-enabled WebView below the title bar. start()
 * packs the title and URL, onCreate reads them back, and load() is the hook a subclass overrides
 * to change how the page is loaded.
 */
package com.quasarix.zjz.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasarix.zjz.R;

/**
 * A web page under the app's title bar, with a progress bar while it loads.
 */
public class ProgressWebActivity extends TitleActivity {

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, ProgressWebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which inflates this layout.
        layout = R.layout.activity_web;
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_base_title)).setText(getIntent().getStringExtra("title"));
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Hidden once loading reaches 100, and shown again if a new load starts.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // Called after the chrome client is set, so an override of load still gets progress
        // updates.
        load(webView, getIntent().getStringExtra("url"));
    }

    protected void load(WebView webView, String url) {
        webView.loadUrl(url);
    }
}
