/*
 * Holds process-wide static state shared across screens: the server collection, the currently
 * selected server, topology, protocol and port, a first-start flag, and a last IP read and written
 * through synchronized accessors.
 */
package com.peldevex;

public class Global {
    public static Servers servers = new Servers();
    public static Servers.ServerDescr selectedServer = null;
    public static Servers.TopologyType selectedTopology = Servers.TopologyType.Unknown;
    public static Servers.ProtocolType selectedProtocol = Servers.ProtocolType.Unknown;
    public static int selectedPort = -1;
    public static boolean appFirstStart = true;

    private static String lastIP = null;
    public static synchronized void setLastIP(String _lastIP) {
        lastIP = _lastIP;
    }
    public static synchronized String getLastIP() {
        return lastIP;
    }
}
