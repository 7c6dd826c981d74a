/*
 * WebViewClient whose behaviour depends on kind: kinds 0 and 1 handle a crashed renderer in
 * MainActivity or TvMainActivity, and kind 2 intercepts the sign-in redirect for
 * WebAppAuthActivity. Any other kind, and each hook for a kind it does not serve, falls through to
 * the WebViewClient default.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.TvMainActivity;
import jp.alroria.cloudsignagepro.WebAppAuthActivity;

public final class WebAppViewClient extends WebViewClient {

    public final AppCompatActivity host;
    public final int kind;

    public WebAppViewClient(AppCompatActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (this.kind) {
            case 0 -> {
                Log.e("MainActivity", "WebView rendering process killed");
                // A WebView whose renderer is gone cannot be reused, so it is destroyed and the
                // host's triggerRebirthByCrash is called. Returning true tells the system the app
                // handled the loss; false would let the system kill the app.
                view.destroy();
                ((MainActivity) this.host).triggerRebirthByCrash();
                return true;
            }
            case 1 -> {
                Log.e("TvMainActivity", "WebView rendering process killed");
                view.destroy();
                ((TvMainActivity) this.host).triggerRebirthByCrash();
                return true;
            }
            default -> {
                return super.onRenderProcessGone(view, detail);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (this.kind) {
            case 2 -> {
                String url = request.getUrl().toString();
                boolean handled = false;
                // On the callback URL, the code query parameter is returned as the AUTH_CODE extra
                // with RESULT_OK and the activity finishes. Example: a callback ending in
                // ?code=abc returns AUTH_CODE abc. Without a code the URL is still consumed, but
                // the activity stays open.
                if (url.startsWith("jp.alroria.cloudsignagepro:/oauth2callback")) {
                    WebAppAuthActivity act = (WebAppAuthActivity) this.host;
                    String authCode = Uri.parse(url).getQueryParameter("code");
                    if (authCode != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("AUTH_CODE", authCode);
                        act.setResult(Activity.RESULT_OK, resultIntent);
                        act.finish();
                    }
                    handled = true;
                }
                // true stops the WebView from loading the URL, and false lets other URLs load
                // normally.
                return handled;
            }
            default -> {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }
}
