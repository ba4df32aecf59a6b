/*
 * Shows the terms page by loading the terms_url string into a WebView that fills the screen.
 */
package es.dravonix.app.juasapp.huawei;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import es.dravonix.app.juasapp.R;

/**
 * The legal terms page, shown in the app.
 */
public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.link_legales);
        WebView webView = new WebView(this);
        // With a WebViewClient set, the page and its links load inside this WebView instead of
        // being handed to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getString(R.string.terms_url));
    }
}
