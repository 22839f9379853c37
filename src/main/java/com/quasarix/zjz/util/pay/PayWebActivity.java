/*
 * Shows a pay page through ProgressWebActivity with a Referer header taken from the "referer"
 * extra. http and https links load in place, and any other scheme is handed to an app that claims
 * it. Closing the screen calls the static listener, so the caller can check the order.
 */
package com.quasarix.zjz.util.pay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasarix.zjz.activity.ProgressWebActivity;

import java.util.Collections;

/**
 * The pay page of an order, loaded with the given Referer. Links to a pay app go to that app;
 * leaving the page asks the listener to query the order.
 */
public class PayWebActivity extends ProgressWebActivity {
    private static OnItemClickListener onItemClickListener;

    public static void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    protected void load(WebView webView, String url) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http")) {
                    // Returning false lets the WebView load the link itself.
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // With no app for the scheme, the link is dropped. Returning true keeps the
                    // WebView from trying to load it.
                    e.printStackTrace();
                }
                return true;
            }
        });
        webView.loadUrl(url, Collections.singletonMap("Referer", getIntent().getStringExtra("referer")));
    }

    @Override
    public void onBackPressed() {
        // Back closes the page instead of going back in its history.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        if (onItemClickListener != null) {
            onItemClickListener.payStatusQuery();
        }
    }

    public interface OnItemClickListener {
        void payStatusQuery();
    }
}
