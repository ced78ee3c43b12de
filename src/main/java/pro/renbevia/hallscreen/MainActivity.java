/*
 * Hosts a full-screen web page from the app's assets and gives it a JavaScript bridge that can
 * start and stop local HTTP and socket servers, queue order data and read the device IP. onCreate
 * uses Crosswalk's XWalkView below SDK 28 and the system WebView from SDK 28 on, and sets only
 * that one view field. Every later method picks the same view with the same SDK check. The chosen
 * view is wrapped in a static WebViewSender, which sendResult and the HTTP server use to push
 * results back into the page. Window focus and configuration changes re-apply the system UI flags,
 * and two back presses within 300 ms open an exit dialog.
 */
package pro.renbevia.hallscreen;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.support.toast.ToastCompat;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkView;

import pro.renbevia.hallscreen.classes.AndroidBug5497Workaround;
import pro.renbevia.hallscreen.classes.WebViewSender;
import pro.renbevia.hallscreen.classes.WifiAddress;
import pro.renbevia.hallscreen.classes.crosswalk.ResourceClient;
import pro.renbevia.hallscreen.models.Response;
import pro.renbevia.hallscreen.models.responseDataObjects.Data;
import pro.renbevia.hallscreen.modules.skyHttpServer.SkyHttpHandler2;
import pro.renbevia.hallscreen.modules.skysocket.SkySocketServer;
import pro.renbevia.hallscreen.queue.Queues;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Shared by every instance because it is static. It is true only during the 300 ms after a
     * first back press, and exitBy2Click reads it to tell a first press from a second.
     */
    private static Boolean isExit = false;
    private CookieManager cookieManager;
    private Activity activity;
    private Context context;
    private DisplayCutout displayCutout;
    private Gson gson;
    private ProgressBar progressBar;
    /**
     * Null until the page enables the socket server, and reset to null after a successful stop.
     * The bridge uses this to avoid starting a second server.
     */
    private SkySocketServer skySocketServer = null;
    /**
     * Replaced by a new server on each enable. After a disable it keeps pointing at the stopped
     * server.
     */
    private SkyHttpHandler2 server = null;
    private View splashLoading;
    /**
     * Assigned only from SDK 28. On older devices it stays null, while xWalkWebView is assigned
     * instead.
     */
    private WebView webView;
    private WifiAddress wifiAddress;
    private Window window;
    private XWalkCookieManager xWalkCookieManager;
    private XWalkView xWalkWebView;

    /**
     * Reads the window's current attributes, then ORs the bits in or masks them out, and writes
     * the attributes back. The change takes effect only through setAttributes. Other flags are
     * kept, so clearing FLAG_FULLSCREEN leaves FLAG_KEEP_SCREEN_ON untouched.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.window = getWindow();
        this.context = getApplicationContext();
        this.activity = this;
        this.gson = new Gson();
        this.wifiAddress = new WifiAddress(this.context);
        // The fullscreen flag is cleared here. Full-screen behaviour comes from the system UI
        // visibility values that onWindowFocusChanged applies.
        setWindowFlag(this.activity, WindowManager.LayoutParams.FLAG_FULLSCREEN, false);
        // A translucent status bar is requested only on SDK 19 and 20. From SDK 21 that flag is
        // cleared and a transparent status bar colour is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this.activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this.activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            this.window.setStatusBarColor(Color.TRANSPARENT);
        }
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
        this.splashLoading = findViewById(R.id.splashLoading);
        this.progressBar = findViewById(R.id.progressBar);
        this.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#68B067"), PorterDuff.Mode.SRC_IN);
        // The maximum is 10000 so that page progress in percent can be scaled by 100 and animated
        // in fine steps. For example, 42% becomes 4200 and 100% becomes 10000, which fills the
        // bar.
        this.progressBar.setMax(10000);
        // The view chosen here decides which field is non-null for the life of the activity.
        // onWindowFocusChanged, onConfigurationChanged and onKeyDown dereference that view without
        // a null check, so they must use the same SDK 28 split.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            this.xWalkWebView = findViewById(R.id.xwalkWebView);
            // The query parameter screen=1 goes to the page's own script in the asset. The second
            // argument of load is null, so only the URL is loaded.
            this.xWalkWebView.load("file:///android_asset/html/index.html?screen=1", null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                this.xWalkWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            this.xWalkWebView.setResourceClient(new ResourceClient(this.xWalkWebView) {
                public void onLoadFinished(XWalkView view, String url) {
                    super.onLoadFinished(view, url);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MainActivity.this.window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    MainActivity.this.splashLoading.setVisibility(View.GONE);
                    // Once the page finishes loading, the cookie for its URL is read and saved
                    // under the key "cookie" in the default shared preferences. apply writes it in
                    // the background, and a later save overwrites the earlier one.
                    MainActivity.this.xWalkCookieManager = new XWalkCookieManager();
                    MainActivity.this.xWalkCookieManager.setAcceptCookie(true);
                    MainActivity.this.xWalkCookieManager.setAcceptFileSchemeCookies(true);
                    String cookie = MainActivity.this.xWalkCookieManager.getCookie(url);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.context).edit();
                    editor.putString("cookie", cookie);
                    editor.apply();
                }

                public void onProgressChanged(XWalkView view, int progressInPercent) {
                    super.onProgressChanged(view, progressInPercent);
                    MainActivity.this.progressBar.setIndeterminate(false);
                    // Animates from the bar's current value to the scaled target over 500 ms. A
                    // new animation starts on every callback, so later reports move on from
                    // wherever the previous animation had got to.
                    ObjectAnimator animation = ObjectAnimator.ofInt(MainActivity.this.progressBar, "progress", MainActivity.this.progressBar.getProgress(), progressInPercent * 100);
                    animation.setDuration(500);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                    // The splash view is hidden either here at 100% or in onLoadFinished,
                    // whichever comes first. Hiding it twice does no harm.
                    if (progressInPercent == 100) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            MainActivity.this.window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                        MainActivity.this.splashLoading.setVisibility(View.GONE);
                    }
                }
            });
            // The page reaches JS_Bind through the global name "Android". JS_Bind's methods need
            // both the Android and the Crosswalk JavascriptInterface annotations because either
            // view type may host the page.
            this.xWalkWebView.addJavascriptInterface(new JS_Bind(this.context), "Android");
            // Stores the sender in the static field. sendResult and each SkyHttpHandler2 created
            // by the bridge depend on this happening in onCreate.
            webViewSender = new WebViewSender(this.activity, this.xWalkWebView);
        } else {
            this.webView = findViewById(R.id.webView);
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            WebSettings webSettings = this.webView.getSettings();
            // JavaScript must be on for the page's script, and with it the Android bridge, to run.
            // DOM storage and database settings let the page keep data between loads.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            this.webView.addJavascriptInterface(new JS_Bind(this.context), "Android");
            webSettings.setTextSize(WebSettings.TextSize.NORMAL);
            this.webView.setWebViewClient(new WebViewClient() {
                // Runs on every resource the page loads, not just the main page. The saved
                // "cookie" value therefore ends up holding the cookie for the last resource URL
                // loaded.
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    MainActivity.this.cookieManager = CookieManager.getInstance();
                    MainActivity.this.cookieManager.setAcceptCookie(true);
                    CookieManager.setAcceptFileSchemeCookies(true);
                    String cookie = MainActivity.this.cookieManager.getCookie(url);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.context).edit();
                    editor.putString("cookie", cookie);
                    editor.apply();
                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MainActivity.this.window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    MainActivity.this.splashLoading.setVisibility(View.GONE);
                }
            });
            this.webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progressInPercent) {
                    super.onProgressChanged(view, progressInPercent);
                    Log.d(MainActivity.TAG, "progress: " + progressInPercent);
                    MainActivity.this.progressBar.setIndeterminate(false);
                    ObjectAnimator animation = ObjectAnimator.ofInt(MainActivity.this.progressBar, "progress", MainActivity.this.progressBar.getProgress(), progressInPercent * 100);
                    animation.setDuration(500);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                    if (progressInPercent == 100) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            MainActivity.this.window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                        MainActivity.this.splashLoading.setVisibility(View.GONE);
                    }
                }

                // Returning true tells the WebView that the app shows the alert itself.
                // result.confirm must then be called, or the page's script stays blocked on the
                // alert. The dialog cannot be cancelled, so OK is the only way out.
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(view.getContext()).setTitle(MainActivity.this.getString(R.string.js_alert_title)).setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setCancelable(false)
                            .create().show();
                    return true;
                }
            });
            this.webView.loadUrl("file:///android_asset/html/index.html?screen=1");
            webViewSender = new WebViewSender(this.activity, this.webView);
        }
        AndroidBug5497Workaround.assistActivity(this.activity);
    }

    /**
     * Does nothing when focus is lost. On regaining focus it sets a system UI visibility value on
     * the active view and adds a listener that sets the same value again whenever the system
     * changes visibility. This keeps the chosen mode in place after the system bars are revealed.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // From SDK 19 the value 5894 is used. Below SDK 19 the value 1284 is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.xWalkWebView.setSystemUiVisibility(5894);
                this.xWalkWebView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                        MainActivity.this.xWalkWebView.setSystemUiVisibility(5894);
                    }
                });
                return;
            }
            this.xWalkWebView.setSystemUiVisibility(1284);
            this.xWalkWebView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    MainActivity.this.xWalkWebView.setSystemUiVisibility(1284);
                }
            });
        } else if (hasCutout()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            }
            // With a cutout, portrait uses 4354 and any other orientation uses 5894. Without a
            // cutout, 5894 is always used.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.webView.setSystemUiVisibility(4354);
                this.webView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                        MainActivity.this.webView.setSystemUiVisibility(4354);
                    }
                });
                return;
            }
            this.webView.setSystemUiVisibility(5894);
            this.webView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    MainActivity.this.webView.setSystemUiVisibility(5894);
                }
            });
        } else {
            this.webView.setSystemUiVisibility(5894);
            this.webView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    MainActivity.this.webView.setSystemUiVisibility(5894);
                }
            });
        }
    }

    /**
     * Acts only from SDK 28, where webView exists; the XWalkView path relies on focus changes
     * alone. With a cutout, an orientation other than portrait or landscape leaves the flags as
     * they are.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (hasCutout()) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.webView.setSystemUiVisibility(4354);
                    this.webView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        public void onSystemUiVisibilityChange(int visibility) {
                            MainActivity.this.webView.setSystemUiVisibility(4354);
                        }
                    });
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.webView.setSystemUiVisibility(5894);
                    this.webView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        public void onSystemUiVisibilityChange(int visibility) {
                            MainActivity.this.webView.setSystemUiVisibility(5894);
                        }
                    });
                }
            } else {
                this.webView.setSystemUiVisibility(5894);
                this.webView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                        MainActivity.this.webView.setSystemUiVisibility(5894);
                    }
                });
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, on SDK 28 and up, the WebView first steps back in its history if it
        // can. The double-press exit check then runs in either case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && this.webView.canGoBack()) {
                this.webView.goBack();
            }
            // Runs on every back press, including one that just stepped back in the history. Two
            // quick back presses can therefore both navigate and open the exit dialog.
            exitBy2Click();
        }
        // Returns false for every key, back included, so this method never reports a key as
        // handled.
        return false;
    }

    /**
     * First press: sets isExit and schedules a timer that clears it after 300 ms. Second press
     * while isExit is still true: shows the exit dialog. For example, presses 200 ms apart open
     * the dialog, while presses 400 ms apart only arm the flag again. The timer cancels itself
     * after firing, which ends its background thread.
     */
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            final Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                public void run() {
                    MainActivity.isExit = false;
                    tExit.cancel();
                }
            }, 300);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exit);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // finishAffinity closes this task's activities, and System.exit(0) then ends the
                // whole process, including any threads the servers started.
                MainActivity.this.finishAffinity();
                System.exit(0);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Both overloads post to the UI thread, so they can be called from bridge or server threads.
     * isLong selects LENGTH_LONG, otherwise LENGTH_SHORT.
     */
    private void showToast(final String text, final boolean isLong) {
        runOnUiThread(new Runnable() {
            public void run() {
                ToastCompat.makeText(MainActivity.this.context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                ToastCompat.makeText(MainActivity.this.context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static, so the servers and other classes can call it without an activity reference. It
     * forwards to the sender created in onCreate, and any call made before that is silently
     * dropped.
     */
    public static void sendResult(String functionName, String result) {
        if (webViewSender != null) {
            webViewSender.sendResult(functionName, result);
        }
    }

    /**
     * Treats a status bar taller than 24 dp as a sign of a display cutout. For example, at 480
     * dpi, 24 dp is 72 px, so an 84 px status bar returns true. getIdentifier returns 0 when the
     * dimension is missing, which gives a height of 0 and a result of false.
     */
    public boolean hasCutout() {
        int heightStatusBar;
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            heightStatusBar = getResources().getDimensionPixelSize(id);
        } else {
            heightStatusBar = 0;
        }
        return heightStatusBar > convertDpToPixel(24.0f);
    }

    /**
     * Scales by density in dpi divided by the 160 dpi baseline, using the system display metrics,
     * and rounds to the nearest pixel. For example, 24 dp at 320 dpi is 24 × 2 = 48 px.
     */
    public static int convertDpToPixel(float dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160.0f));
    }

    private static WebViewSender webViewSender;

    /**
     * The bridge object the page calls as "Android". Each call that returns a value returns a
     * Response serialised to JSON by Gson, with status "done" or "error". Android WebView runs
     * bridge methods on a background thread, which is why the toast helpers post to the UI thread.
     */
    public class JS_Bind {
        private static final String TAG = "JS_INTERFACE";
        private Context context;

        private JS_Bind(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void init(String message) {
            Log.d(TAG, "init: " + message);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String enableSkyHttpServer(String isEnable) {
            Log.i(TAG, "enableSkyHttpServer: " + isEnable);
            // parseBoolean gives true only for "true", ignoring case. Null or any other string
            // counts as a disable.
            boolean enable = Boolean.parseBoolean(isEnable);
            Response response = new Response();
            if (enable) {
                try {
                    // A new server is created on port 3383 for every enable, after the old one is
                    // stopped. It gets the static sender so it can send results back to the page.
                    if (MainActivity.this.server != null) {
                        MainActivity.this.server.stop();
                    }
                    MainActivity.this.server = new SkyHttpHandler2(3383, MainActivity.webViewSender);
                    MainActivity.this.server.start();
                    response.status = "done";
                } catch (Exception e) {
                    e.printStackTrace();
                    response.status = "error";
                }
            } else {
                try {
                    // A disable sent before any enable calls stop on a null server. The catch then
                    // reports status "error".
                    MainActivity.this.server.stop();
                    response.status = "done";
                } catch (Exception e) {
                    e.printStackTrace();
                    response.status = "error";
                }
            }
            return MainActivity.this.gson.toJson(response);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String setOrders(String rawOrders) {
            Response response = new Response();
            // The raw string is queued unparsed on the shared order queue, and "done" is returned
            // whatever it contains.
            Queues.getInstance().http_getOrders_queue.add(rawOrders);
            response.status = "done";
            return MainActivity.this.gson.toJson(response);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String enableSkySocket(String isEnable) {
            boolean enable = Boolean.parseBoolean(isEnable);
            Response response = new Response();
            System.out.println("isEnable: " + enable);
            if (enable) {
                try {
                    // The socket server uses port 3382, separate from the HTTP server on 3383. One
                    // that is already running is kept.
                    if (MainActivity.this.skySocketServer == null) {
                        MainActivity.this.skySocketServer = new SkySocketServer(new InetSocketAddress(3382));
                        MainActivity.this.skySocketServer.start();
                    }
                    response.status = "done";
                } catch (Exception e) {
                    response.status = "error";
                }
                return MainActivity.this.gson.toJson(response);
            }
            // The field is cleared only after stop returns, so a failed stop keeps the old
            // reference. The status is "done" even in that case.
            try {
                if (MainActivity.this.skySocketServer != null) {
                    MainActivity.this.skySocketServer.stop();
                    MainActivity.this.skySocketServer = null;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            response.status = "done";
            return MainActivity.this.gson.toJson(response);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String getMyIP() {
            Response response = new Response();
            response.status = "done";
            // A null address means no IP is available. The response is then status "error" with a
            // description, and data is left unset.
            String deviceIP = MainActivity.this.wifiAddress.getIpAddress();
            if (deviceIP != null) {
                response.status = "done";
                Data data = new Data();
                data.serverIP = deviceIP;
                response.data = data;
            } else {
                response.status = "error";
                response.description = "no ip address";
            }
            return MainActivity.this.gson.toJson(response);
        }
    }
}
