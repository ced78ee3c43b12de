// Stand-in for Crosswalk (org.xwalk.core), which no registry serves: hands on to android.webkit.CookieManager.
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {
    public void setAcceptCookie(boolean accept) {
        CookieManager.getInstance().setAcceptCookie(accept);
    }

    public void setAcceptFileSchemeCookies(boolean accept) {
        CookieManager.setAcceptFileSchemeCookies(accept);
    }

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
