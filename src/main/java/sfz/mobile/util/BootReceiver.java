/*
 * Starts MqttService whenever this receiver gets a broadcast it is registered for; the incoming
 * intent's action and extras are ignored.
 */
package sfz.mobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sfz.mobile.service.MqttService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, MqttService.class);
        context.startService(startServiceIntent);
    }
}
