// Stand-in for Crosswalk (org.xwalk.core), which no registry serves and which is a whole renderer:
// the page loads in an android.webkit.WebView that this view holds and shows once load() is called.
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
    private final WebView webView;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.webView = new WebView(context);
        this.webView.getSettings().setJavaScriptEnabled(true);
    }

    public void load(String url, String content) {
        if (this.webView.getParent() == null) {
            addView(this.webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (content == null) {
            this.webView.loadUrl(url);
        } else {
            this.webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    /**
     * Only page finished and progress reach the client in this stub; Crosswalk's own resource
     * client also gets load start, resource loads and load errors, which are never called here.
     */
    public void setResourceClient(final XWalkResourceClient client) {
        this.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                client.onLoadFinished(XWalkView.this, url);
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progressInPercent) {
                client.onProgressChanged(XWalkView.this, progressInPercent);
            }
        });
    }

    public void addJavascriptInterface(Object object, String name) {
        this.webView.addJavascriptInterface(object, name);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        this.webView.evaluateJavascript(script, callback);
    }
}
