/*
 * Hosts a help page in a WebView and decides, URL by URL, which links stay inside it. The page
 * address comes from a string resource. The view client keeps prefix-listed addresses in the
 * WebView and sends a movie prefix, two social-button prefixes and every unlisted address to an
 * external viewer through ACTION_VIEW. It also clears all cookies when the sign-out address is
 * visited. A progress bar shows while a page loads and a toast reports load failures. The back key
 * steps back through the WebView history before leaving the screen, and destroying the activity
 * clears the WebView cache.
 */
package com.calnotor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevo.util.Logger;
import com.calnotor.R;

/**
 * 使い方Tipsを表示する画面
 */

public class TipsActivity extends AppCompatActivity {

    private Logger LOG = new Logger(TipsActivity.class.getSimpleName());
    private WebView tipsWebView;

    private String URL_MOVIE;
    private String URL_FACEBOOK_LIKE_BUTTON;
    private String URL_FACEBOOK_TOP_BOTTOM_ICON_BUTTON;
    /**
     * These are the allowed prefixes for navigation inside the WebView. Matching is a plain
     * startsWith, so each entry must carry the scheme and host, and a trailing slash limits it to
     * paths under that host.
     */
    private String[] URL_WHITE_LIST;
    private String URL_SIGN_OUT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.d("onCreate");
        setContentView(R.layout.activity_tips);

        URL_WHITE_LIST = new String[]{
                "https://www.photo-tips.example/",
                "https://camera-home.example/",
                "https://platform.twitter.com/widgets/",
                "https://www.facebook.com/",
                "https://staticxx.facebook.com/",
                "https://m.facebook.com/",
                "https://api.twitter.com/oauth/",
                "https://api.twitter.com/login/error",
                "https://api.twitter.com/sessions",
                "https://twitter.com/oauth/",
                "https://twitter.com/logout"
        };
        // Protocol, host and path are joined with no separator added, so the protocol resource
        // must carry its own separator and the host resource must not end with a slash.
        URL_MOVIE   = getString(R.string.server_protocol) + getString(R.string.server_webhost) + "/m";
        URL_SIGN_OUT = getString(R.string.server_protocol) + getString(R.string.server_webhost) + "/sign_out";
        URL_FACEBOOK_LIKE_BUTTON = "https://m.facebook.com/dialog/plugin.optin";
        URL_FACEBOOK_TOP_BOTTOM_ICON_BUTTON = "https://www.facebook.com/camera.home";

        ((TextView)findViewById(R.id.header).findViewById(R.id.headerTitle)).setText(R.string.tips_howtouse);
        ((ImageButton)findViewById(R.id.header).findViewById(R.id.imageButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tipsWebView = findViewById(R.id.webview_tips);
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.tips_progress);
        WebChromeClient webChromeClient = new WebChromeClient() {

            // ロードの進捗を表すコードが渡される
            @Override
            public void onProgressChanged(WebView view,int newProgress) {
                // Progress is ignored until the WebView reports both a current and an original
                // URL, so nothing moves the bar before a load has been committed.
                if( view.getUrl() != null && view.getOriginalUrl() != null) {
                    progressBar.setProgress(newProgress);
                }
            }

        };
        WebViewClient webViewClient = new WebViewClient() {

            private void showToast () {

                // The error text joins the open-error and network-error strings with a newline,
                // then formats the result with the thetalab string, so a placeholder in either
                // part takes that one value.
                String webErrorMessage = String.format(getString(R.string.WebOpenError)+"\n"+getString(R.string.NetWorkError), getString(R.string.thetalab));
                Toast toast = Toast.makeText(TipsActivity.this.getBaseContext(), webErrorMessage, Toast.LENGTH_SHORT);
                toast.show();

            }

            // This older overload shows the toast for every error, while the newer overload below
            // reacts only to main-frame failures, so a broken sub-resource such as an image raises
            // no toast there.
            @Override
            public void onReceivedError(WebView tipsWebView, int errorCode, String description, String failingUrl) {
                showToast();
            }

            @Override
            public void onReceivedError(WebView tipsWebView, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) { // webviewのロード対象であるrequestのResourceError
                    showToast();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // There is no return here: after the cookies are cleared the URL still runs
                // through the checks below, so the sign-out address loads in the WebView only if
                // it matches a whitelist prefix.
                if (url.startsWith(URL_SIGN_OUT)) {
                    clearCookie();
                }
                if (url.startsWith(URL_MOVIE)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // For the social-button prefixes the clicked URL itself is not opened. Instead the
                // last entry in the WebView history, the page currently shown, is opened
                // externally with the utm query resource appended to its URL.
                if (url.startsWith(URL_FACEBOOK_LIKE_BUTTON) || url.startsWith(URL_FACEBOOK_TOP_BOTTOM_ICON_BUTTON)) {
                    WebBackForwardList mWebBackForwardList = view.copyBackForwardList();
                    int currentIndex = mWebBackForwardList.getSize() - 1;
                    String targetUrl = mWebBackForwardList.getItemAtIndex(currentIndex).getUrl();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl + getString(R.string.param_utm_source_and_medium)));
                    startActivity(intent);
                    return true;
                }

                // Checks run in order (movie, social buttons, then whitelist), and the first match
                // decides, so a movie URL that also matched a whitelist prefix still opens
                // externally.
                boolean isInWhiteList = false;
                for (String white : URL_WHITE_LIST) {
                    if (url.startsWith(white) == true) {
                        isInWhiteList = true;
                        break;
                    }
                }
                if(!isInWhiteList) {
                    // 外部リンクなのでブラウザで開く
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Returning false lets the WebView load the URL itself.
                return false;   // ホワイトリスト内ならWebViewで開く
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        tipsWebView.setWebChromeClient(webChromeClient);
        tipsWebView.setWebViewClient(webViewClient);
        WebSettings settings = tipsWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        tipsWebView.loadUrl(getString(R.string.url_tips));
    }

    @Override
    public void onDestroy() {
        LOG.d("onDestroy");
        // Passing true also deletes disk-cached files, not only in-memory ones.
        tipsWebView.clearCache(true);
        tipsWebView = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK :
                // Back first walks the WebView history; only when there is no earlier page does
                // the key fall through to the default back handling in super.
                if( tipsWebView.canGoBack() ) {
                    tipsWebView.goBack();
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * WebViewのCookieクリア
     */
    private void clearCookie(){
        LOG.d("clearCookie");

        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback means the result of the removal is not reported. flush then writes the
        // cookie store to persistent storage so the cleared state survives a restart.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
