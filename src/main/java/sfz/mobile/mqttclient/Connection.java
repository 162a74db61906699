package sfz.mobile.mqttclient;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;

/**
 * 一个MQTT连接: the client of the android mqtt service, its status and a history of its actions
 */
public class Connection {
    /**
     * The status of the connection, as the action listeners and the callback handler set it
     */
    public enum ConnectionStatus {CONNECTED, DISCONNECTED, ERROR}

    private final String clientHandle;
    private final String clientId;
    private final String hostName;
    private final MqttAndroidClient client;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private final ArrayList<String> history = new ArrayList<String>();

    public Connection(Context context, String clientHandle, String hostName, int port, String clientId) {
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.hostName = hostName;
        this.client = new MqttAndroidClient(context, "tcp://" + hostName + ":" + port, clientId);
    }

    /**
     * Records an action with the time it was taken
     */
    public void addAction(String action) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        history.add(action + " : " + timestamp);
    }

    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        status = connectionStatus;
    }

    public String handle() {
        return clientHandle;
    }

    public String getId() {
        return clientId;
    }

    public String getHostName() {
        return hostName;
    }

    public MqttAndroidClient getClient() {
        return client;
    }
}
