// Stand-in for Crosswalk (org.xwalk.core), which no registry serves: the page load callbacks that
// XWalkView hands on from its android.webkit.WebView. Subclasses override what they need.
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }
}
