/*
 * Robolectric tests for the order server that the page turns on through the bridge at port 3383,
 * for the same SkyHttpHandler behind the JDK HttpServer on a free port, and for the socket relay
 * at port 3382. A request is checked twice: by the JSON it is answered with and by the orders(...)
 * script handed to the WebView. Hall ids live in static ToHallID state, so each test clears it
 * before starting a new activity, and each test turns the page's server off again afterwards so
 * port 3383 is free for the next one.
 */
package pro.renbevia.hallscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pro.renbevia.hallscreen.MainActivityTest.bridge;
import static pro.renbevia.hallscreen.MainActivityTest.lastScript;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.renbevia.hallscreen.classes.WebViewSender;
import pro.renbevia.hallscreen.modules.skyHttpServer.SkyHttpHandler;

@RunWith(RobolectricTestRunner.class)
public class OrderServerTest {
    /**
     * order_id, time and date are the key that edit and remove use to find an order when no
     * hall_id is given.
     */
    private static final String ORDER = "\"order_id\":\"A7\",\"time\":\"12:30\",\"date\":\"2026-12-17\"";
    private static final String HALL = "http://127.0.0.1:3383/";

    private MainActivity activity;
    private WebView webView;
    private MainActivity.JS_Bind page;
    private HttpServer jdkServer;
    private String jdkUrl;

    @Before
    public void startTheServers() throws IOException {
        // ToHallID keeps its ids in static state, which would otherwise carry over from the
        // previous test.
        new ToHallID().clear();
        this.activity = MainActivityTest.start();
        this.webView = this.activity.findViewById(R.id.webView);
        this.page = bridge(this.webView);
        assertEquals("{\"status\":\"done\"}", this.page.enableSkyHttpServer("true"));
        // Port 0 lets the system pick a free port; it is read back below to build jdkUrl.
        this.jdkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.jdkServer.createContext("/", new SkyHttpHandler(new WebViewSender(this.activity, this.webView)));
        this.jdkServer.start();
        this.jdkUrl = "http://127.0.0.1:" + this.jdkServer.getAddress().getPort() + "/";
    }

    @After
    public void stopTheServers() {
        this.page.enableSkyHttpServer("false");
        this.jdkServer.stop(0);
    }

    static JSONObject post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // A null body sends a POST with no content, one of the bad requests checked below.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // getInputStream throws for a 4xx or 5xx status, so the error answers the tests read must
        // come with a success status; "\A" makes the whole reply one token, and an empty reply
        // makes next() throw.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** The object the page's orders(...) was last called with. */
    private JSONObject lastEvent() throws Exception {
        String script = lastScript(this.webView);
        assertTrue(script, script.startsWith("orders(") && script.endsWith(")"));
        // Seven characters is the length of "orders(", and the last one dropped is the closing
        // parenthesis: orders({"a":1}) gives {"a":1}.
        return new JSONObject(script.substring(7, script.length() - 1));
    }

    static WebSocketClient socketClient(final BlockingQueue<String> received) throws Exception {
        // The relay binds its port on its own thread after enableSkySocket returns, so the connect
        // is retried up to 50 times, 100 ms apart, with a fresh client each time.
        for (int attempt = 0; attempt < 50; attempt++) {
            WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:3382")) {
                public void onOpen(ServerHandshake handshake) {
                }

                public void onMessage(String message) {
                    received.add(message);
                }

                public void onClose(int code, String reason, boolean remote) {
                    received.add("closed");
                }

                public void onError(Exception ex) {
                }
            };
            if (client.connectBlocking()) {
                // a refused attempt before the server was bound has put "closed" there
                received.clear();
                return client;
            }
            Thread.sleep(100);
        }
        throw new IOException("no socket server on 3382");
    }

    @Test
    public void addOrderGivesAHallIdToThePage() throws Exception {
        JSONObject answer = post(HALL, "{\"command\":\"add_order\",\"data\":{" + ORDER + ",\"status\":\"cooking\"}}");
        assertEquals("done", answer.getString("status"));
        String hallID = answer.getJSONObject("data").getString("hallID");
        int id = Integer.parseInt(hallID);
        // Hall ids are expected between 1 and 100, sent back as text.
        assertTrue(id >= 1 && id <= 100);

        JSONObject event = lastEvent();
        assertEquals("add_order", event.getString("command"));
        assertEquals(id, event.getJSONObject("data").getInt("id"));
        assertEquals("cooking", event.getJSONObject("data").getString("status"));

        // Adding the same key again gives the same hall id, not a second one.
        assertEquals(hallID, post(HALL, "{\"command\":\"add_order\",\"data\":{" + ORDER + "}}").getJSONObject("data").getString("hallID"));
    }

    @Test
    public void editAndRemoveFindTheOrderByKeyOrByHallId() throws Exception {
        int id = post(HALL, "{\"command\":\"add_order\",\"data\":{" + ORDER + "}}").getJSONObject("data").getInt("hallID");

        post(HALL, "{\"command\":\"edit_order\",\"data\":{" + ORDER + ",\"status\":\"done\"}}");
        JSONObject edited = lastEvent();
        assertEquals("edit_order", edited.getString("command"));
        assertEquals(id, edited.getJSONObject("data").getInt("id"));
        assertEquals("done", edited.getJSONObject("data").getString("status"));

        // Here only hall_id finds the order, and the page is still handed the full event with the
        // new status.
        post(HALL, "{\"command\":\"edit_order\",\"data\":{\"hall_id\":\"" + id + "\",\"status\":\"cooking\"}}");
        assertEquals("cooking", lastEvent().getJSONObject("data").getString("status"));

        post(HALL, "{\"command\":\"remove_order\",\"data\":{\"hall_id\":\"" + id + "\"}}");
        assertEquals("remove_order", lastEvent().getString("command"));
        // After remove the id is no longer a value in the map, so it is free.
        assertFalse(ToHallID.getHallIDs().containsValue(id));

        int again = post(HALL, "{\"command\":\"add_order\",\"data\":{" + ORDER + "}}").getJSONObject("data").getInt("hallID");
        // The next add gets a different id from the one just freed.
        assertNotEquals(id, again);
        // Remove by key answers with the hall id it freed, and the page's event carries the same
        // number as id.
        assertEquals(again, post(HALL, "{\"command\":\"remove_order\",\"data\":{" + ORDER + "}}").getJSONObject("data").getInt("hallID"));
        assertEquals(again, lastEvent().getJSONObject("data").getInt("id"));
        assertTrue(ToHallID.getHallIDs().isEmpty());

        post(HALL, "{\"command\":\"add_order\",\"data\":{" + ORDER + "}}");
        assertEquals("done", post(HALL, "{\"command\":\"clear_orders\"}").getString("status"));
        assertEquals("clear_orders", lastEvent().getString("command"));
        assertTrue(ToHallID.getHallIDs().isEmpty());
    }

    /** Waits until the page is handed a new get_orders script (each is a new string) and returns it. */
    private String askedForOrders(String before) throws InterruptedException {
        String script = before;
        // Scripts are compared by identity, since two requests produce equal text; up to 100 polls
        // of 50 ms give the page about five seconds.
        for (int i = 0; i < 100 && (script == before || !script.contains("get_orders")); i++) {
            Thread.sleep(50);
            script = lastScript(this.webView);
        }
        assertTrue(script != before && script.contains("get_orders"));
        return script;
    }

    @Test
    public void getOrdersWaitsForThePageToAnswer() throws Exception {
        String getOrders = "{\"command\":\"get_orders\"}";
        ExecutorService executor = Executors.newFixedThreadPool(2);
        // Two threads let two get_orders requests wait at once further down.
        Future<JSONObject> answer = executor.submit(() -> post(HALL, getOrders));
        String asked = askedForOrders(null);
        assertEquals("get_orders", lastEvent().getString("command"));
        // The HTTP answer is held until the page calls setOrders.
        assertFalse(answer.isDone());

        this.page.setOrders("{\"cooking\":[{\"id\":1,\"status\":\"cooking\"}],\"done\":[{\"id\":2,\"status\":\"done\"}]}");
        JSONObject data = answer.get(5, TimeUnit.SECONDS).getJSONObject("data");
        assertEquals(1, data.getJSONArray("cooking").getJSONObject(0).getInt("id"));
        assertEquals(2, data.getJSONArray("done").getJSONObject(0).getInt("id"));

        // two at once: the page is asked once for each, and each request gets an answer
        Future<JSONObject> first = executor.submit(() -> post(HALL, getOrders));
        Future<JSONObject> second = executor.submit(() -> post(HALL, getOrders));
        // Each setOrders follows a request the page was seen to be asked for, so each waiting
        // request gets one answer.
        for (int i = 0; i < 2; i++) {
            asked = askedForOrders(asked);
            this.page.setOrders("{\"cooking\":[],\"done\":[]}");
        }
        assertEquals("done", first.get(5, TimeUnit.SECONDS).getString("status"));
        assertEquals("done", second.get(5, TimeUnit.SECONDS).getString("status"));

        // no answer: an error after the wait, and the late answer does not go to the next request
        assertEquals("error", executor.submit(() -> post(HALL, getOrders)).get(10, TimeUnit.SECONDS).getString("status"));
        // The late answer with id 3 belongs to the request that already got an error; the next
        // request must get id 4, its own answer.
        asked = askedForOrders(asked);
        this.page.setOrders("{\"cooking\":[{\"id\":3}],\"done\":[]}");
        answer = executor.submit(() -> post(HALL, getOrders));
        askedForOrders(asked);
        this.page.setOrders("{\"cooking\":[{\"id\":4}],\"done\":[]}");
        assertEquals(4, answer.get(5, TimeUnit.SECONDS).getJSONObject("data").getJSONArray("cooking").getJSONObject(0).getInt("id"));
        executor.shutdownNow();
    }

    @Test
    public void theServerStopsWhenThePageTurnsItOff() throws Exception {
        // Turning the server off closes port 3383, so the next connect is refused.
        assertEquals("{\"status\":\"done\"}", this.page.enableSkyHttpServer("false"));
        try {
            post(HALL, "{\"command\":\"clear_orders\"}");
            fail("the server still answers");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void theJdkHandlerAnswersTheSameWay() throws Exception {
        JSONObject answer = post(this.jdkUrl, "{\"command\":\"add_order\",\"data\":{" + ORDER + "}}");
        assertEquals("done", answer.getString("status"));
        assertEquals(answer.getJSONObject("data").getInt("hallID"), lastEvent().getJSONObject("data").getInt("id"));
    }

    @Test
    public void badRequestsGetTheErrorJsonFromBothHandlers() throws Exception {
        for (String url : new String[] {HALL, this.jdkUrl}) {
            // No body, a body without command, and text that is not JSON, the last one also
            // outside ASCII; each must bring status error and a description.
            for (String body : new String[] {null, "{\"data\":{}}", "not json", "не json"}) {
                JSONObject answer = post(url, body);
                assertEquals(url + " " + body, "error", answer.getString("status"));
                assertFalse(answer.getString("description").isEmpty());
            }
        }
    }

    /**
     * The one test that turns the relay on: Java-WebSocket 1.3.0 on the JDK keeps port 3382 bound
     * after stop (the closed channel waits for its selector), so it starts once in this JVM.
     */
    @Test
    public void theSocketRelayPassesMessagesOnAndGetsEveryOrderEvent() throws Exception {
        // Off answers done here too, before the relay is started.
        assertEquals("{\"status\":\"done\"}", this.page.enableSkySocket("false"));
        assertEquals("{\"status\":\"done\"}", this.page.enableSkySocket("true"));
        BlockingQueue<String> toFirst = new LinkedBlockingQueue<>();
        BlockingQueue<String> toSecond = new LinkedBlockingQueue<>();
        WebSocketClient first = socketClient(toFirst);
        WebSocketClient second = socketClient(toSecond);
        first.send("table 4 is waiting");
        assertEquals("table 4 is waiting", toSecond.poll(5, TimeUnit.SECONDS));
        // The sender does not get its own message back.
        assertNull(toFirst.poll(300, TimeUnit.MILLISECONDS));

        post(HALL, "{\"command\":\"add_order\",\"data\":{" + ORDER + "}}");
        String event = lastEvent().toString();
        // Each client gets the same order event the page was handed.
        assertEquals(event, new JSONObject(toFirst.poll(5, TimeUnit.SECONDS)).toString());
        assertEquals(event, new JSONObject(toSecond.poll(5, TimeUnit.SECONDS)).toString());

        // the clients leave first: 1.3.0's stop() can deadlock with a client that answers its
        // close frame at once (the selector holds the connection and waits for the set stop holds)
        first.closeBlocking();
        second.closeBlocking();
        assertEquals("{\"status\":\"done\"}", this.page.enableSkySocket("false"));
    }
}
