/*
 * Runs the same order-command protocol as SkyHttpHandler, but on a NanoHTTPD server bound to the
 * given port. serve reads exactly Content-Length bytes of body, parses the JSON command and
 * optional data, and maps composite order keys or a given hall_id to entries in ToHallID. Commands
 * that change orders send one message to the WebView and then to SkySocketServer. get_orders asks
 * the page and waits on the Queues queue for its answer. Each request, failed or not, gets a
 * Gson-serialized Response with status 200 and CORS headers.
 */
package pro.renbevia.hallscreen.modules.skyHttpServer;

import android.util.Log;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import pro.renbevia.hallscreen.ToHallID;
import pro.renbevia.hallscreen.classes.WebViewSender;
import pro.renbevia.hallscreen.models.responseDataObjects.Data;
import pro.renbevia.hallscreen.modules.skysocket.SkySocketServer;
import pro.renbevia.hallscreen.queue.Queues;

public class SkyHttpHandler2 extends NanoHTTPD{

    private static final String TAG = "SkyHttpHandler2";
    private Gson gson = new Gson();
    /**
     * Maps composite order keys to hall IDs for every order command.
     */
    private ToHallID toHallID = new ToHallID();

    private WebViewSender webViewSender = null;

    /**
     * The sender is called by every recognised command that gets that far, so it must be non-null
     * for those commands.
     */
    public SkyHttpHandler2(int port, WebViewSender webViewSender) {
        super(port);
        this.webViewSender = webViewSender;
    }

    @Override
    public void start() throws IOException {
        // Starts with NanoHTTPD's default socket read timeout and non-daemon threads.
        start(SOCKET_READ_TIMEOUT, false);
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * NanoHTTPD calls this for each request on its own threads. Every exception inside the try is
     * turned into an error reply rather than thrown.
     */
    @Override
    public Response serve(IHTTPSession session) {

        Log.i(TAG, "serve");
        String responseStr = "";
        Response response;

        // Fully qualified because the bare name Response here means NanoHTTPD's response type.
        pro.renbevia.hallscreen.models.Response response_ = new pro.renbevia.hallscreen.models.Response();
        Data data = new Data();

        try {
            Map<String, String> headers = session.getHeaders();

            // A missing content-length header means parseInt(null), which throws, so such requests
            // get an error reply.
            int contentLength = Integer.parseInt(headers.get("content-length"));
            // Stops at the declared length rather than waiting for the stream to end, which might
            // not happen while the connection stays open.
            byte[] buffer = readBody(session.getInputStream(), contentLength);
            System.out.println(new String(buffer));

            // Decoded with the platform default charset, which is UTF-8 on Android. An empty body
            // makes JSONObject throw.
            JSONObject json = new JSONObject(new String(buffer));
            Log.d(TAG, "request: " + json.toString());
            // A body without a command key throws JSONException, so every request must name one.
            String command = json.getString("command");
            // The empty default lets a body without data still run, for example clear_orders or
            // get_orders.
            JSONObject jsonData = new JSONObject();
            if (json.has("data")) {
                jsonData = json.getJSONObject("data");
            }
            Log.d(TAG, "jsonData: " + jsonData.toString());

            String order_id = "";
            String time = "";
            String date = "";
            int hall_id = 0;
            // The three keys are used only together. With just order_id and time present, all
            // three stay empty, so the key is built from three empty strings.
            if (jsonData.has("order_id") && jsonData.has("time") && jsonData.has("date")) {
                Log.d(TAG, "json OK");
                order_id = jsonData.getString("order_id");
                time = jsonData.getString("time");
                date = jsonData.getString("date");
            }
            else {
                Log.d(TAG, "json has no value");
            }

            if (jsonData.has("hall_id")){
                // A non-numeric hall_id such as "abc" throws NumberFormatException and yields an
                // error reply. When hall_id is absent it stays 0.
                hall_id = Integer.parseInt(jsonData.getString("hall_id"));
                Log.d(TAG, "json has hall_id: " + hall_id);
            }
            else {
                Log.d(TAG, "json NO hall_id");
            }

            // The key's JSON text is what ToHallID stores and compares. The fields go in the same
            // order every time, so equal values give equal text.
            JSONObject hallIDKey = new JSONObject();
            hallIDKey.put("order_id", order_id);
            hallIDKey.put("time", time);
            hallIDKey.put("date", date);
            Log.d(TAG, "hallIDKey: " + hallIDKey.toString());

            String status = "";
            if (jsonData.has("status")) {
                status = jsonData.getString("status");
            }

            // resData is nested in res, and because put stores the object itself, an id added to
            // resData later still shows in res.toString().
            JSONObject res = new JSONObject();
            JSONObject resData = new JSONObject();
            if (!status.equals(""))
                resData.put("status", status);
            if (!time.equals("") && !date.equals("")){
                resData.put("time", time);
                resData.put("date", date);
            }
            res.put("data", resData);

            Log.d(TAG, "command: " + command);

            // A repeated add is a no-op that returns the existing ID and notifies nobody.
            if (command.equals("add_order")){
                if (!toHallID.isExist(hallIDKey.toString())) {
                    hall_id = toHallID.add(hallIDKey.toString());

                    // отправка результата в WEB VIEW
                    res.put("command", "add_order");
                    resData.put("id", hall_id);
                    webViewSender.sendResult("orders", res.toString());

                    // отправка сообщения в сокет
                    SkySocketServer.send(res.toString());
                }
                else {
                    hall_id = toHallID.getIndex(hallIDKey.toString());
                }
                data.hallID = String.valueOf(hall_id);
            }
            else if (command.equals("edit_order")){
                Log.d(TAG, "edit_order: " + command);
                // 0 (no hall_id sent) and -1 both mean look up by composite key. Any other value
                // is taken as a hall ID.
                if (hall_id == 0 || hall_id == -1) {
                    // находим по составному ключу
                    if (toHallID.isExist(hallIDKey.toString())) {
                        hall_id = toHallID.getIndex(hallIDKey.toString());

                        res.put("command", "edit_order");
                        resData.put("id", hall_id);

                        // отправка результата в WEB VIEW
                        webViewSender.sendResult("orders", res.toString());

                        // отправка сообщения в сокет
                        SkySocketServer.send(res.toString());
                    }
                }
                else {
                    // находим по hall_id
                    if (toHallID.isExistByValue(hall_id)) {
                        res.put("command", "edit_order");
                        resData.put("id", hall_id);

                        // отправка результата в WEB VIEW
                        webViewSender.sendResult("orders", res.toString());

                        // отправка сообщения в сокет
                        SkySocketServer.send(res.toString());
                    }
                }
                // Edit changes nothing in ToHallID. When no entry matches, the ID is still echoed,
                // so an unknown hall_id 7 replies done with hallID "7".
                data.hallID = String.valueOf(hall_id);
            }
            else if (command.equals("remove_order")){
                if (hall_id == 0 || hall_id == -1) {
                    // находим по составному ключу
                    if (toHallID.isExist(hallIDKey.toString())) {
                        // remove returns the ID the key held, and that ID becomes the reply's
                        // hallID.
                        hall_id = toHallID.remove(hallIDKey.toString());

                        res.put("command", "remove_order");
                        resData.put("id", hall_id);

                        // отправка результата в WEB VIEW
                        webViewSender.sendResult("orders", res.toString());

                        // отправка сообщения в сокет
                        SkySocketServer.send(res.toString());
                    }
                }
                else {
                    // находим по hall_id
                    if (toHallID.isExistByValue(hall_id)) {
                        // The request's own ID is reported, so the return value of removeByValue
                        // is not needed.
                        toHallID.removeByValue(hall_id);

                        res.put("command", "remove_order");
                        resData.put("id", hall_id);

                        // отправка результата в WEB VIEW
                        webViewSender.sendResult("orders", res.toString());

                        // отправка сообщения в сокет
                        SkySocketServer.send(res.toString());
                    }
                }
                data.hallID = String.valueOf(hall_id);
            }
            else if (command.equals("clear_orders")){
                // data stays empty here, and since Gson omits null fields by default, the reply's
                // data serializes as {}.
                toHallID.clear();

                // отправка результата в WEB VIEW
                res.put("command", "clear_orders");
                webViewSender.sendResult("orders", res.toString());

                // отправка сообщения в сокет
                SkySocketServer.send(res.toString());
            }
            else if (command.equals("get_orders")){
                Log.d(TAG, "get_orders");
                // Only consumed here: the page's answer must be offered into this queue from
                // elsewhere.
                BlockingQueue<String> queue = Queues.getInstance().http_getOrders_queue;

                // one request at a time, each with its own answer; a late answer is dropped
                synchronized (queue) {
                    // The lock is held for up to five seconds, so concurrent get_orders calls wait
                    // their turn.
                    queue.clear();

                    // отправка команды в WEB VIEW
                    res.put("command", "get_orders");
                    webViewSender.sendResult("orders", res.toString());

                    // A null result after 5 seconds means the page never answered, and the
                    // TimeoutException turns into an error reply.
                    String qStr = queue.poll(5, TimeUnit.SECONDS);
                    if (qStr == null) {
                        throw new TimeoutException("no answer from the page");
                    }
                    Log.d(TAG, "queue.poll() json: " + qStr);
                    // The page's answer replaces data entirely: fields it lacks stay null, and
                    // unknown fields are ignored.
                    data = gson.fromJson(qStr, Data.class);
                }
            }

            // An unrecognised command reaches here untouched and still replies done with empty
            // data.
            Log.d(TAG, "hall ids: " + ToHallID.getHallIDs());

            Log.d(TAG, "hall_id: " + hall_id);

            // "done" only means nothing threw, so an edit or remove that matched no order also
            // ends here.
            response_.status = "done";
            response_.data = data;
            responseStr = gson.toJson(response_);
        }
        catch (Exception e){
            Log.d(TAG, "Exception: " + e.toString());
            response_.status = "error";
            response_.description = e.toString();
            responseStr = gson.toJson(response_);
        }

        // newFixedLengthResponse(String) replies with status 200 and an HTML MIME type, so errors
        // are told apart only by the status field.
        response = newFixedLengthResponse(responseStr);
        // CORS headers let a browser page from another origin call this endpoint.
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Methods","GET,POST,PUT,DELETE,OPTIONS");
        response.addHeader("Access-Control-Allow-Headers", "*");
        response.addHeader("Access-Control-Allow-Credentials", "true");
        response.addHeader("Access-Control-Allow-Credentials-Header", "*");

        return response;
    }

    /**
     * Collects up to contentLength bytes in 8 KB chunks. For 10000 bytes it asks for 8192 and then
     * 1808, and a short read simply loops again with less remaining. If the stream ends early it
     * returns what arrived, and a zero or negative length gives an empty array.
     */
    private static byte[] readBody(InputStream in, int contentLength) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int remaining = contentLength;
        while (remaining > 0) {
            // The min keeps the last read from taking bytes past the declared body.
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1) {
                break;
            }
            body.write(chunk, 0, n);
            remaining -= n;
        }
        return body.toByteArray();
    }
}
