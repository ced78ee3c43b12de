/*
 * Holds one nested flag saying whether the socket server is used.
 */
package pro.renbevia.hallscreen.models.requestDataObjects;

public class InitComponents {

    public SocketServer socket_server;


    static public class SocketServer {
        public boolean isUsage;
    }
}
