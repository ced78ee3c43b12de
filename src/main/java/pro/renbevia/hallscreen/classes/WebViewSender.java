package pro.renbevia.hallscreen.classes;

import android.app.Activity;
import android.webkit.WebView;

import org.xwalk.core.XWalkView;

/**
 * Hands results to the page: calls the page's global function named functionName with the JSON
 * object result, on the UI thread, in whichever view the activity uses.
 */
public class WebViewSender {
    private Activity activity;
    private WebView webView;
    private XWalkView xWalkView;

    public WebViewSender(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public WebViewSender(Activity activity, XWalkView xWalkView) {
        this.activity = activity;
        this.xWalkView = xWalkView;
    }

    public void sendResult(String functionName, String result) {
        final String script = functionName + "(" + result + ")";
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (WebViewSender.this.webView != null) {
                    WebViewSender.this.webView.evaluateJavascript(script, null);
                } else {
                    WebViewSender.this.xWalkView.evaluateJavascript(script, null);
                }
            }
        });
    }
}
