/*
 * Shows one page in a full-screen WebView built in code, loading the URL passed as the "url"
 * string extra.
 */
package com.rennerex.chatlive;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page of the "url" extra in a WebView.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Links open inside this screen instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // getStringExtra returns null when the intent carries no such extra.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
