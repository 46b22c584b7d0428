package com.daldetro.soko02;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The app's one screen: a WebView that shows the game's page, with the bridge registered on it
 * under the name the page calls, "Android".
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DatabaseHelper myDbHelper = new DatabaseHelper(this);
        // Opening the database once creates it, with the shipped levels, on the first start.
        myDbHelper.getWritableDatabase().close();

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this, myDbHelper), "Android");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }
}
