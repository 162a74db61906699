/*
 * The listener receives completion callbacks for asynchronous Paho MQTT operations and routes each
 * one by its Action to a matching success or failure handler. Most handlers look up the shared
 * Connection by clientHandle in the Connections registry, record an action string on it and, for
 * connect and disconnect, change its status. The first extra argument chooses which
 * MobileUserPlugin callback, if any, is reported. A successful connect subscribes to per-house,
 * per-community and per-user topics built from ServiceInitialData and sets its isConnect flag; a
 * successful disconnect clears that flag.
 */
package sfz.mobile.mqttclient;

import android.content.Context;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;

import sfz.mobile.plugin.MobileUserPlugin;
import sfz.mobile.util.LogInServer;
import sfz.mobile.util.ServiceInitialData;

/**
 * An Implementation of the IMqttActionListener interface for performing async actions on the android
 * mqtt service
 */
public class ActionListener implements IMqttActionListener {
    /**
     * The possible async actions which can succeed/fail
     */
    public enum Action {CONNECT, DISCONNECT, SUBSCRIBE, PUBLISH,UNSUBSCRIBE}

    private Context context;
    private Action action;
    /**
     * Key used by every handler except the unsubscribe ones to look up the Connection in the
     * Connections registry.
     */
    private String clientHandle;
    /**
     * Varargs, so this may be empty, as it is for the SUBSCRIBE listeners created in connect().
     * Every other action needs at least one element, because its handlers read index 0.
     */
    private String[] additionalArgs;

    /**
     * Reports success/failure of an attempted asynchronous mqtt action
     *
     * @param context        - activity context
     * @param action         - enum representing one of the possible async actions
     * @param clientHandle   - handle for the android service
     * @param additionalArgs - extra arguments; the first one selects the plugin callback
     */
    public ActionListener(Context context, Action action, String clientHandle, String... additionalArgs) {
        this.context = context;
        this.action = action;
        this.clientHandle = clientHandle;
        this.additionalArgs = additionalArgs;
    }

    /**
     * The action associated with this listener has been successful.
     *
     * @param asyncActionToken This argument is not used
     */
    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // Call whatever methods are needed to handle action that was successful
        switch (action) {
            // Each case calls a no-argument handler; onFailure dispatches to the overloads with
            // the same names that take the Throwable.
            case CONNECT:
                connect();
                break;
            case DISCONNECT:
                disconnect();
                break;
            case SUBSCRIBE:
                subscribe();
                break;
            case PUBLISH:
                publish();
                break;
            case UNSUBSCRIBE:
                unsubscribe();
                break;
            default:
                break;
        }
    }

    private void publish(){
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        c.addAction("publish");
        LogInServer.Log("publish success","VERBOSE");

        // A tag of "SFZDriving" reports to sendMQTTMessagePlugin and "OpenDoorDirectly" reports to
        // openDoorMessageFromUserPlugin; any other tag records the action without calling a
        // plugin.
        if(additionalArgs[0].equals("SFZDriving")){
            MobileUserPlugin.callbackSuccess("sendMQTTMessagePlugin");
        }else if(additionalArgs[0].equals("OpenDoorDirectly")){
            MobileUserPlugin.callbackSuccess("openDoorMessageFromUserPlugin");
        }
    }
    private void subscribe(){
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        c.addAction("subscribe");
        LogInServer.Log("subscribe success","VERBOSE");

    }

    private void unsubscribe(){
        // Unlike the other success handlers, this one does no Connection lookup and records no
        // action; it only logs and may call the plugin.
        LogInServer.Log("unsubscribe success"+additionalArgs[0],"VERBOSE");

        if(additionalArgs[0].equals("SFZDriving")){
            MobileUserPlugin.callbackSuccess("unsubscribeForSFZPlugin");
        }
    }

    private void disconnect(){
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        c.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
        c.addAction("disconnect");

        LogInServer.Log("disconnect success"+additionalArgs[0],"VERBOSE");
        if(additionalArgs[0].equals("SFZDriving")){
            MobileUserPlugin.callbackSuccess("disconnectMQTTPlugin");
        }
        // Cleared after the plugin callback, mirroring connect(), which sets the flag to true.
        ServiceInitialData.isConnect = false;
    }

    private void connect(){
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        c.changeConnectionStatus(Connection.ConnectionStatus.CONNECTED);
        c.addAction("Client Connected");

        LogInServer.Log("connect success","VERBOSE");

        //subscribe init topic
        try {
            // houseInfo must be populated before connecting. If it is null, length() throws, the
            // generic catch below skips every subscription, and the plugin callback still runs.
            JSONArray houseInfo =ServiceInitialData.houseInfo;
            // Rebuilt on each connect, so it lists only the houses that are marked invalid in the
            // current houseInfo.
            ServiceInitialData.noDisturbTopicList=new ArrayList<>();
            // Local guard that keeps each community topic to one subscription even when several
            // houses share that community.
            ArrayList<String> communityIdList = new ArrayList<>();
            for (int i=0;i<houseInfo.length();i++){
                // For example, houseId 12 gives the topic n_h_h_12, which is subscribed at QoS 1.
                String topic ="n_h_h_"+houseInfo.getJSONObject(i).getString("houseId");
                try {
                    // Each subscribe gets its own SUBSCRIBE listener with no extra arguments. An
                    // MqttException is printed and the loop moves on to the next house.
                    Connections.getInstance(context).getConnection(clientHandle).getClient().subscribe(topic, 1, null, new ActionListener(context, Action.SUBSCRIBE, clientHandle));
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                // A house whose isValid is "0" is still subscribed, but its topic is also added to
                // noDisturbTopicList.
                if (houseInfo.getJSONObject(i).getString("isValid").equals("0")) {
                    ServiceInitialData.noDisturbTopicList.add(topic);
                }
                if (!communityIdList.contains(houseInfo.getJSONObject(i).getString("communityId"))) {
                    // For example, two houses in community 5 produce a single n_u_c_5
                    // subscription.
                    topic = "n_u_c_" + houseInfo.getJSONObject(i).getString("communityId");
                    try {
                        Connections.getInstance(context).getConnection(clientHandle).getClient().subscribe(topic, 1, null, new ActionListener(context, Action.SUBSCRIBE, clientHandle));
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    communityIdList.add(houseInfo.getJSONObject(i).getString("communityId"));
                }
            }
            try {
                // The per-user topic is subscribed once after the loop; for example, uId 7 gives
                // n_u_u_7.
                Connections.getInstance(context).getConnection(clientHandle).getClient().subscribe("n_u_u_"+ServiceInitialData.uId, 1, null, new ActionListener(context, Action.SUBSCRIBE, clientHandle));
            } catch (MqttException e) {
                e.printStackTrace();
            }

        } catch (JSONException e1) {
            // A JSON error, such as a missing houseId, stops the remaining subscriptions,
            // including the per-user one, but the callback below still runs.
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(additionalArgs[0].equals("SFZDriving")){
            MobileUserPlugin.callbackSuccess("connectMQTTPlugin");
        }
        // Set even when the subscriptions above failed, so the flag reflects only the connect
        // result.
        ServiceInitialData.isConnect = true;
    }

    /**
     * The action associated with this listener has failed. Record the failure
     * and notify the plugin callback
     *
     * @param token     This argument is not used
     * @param exception The exception which indicates why the action failed
     */
    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        switch (action) {
            case CONNECT:
                connect(exception);
                break;
            case DISCONNECT:
                disconnect(exception);
                break;
            case SUBSCRIBE:
                subscribe(exception);
                break;
            case PUBLISH:
                publish(exception);
                break;
            case UNSUBSCRIBE:
                unsubscribe(exception);
                break;
            default:
                break;
        }
    }

    /**
     * Records the same action text as the success path; the exception is neither logged nor passed
     * to the plugin.
     */
    private void publish(Throwable exception){
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        c.addAction("publish");

        try {
            // Wrapped in try, so an exception raised while reporting the error is printed instead
            // of escaping the listener.
            if(additionalArgs[0].equals("SFZDriving")){
                MobileUserPlugin.callbackError("sendMQTTMessagePlugin","publish error");
            }else if(additionalArgs[0].equals("OpenDoorDirectly")){
                MobileUserPlugin.callbackError("openDoorMessageFromUserPlugin","public error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void subscribe(Throwable exception){
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        c.addAction("subscribe");
        LogInServer.Log("subscribe fail: ","ERROR");
    }
    private void disconnect(Throwable exception){
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        // A failed disconnect still marks the connection DISCONNECTED, but
        // ServiceInitialData.isConnect is left unchanged.
        c.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
        c.addAction("Disconnect Failed - an error occured");

        if(additionalArgs[0].equals("SFZDriving")){
            MobileUserPlugin.callbackError("disconnectMQTTPlugin","disconnect error");
        }
    }
    private void connect(Throwable exception){
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        // ERROR status separates a failed connect from a disconnected one; isConnect is not
        // touched here.
        c.changeConnectionStatus(Connection.ConnectionStatus.ERROR);
        c.addAction("Client failed to connect");
        if(additionalArgs[0].equals("SFZDriving")){
            MobileUserPlugin.callbackError("connectMQTTPlugin","connect error");
        }
    }
    /**
     * Like the success path, this does no Connection lookup and only reports to the plugin for
     * "SFZDriving".
     */
    private void unsubscribe(Throwable exception){
        if(additionalArgs[0].equals("SFZDriving")){
            MobileUserPlugin.callbackError("unsubscribeForSFZPlugin","unsubscribe error");
        }
    }

}
