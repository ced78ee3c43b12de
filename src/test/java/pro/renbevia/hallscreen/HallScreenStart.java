package pro.renbevia.hallscreen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the hall screen with Robolectric as the Android host (README: mvn -B test -Dtest=HallScreenStart
 * -Dseconds=N). Robolectric's WebView runs no JavaScript, so this makes the bridge calls that
 * html/index.html makes on load, then runs the main looper and prints each script handed to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class HallScreenStart {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        WebView webView = MainActivityTest.start().findViewById(R.id.webView);
        MainActivity.JS_Bind page = MainActivityTest.bridge(webView);
        page.init("hall screen loaded");
        System.out.println("enableSkyHttpServer: " + page.enableSkyHttpServer("true"));
        System.out.println("enableSkySocket: " + page.enableSkySocket("true"));
        System.out.println("getMyIP: " + page.getMyIP());

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));
        String shown = shadowOf(webView).getLastEvaluatedJavascript();
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(50);
                continue;
            }
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Each script is a new string, so the same text sent twice is printed twice.
            if (script != shown) {
                System.out.println("to the page: " + script);
                shown = script;
            }
        }
        page.enableSkyHttpServer("false");
        page.enableSkySocket("false");
    }
}
