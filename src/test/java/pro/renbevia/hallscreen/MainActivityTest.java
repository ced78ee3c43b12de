/*
 * Robolectric tests that start MainActivity and drive it from outside: they call its WebView
 * clients, the JavaScript bridge registered as "Android", key and focus events, and shadowed
 * system services, then check the views, dialogs, preferences and scripts that come out. The
 * static helpers start, bridge and lastScript are shared with the order server tests and the hall
 * screen runner. Scripts reach the page through a Runnable on the main looper, so lastScript must
 * run that looper before reading the last evaluated script.
 */
package pro.renbevia.hallscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.net.InetAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load, with screen=1 in its query; the cookie tests also
     * use it as the cookie's URL.
     */
    static final String PAGE = "file:///android_asset/html/index.html?screen=1";

    static MainActivity start() {
        // setup() takes the activity through create, start and resume, so its views exist and the
        // page load has been started; each call builds a new activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity.JS_Bind bridge(WebView webView) {
        // Returns the object the page reaches as window.Android; the cast assumes the activity
        // registered a JS_Bind under that name.
        return (MainActivity.JS_Bind) shadowOf(webView).getJavascriptInterface("Android");
    }

    static String lastScript(WebView webView) {
        // A sendResult made off the main thread only posts its script, so without this idle the
        // value read next could be the script from before.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void showsThePageAndHidesTheSplashWhenItFinishes() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        View splash = activity.findViewById(R.id.splashLoading);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // The cookie must be in CookieManager before onLoadResource, because that callback is
        // where the activity copies it into default preferences under "cookie".
        CookieManager.getInstance().setCookie(PAGE, "table=7");
        shadowOf(webView).getWebViewClient().onLoadResource(webView, PAGE);
        assertEquals("table=7", PreferenceManager.getDefaultSharedPreferences(activity).getString("cookie", null));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void progressAnimatesAndTheSplashHidesAtOneHundred() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        View splash = activity.findViewById(R.id.splashLoading);
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // Progress 40 reads as 4000 once the one-second idle lets the bar's animation end, so the
        // bar counts 100 steps per percent; at 100 the splash goes at once, without any idle.
        webView.getWebChromeClient().onProgressChanged(webView, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progressBar.isIndeterminate());
        assertEquals(4000, progressBar.getProgress());
        assertEquals(View.VISIBLE, splash.getVisibility());
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void belowSdk28ThePageLoadsThroughTheXWalkView() {
        // SDK_INT 27 sends MainActivity down its XWalkView path; the finally puts 35 back so later
        // tests in this JVM take the WebView path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            MainActivity activity = start();
            XWalkView xWalkView = activity.findViewById(R.id.xwalkWebView);
            // In this build the XWalkView's first child is the WebView that its load() added,
            // which is why the cast and the shadow calls work on it.
            WebView page = (WebView) xWalkView.getChildAt(0);
            assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
            assertNotNull(bridge(page));

            CookieManager.getInstance().setCookie(PAGE, "table=9");
            shadowOf(page).getWebViewClient().onPageFinished(page, PAGE);
            assertEquals(View.GONE, activity.findViewById(R.id.splashLoading).getVisibility());
            assertEquals("table=9", PreferenceManager.getDefaultSharedPreferences(activity).getString("cookie", null));

            // The static sendResult here reaches the XWalkView, showing it routes to whichever
            // view this activity set up.
            MainActivity.sendResult("orders", "{\"command\":\"clear_orders\"}");
            assertEquals("orders({\"command\":\"clear_orders\"})", lastScript(page));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void sendResultCallsThePageFunction() {
        WebView webView = start().findViewById(R.id.webView);
        // sendResult is static, so it reaches the view of the activity started just above.
        MainActivity.sendResult("orders", "{\"command\":\"clear_orders\"}");
        assertEquals("orders({\"command\":\"clear_orders\"})", lastScript(webView));
    }

    @Test
    public void getMyIpAnswersTheWifiAddressOrAnError() throws Exception {
        MainActivity activity = start();
        MainActivity.JS_Bind page = bridge(activity.findViewById(R.id.webView));
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A fresh WifiInfo has no address, so WifiAddress reads 0 and returns null, and the bridge
        // answers with status error and "no ip address".
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(wifiManager).setConnectionInfo(info);
        JSONObject none = new JSONObject(page.getMyIP());
        assertEquals("error", none.getString("status"));
        assertEquals("no ip address", none.getString("description"));

        // With an address set, the same call answers status done and the dotted text under
        // data.serverIP.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        JSONObject ip = new JSONObject(page.getMyIP());
        assertEquals("done", ip.getString("status"));
        assertEquals("192.168.1.20", ip.getJSONObject("data").getString("serverIP"));
    }

    @Test
    public void aPageAlertOpensANativeDialog() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        final boolean[] answered = {false};
        // true means the activity shows the alert itself; the receiver records when the page's
        // JsResult is confirmed.
        assertTrue(webView.getWebChromeClient().onJsAlert(webView, PAGE, "Order 7 is ready", new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                answered[0] = true;
            }
        })));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.js_alert_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Order 7 is ready", shadowOf(dialog).getMessage().toString());
        // The page stays blocked until the positive button is pressed and the main looper runs the
        // confirm.
        assertFalse(answered[0]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered[0]);
    }

    @Test
    public void backStepsBackAndTwoPressesWithin300MsAskToExit() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        // With history, the first Back steps the page back once instead of counting toward exit.
        shadowOf(webView).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // The 500 ms real sleep puts the next press outside the 300 ms window, so it only starts a
        // new pair and opens no dialog; the immediate third press falls inside and asks to exit.
        Thread.sleep(500);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.exit), shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog; the activity goes on running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void focusAndConfigurationChangesKeepTheScreenFull() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        activity.onWindowFocusChanged(true);
        // Focus sets the view's flags to 5894, and when the view reports they were cleared to 0
        // the listener sets the same value again.
        assertEquals(5894, webView.getSystemUiVisibility());
        webView.setSystemUiVisibility(0);
        webView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(5894, webView.getSystemUiVisibility());

        webView.setSystemUiVisibility(0);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same instance after an orientation change means the activity handles the change
        // itself instead of being recreated, and it sets the full-screen flags again.
        controller.configurationChange(turned);
        assertTrue(controller.get() == activity);
        assertEquals(5894, webView.getSystemUiVisibility());
    }

    @Test
    public void theContentFollowsTheVisibleFrameWhileAKeyboardIsUp() {
        MainActivity activity = start();
        View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int fullHeight = child.getRootView().getHeight();
        Display display = activity.getWindowManager().getDefaultDisplay();
        int displayHeight = display.getHeight();

        // Halving the display halves the visible frame: with a root 800 high, 400 is hidden, which
        // is more than 800/4 = 200, so the child's height becomes 400.
        shadowOf(display).setHeight(fullHeight / 2);
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(fullHeight / 2, child.getLayoutParams().height);

        // Back at full display height nothing is hidden, 0 is not more than a quarter, so the
        // child is set to the whole root height.
        shadowOf(display).setHeight(displayHeight);
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(fullHeight, child.getLayoutParams().height);
    }
}
