/*
 * Keeps one process-wide registry of Connection objects keyed by their handle; getInstance creates
 * it on first use under a lock, and adding a connection whose handle is already present replaces
 * the earlier one.
 */
package sfz.mobile.mqttclient;

import android.content.Context;

import java.util.HashMap;

/**
 * The app's MQTT connections, by client handle
 */
public class Connections {
    private static Connections instance = null;

    private final HashMap<String, Connection> connections = new HashMap<String, Connection>();

    public static synchronized Connections getInstance(Context context) {
        if (instance == null) {
            instance = new Connections();
        }
        return instance;
    }

    public Connection getConnection(String handle) {
        return connections.get(handle);
    }

    public void addConnection(Connection connection) {
        connections.put(connection.handle(), connection);
    }
}
