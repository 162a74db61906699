/*
 * Base class for the Robolectric tests. Before each test it deletes the app's database file and
 * sets the static fields of ServiceInitialData, MqttCallbackHandler and MobileUserPlugin back to
 * their starting values. It also clears the Connections singleton, because static state lives on
 * between tests in the same JVM. Then it starts a new Phone. Its helpers build the arguments that
 * the login page and the house records pass to the plugin.
 */
package sfz.mobile;

import java.io.File;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sfz.mobile.host.Phone;
import sfz.mobile.mqttclient.Connections;
import sfz.mobile.mqttclient.MqttCallbackHandler;
import sfz.mobile.plugin.MobileUserPlugin;
import sfz.mobile.util.ServiceInitialData;

/** Starts each test on a fresh app: a new database, and the static state that a new process has. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;

    @Before
    public void startFreshApp() throws Exception {
        // Deleted before Phone.start, so the app creates a new, empty database.
        new File("/data/data/sfz.mobile.activity/databases/SFZ_OWNER_DB.db").delete();
        ServiceInitialData.isNeedConnect = false;
        ServiceInitialData.isConnect = false;
        ServiceInitialData.isCalling = false;
        ServiceInitialData.isRinging = false;
        ServiceInitialData.isWaitingForActivityCreate = false;
        ServiceInitialData.currentPage = "";
        ServiceInitialData.houseInfo = null;
        ServiceInitialData.noDisturbTopicList = null;
        MqttCallbackHandler.quitIdArray.clear();
        MobileUserPlugin.callbackContext = null;
        MobileUserPlugin.callbackType = "";
        // Without this, connect would find the Connection registered by an earlier test and reuse
        // it.
        ReflectionHelpers.setStaticField(Connections.class, "instance", null);
        phone = Phone.start();
    }

    /** Logs in as the login page does; houses is a JSON array, or "null". */
    protected void login(String uid, String houses) throws Exception {
        // Written with single quotes, which org.json's parser accepts; login("42", "null") sends
        // [{username:'owner42',...,uid:'42',...},null].
        String account = "{username:'owner" + uid + "',password:'p',uid:'" + uid
                + "',randompassword:'r',temppassword:'t',phonenumber:'13800000000',isolduser:'0'}";
        phone.answer("updateSettingsForLogin", "[" + account + "," + houses + "]", 1);
    }

    protected static String house(String mid, String houseId, String communityId, String isValid) {
        // house("m1", "101", "c1", "1") gives gcidlist '[g101]', door key k101 for gcid g101 and
        // house name 楼101, the values the tests look for.
        return "{mid:'" + mid + "',houseid:'" + houseId + "',bid:'b1',communityid:'" + communityId
                + "',membertype:'1',isvalid:'" + isValid + "',gcidlist:'[g" + houseId + "]',bluetoothkeylist:"
                + "'[{\"gcid\":\"g" + houseId + "\",\"key\":\"k" + houseId + "\"}]',communitytype:'1',housename:'楼" + houseId + "'}";
    }
}
