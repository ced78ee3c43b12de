package pro.renbevia.hallscreen.classes;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * The device's Wi-Fi IPv4 address, where the page tells order clients to connect.
 */
public class WifiAddress {
    private Context context;

    public WifiAddress(Context context) {
        this.context = context;
    }

    /**
     * Dotted text such as 192.168.1.20, or null when the connection has no address.
     */
    public String getIpAddress() {
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        if (ipAddress == 0) {
            return null;
        }
        return Formatter.formatIpAddress(ipAddress);
    }
}
