package jp.alroria.cloudsignagepro;

import app.callbacks.WebAppViewClient;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the Google sign-in page in a WebView, with page navigation handed to WebAppViewClient.
 */
public class WebAppAuthActivity extends AppCompatActivity {
    public final static int defaultFlags = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webauth);
        WebView webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        String ua = settings.getUserAgentString();
        settings.setUserAgentString(ua.replace("; wv", ""));
        webView.setWebViewClient(new WebAppViewClient(this,2));

        // Requests an authorization code. access_type=offline asks for a refresh token, and the
        // scope includes read-only Drive access.
        webView.loadUrl("https://accounts.google.com/o/oauth2/v2/auth?client_id=CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com&redirect_uri=jp.alroria.cloudsignagepro:/oauth2callback&response_type=code&scope=openid%20profile%20email%20https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive.readonly&access_type=offline");
    }
}
