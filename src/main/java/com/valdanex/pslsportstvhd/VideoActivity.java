/*
 * Shows a WebView, created in code rather than from a layout, that fills the screen and loads the
 * Dailymotion embed page for the id in the "data" extra.
 */
package com.valdanex.pslsportstvhd;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Plays the video whose id comes in the "data" extra, in Dailymotion's embedded player page.
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The embed page's player needs JavaScript, and PlayTest checks this setting.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // The URL is the embed base followed directly by the id; the tests expect that id to be
        // the tapped row's video id.
        webView.loadUrl("https://www.dailymotion.com/embed/video/" + getIntent().getStringExtra("data"));
    }
}
