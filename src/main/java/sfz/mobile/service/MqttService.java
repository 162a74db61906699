/*
 * Background Android service that keeps the stored account connected to the MQTT server. When it
 * is created, it stores itself in serviceInstance and opens the database. Each start command
 * connects the account if it is not connected yet and stored data is available. The static methods
 * connect, publish, unsubscribe and disconnect for the plugin side. They work through
 * serviceInstance and the static clientHandle, so the service must have been created, and connect
 * must have run at least once. Each MQTT action reports to an ActionListener that is tagged with
 * the requester's name.
 */
package sfz.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

import sfz.mobile.activity.BuildConfig;
import sfz.mobile.application.MainApplication;
import sfz.mobile.mqttclient.ActionListener;
import sfz.mobile.mqttclient.ActionListener.Action;
import sfz.mobile.mqttclient.Connection;
import sfz.mobile.mqttclient.Connections;
import sfz.mobile.mqttclient.MqttCallbackHandler;
import sfz.mobile.util.DatabaseHelper;
import sfz.mobile.util.ServiceInitialData;

/**
 * 后台服务: opens the database and keeps the stored account connected to the MQTT server
 */
public class MqttService extends Service {
    public static MqttService serviceInstance = null;
    /**
     * Handle of the connection in use
     */
    private static String clientHandle = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any static method can run, because those methods reach the service only
        // through this field.
        serviceInstance = this;
        DatabaseHelper.openDatabase();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An account with houses is connected, unless it already is
        if (!ServiceInitialData.isConnect && ServiceInitialData.getInitialDataForService()) {
            ServiceInitialData.isNeedConnect = true;
            reconnect();
        }
        // START_STICKY asks Android to restart the service after the system kills it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    public void reconnect() {
        try {
            // The MqttException is printed and not thrown, so onStartCommand still returns
            // normally.
            connect("MqttService");
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects the stored account; the listener's first argument says who asked for it
     */
    private void connect(String requester) throws MqttException {
        String clientId = "owner_" + ServiceInitialData.uId + "_" + MainApplication.deviceId;
        clientHandle = ServiceInitialData.MQTT_SERVER + ":" + ServiceInitialData.port + "/" + clientId;
        Connections connections = Connections.getInstance(this);
        // A Connection, and the callback handler on its client, is made only once per handle;
        // later connects reuse the registered client.
        if (connections.getConnection(clientHandle) == null) {
            Connection connection = new Connection(this, clientHandle, ServiceInitialData.MQTT_SERVER,
                    ServiceInitialData.port, clientId);
            connection.getClient().setCallback(new MqttCallbackHandler(this, clientHandle));
            connections.addConnection(connection);
        }
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(ServiceInitialData.userName);
        // The user name is always set; a password is set only when one is stored.
        if (ServiceInitialData.randomPassword != null) {
            options.setPassword(ServiceInitialData.randomPassword.toCharArray());
        }
        // The connection is looked up by the handle just assigned above, so it is the one
        // registered or reused here.
        getConnection().getClient().connect(options, null,
                new ActionListener(this, Action.CONNECT, clientHandle, requester));
    }

    public static void connectForSFZ(String sfz) throws MqttException {
        // Reloads the stored account first, so uId and the credentials are current; the result is
        // not checked before connecting.
        ServiceInitialData.getInitialDataForService();
        ServiceInitialData.isNeedConnect = true;
        // The requester passed to the listener is the caller's string, not "MqttService".
        serviceInstance.connect(sfz);
    }

    public static void disconnectForSFZ() throws MqttException {
        // Acts on the connection of the handle set by the last connect.
        getConnection().getClient().disconnect(null,
                new ActionListener(serviceInstance, Action.DISCONNECT, clientHandle, "SFZDriving"));
    }

    public static void publishForSFZ(String type, String data, String requestTime, String topic) throws MqttException {
        publish(type, data, requestTime, topic, "SFZDriving");
    }

    /**
     * 用户直接开门: the request time is now
     */
    public static void openDoorMessageFromUser(String type, String data, String topic) throws MqttException {
        // The request time is the current epoch time in milliseconds, written as a decimal string.
        publish(type, data, String.valueOf(System.currentTimeMillis()), topic, "OpenDoorDirectly");
    }

    public static void unsubscribeForSFZ(String topic) throws MqttException {
        getConnection().getClient().unsubscribe(topic, null,
                new ActionListener(serviceInstance, Action.UNSUBSCRIBE, clientHandle, "SFZDriving"));
    }

    private static void publish(String type, String data, String requestTime, String topic, String requester)
            throws MqttException {
        // A failed put is printed, and the message is sent with whichever fields were set before
        // the failure.
        JSONObject message = new JSONObject();
        try {
            message.put("from", ServiceInitialData.uId);
            message.put("to", topic);
            message.put("type", type);
            message.put("data", data);
            message.put("version", BuildConfig.VERSION_NAME);
            message.put("requesttime", requestTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent at QoS 1 (at least once) and not retained.
        getConnection().getClient().publish(topic, message.toString().getBytes(), 1, false, null,
                new ActionListener(serviceInstance, Action.PUBLISH, clientHandle, requester));
    }

    private static Connection getConnection() {
        // Returns null when no connection was ever registered for the current handle.
        return Connections.getInstance(serviceInstance).getConnection(clientHandle);
    }
}
