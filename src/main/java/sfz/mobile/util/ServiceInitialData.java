/*
 * Holds process-wide static state: server settings, the logged-in user's identity and alert flags,
 * house data, and call and connection flags. getInitialDataForService fills the user fields from
 * DatabaseHelper's settings and house rows and reports whether there is any house to receive for.
 * DatabaseHelper.updateSingleSetting keeps isRing and isVibrate in step with the settings table,
 * and DatabaseHelper.getInitialDataForMain reads isFirstOpenApp.
 */
package sfz.mobile.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceInitialData {
    public static String MQTT_SERVER="www.app-vendor.example";
    public static String LOG_SERVER="http://192.168.21.112";
    public static Boolean DEBUG=false;
    /**
     * 1883 is the standard MQTT port, used together with MQTT_SERVER.
     */
    public static int port=1883;

    public static String userName;
    public static String randomPassword;
    public static String tempPassword;
    public static String uId;
    public static boolean isRing;
    public static boolean isVibrate;

    /**
     * Stays null until getInitialDataForService finds at least one house row.
     */
    public static JSONArray houseInfo=null;
    public static boolean isCalling=false;
    public static String currentCallingId;


    public static boolean isNeedConnect=false;
    public static boolean isConnect=false;
    public static String currentPage="";
    public static boolean isRinging=false;

    public static ArrayList<String> noDisturbTopicList;
    public static boolean isFirstOpenApp=true;

    public static int TYPE=0;
    public static boolean isWaitingForActivityCreate=false;

    /**
     * userName is set whenever the settings row is read. The other fields are set only when
     * houseInfo is present and not empty, and the "" and "[]" checks compare the value's string
     * form. isRing and isVibrate go through getBoolean, which accepts the stored "true" or "false"
     * text. Any other text throws after houseInfo, the passwords and uId are already assigned, and
     * the method then returns false.
     */
    public static boolean getInitialDataForService() {
        boolean isNeedReceive = false;

        try {
            JSONObject json = DatabaseHelper.getInitialDataForService();
            ServiceInitialData.userName = json.getString("userName");
            if (json.has("houseInfo")&&!json.getString("houseInfo").equals("")&&!json.getString("houseInfo").equals("[]")) {
                ServiceInitialData.houseInfo = json.getJSONArray("houseInfo");
                ServiceInitialData.randomPassword = json.getString("randomPassword");
                ServiceInitialData.tempPassword = json.getString("tempPassword");
                ServiceInitialData.uId = json.getString("uId");
                ServiceInitialData.isRing = json.getBoolean("isRing");
                ServiceInitialData.isVibrate = json.getBoolean("isVibrate");

                isNeedReceive = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isNeedReceive;
    }
}
