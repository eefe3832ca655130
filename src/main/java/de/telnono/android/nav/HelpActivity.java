/*
 * Shows a help page in a JavaScript-enabled WebView, starting from the URL passed as the "url"
 * extra, and lets the user resize its text from the options menu. The text size lives in
 * Common.tSize, which is seeded from Settings.TextSize on create. The larger and smaller actions,
 * and each intercepted link without a query string, reload through Common.getCustomUrl, so the
 * page is requested again at the current size. After each page load, the client shows or hides the
 * back-navigation button based on history. It also hands the page's HTML to processHTML through
 * the bridge registered as HTMLOUT.
 */
package de.telnono.android.nav;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.telsaza.dotwalker.R;

public class HelpActivity extends AppCompatActivity {
    private WebView myWebView;
    public static HelpActivityListener HelpActivityListener;
    private String root_URL = "";
    private FloatingActionButton navback;

    public interface HelpActivityListener {
        void sayMessage(String text);
    }

    private String pageText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help2);
        setTitle(getString(R.string.main_menu_help));
        myWebView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = myWebView.getSettings();
        // JavaScript must be on for the javascript: URL injected in onPageFinished to run and call
        // back into the HTMLOUT bridge.
        webSettings.setJavaScriptEnabled(true);


        myWebView.clearCache(true);
        // Exposes this activity to page script under the name HTMLOUT, so the script can call the
        // @JavascriptInterface method processHTML.
        myWebView.addJavascriptInterface(this, "HTMLOUT");

        FloatingActionButton goback = findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        navback = findViewById(R.id.navback);
        navback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myWebView.goBack();
            }
        });
        // The button starts hidden because the first page has no history; onPageFinished updates
        // it after every load.
        navback.setVisibility(View.INVISIBLE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            root_URL = bundle.getString("url");
        }
        // Common.tSize is reset to the user's setting every time the help screen is created, so
        // menu size changes do not carry over to the next opening.
        Common.tSize = Settings.TextSize;
        Common.tInv = 1;
        // The client is installed before the first loadUrl so that the first page also goes
        // through onPageFinished and the link interception.
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.loadUrl(root_URL);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        // Only in night mode are item titles recolored white.
        int DARKTHEME = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (DARKTHEME == Configuration.UI_MODE_NIGHT_YES) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem m = menu.getItem(i);
                SpannableString s = new SpannableString(m.getTitle());
                s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                m.setTitle(s);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Each menu step moves the size by 5 and reloads the current page rewritten by
            // Common.getCustomUrl; for example, a size of 20 becomes 25 after one tap on larger.
            case R.id.action_larger:
                Common.tSize += 5;
                myWebView.loadUrl(Common.getCustomUrl(myWebView.getUrl()));
                return true;
            case R.id.action_smaller:
                Common.tSize -= 5;
                myWebView.loadUrl(Common.getCustomUrl(myWebView.getUrl()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @JavascriptInterface
    public void processHTML(String html) {
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, final String url) {
            // canGoBack is checked after every finished load, so the back button appears only
            // while the WebView has a previous page to return to.
            if (view.canGoBack()) {
                navback.setVisibility(View.VISIBLE);
            } else {
                navback.setVisibility(View.INVISIBLE);
            }
            // Runs script in the page that takes the root html element's innerHTML, wraps it in
            // html tags and passes it to HTMLOUT.processHTML.
            view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }

        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // A URL containing "?", such as page.html?x=1, is left to the WebView (false). Any
            // other URL, such as page.html, is reloaded through Common.getCustomUrl and reported
            // as handled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                if (url.contains("?")) {
                    return false;
                }
                webView.loadUrl(Common.getCustomUrl(request.getUrl().toString()));
            }
            return true;
        }
    }
}
