/*
 * Runs a WebSocket server that records each open connection in a set shared by every instance and
 * passes each text message from one client to all the others. The static send method lets code
 * without a server reference broadcast to every open connection. Closing or failing connections
 * are taken out of the set.
 */
package pro.renbevia.hallscreen.modules.skysocket;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SkySocketServer extends WebSocketServer {

    private final static String TAG = "SkySocketServer";

    /**
     * The copy-on-write set lets a broadcast loop keep going while open and close callbacks change
     * the set at the same time.
     */
    private static final Set<WebSocket> sessions = new CopyOnWriteArraySet<>();

    public SkySocketServer(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("onOpen()");
        sessions.add(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("onClose()");
        sessions.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("onMessage() " + message);
        // Relay the message to every other connected client
        for (WebSocket s : sessions) {
            // The sender is matched by its remote address text, not by object, so any connection
            // with the same address string also gets no copy.
            if (!conn.getRemoteSocketAddress().toString().equals(s.getRemoteSocketAddress().toString()))
                s.send(message);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("onError()");
        sessions.remove(conn);
    }

    public static void send(String message) {
        // Unlike onMessage, this loop skips no one.
        for (WebSocket s : sessions) {
            s.send(message);
        }

    }
}
