/*
 * Shows the bundled open-source notice page from the app's assets in a WebView, under a fixed
 * title.
 */
package com.renverio.app.musicplayer.opensource;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.renverio.app.musicplayer.R;

public class OpenSourceNoticeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_notice);
        setTitle("Open Source Software Notice");

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/www/opensource.html");
    }
}
