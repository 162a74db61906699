/*
 * Keeps the app's local SQLite store of login settings, houses, visit records and community
 * messages, and turns rows into org.json objects for the rest of the app. openDatabase must run
 * first, because every other method uses the shared static db handle, which starts null;
 * closeDatabase releases it. The settings table is treated as a single row: it is seeded with one
 * row on creation, read through the first cursor row, and updated without WHERE clauses. Visit
 * records are written when they arrive and are found again by their requesttime value for photo,
 * handle and delete updates. Login replaces the house rows, and logout blanks the settings and
 * clears the houses.
 */
package sfz.mobile.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper {
    /**
     * Shared connection for all static methods. It is null until openDatabase assigns it, and
     * closeDatabase does not reset it.
     */
    static SQLiteDatabase db = null;

    /**
     * Takes one of two paths. A missing file gets the full schema and seed rows. An existing file
     * gets in-place schema changes so that later queries find the columns they select.
     */
    public static void openDatabase() {
        String datebaseFolderLocation = "/data/data/sfz.mobile.activity/databases/";
        String databaseLocation = datebaseFolderLocation + "SFZ_OWNER_DB.db";
        File f = new File(databaseLocation);

        // Creating the folder first lets openOrCreateDatabase create the file inside it on a fresh
        // install.
        if (f.exists() == false) {
            new File(datebaseFolderLocation).mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(f, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS record (receivetime,photoname,gcid,clientname,handle,houseid,requesttime,uid,isnew,reserve1,reserve2);");
            db.execSQL("CREATE TABLE IF NOT EXISTS settings (username,password,uid,randompassword,temppassword,phonenumber,isring,isvibrate,isshowself,devicetype,devicetoken,isolduser,reserve5,reserve4);");
            db.execSQL("CREATE TABLE IF NOT EXISTS house(mid,houseid,bid,communityid,membertype,isvalid,gcid,password,family,communitytype,housename);");
            // Seeds the single settings row with empty credentials, uid "0", the ring, vibrate and
            // show-self flags set to "true", and device type "1". The later UPDATE statements rely
            // on this row existing.
            db.execSQL("INSERT INTO settings VALUES (\"\" ,\"\",\"0\",\"\",\"\",\"\",\"true\",\"true\",\"true\",\"1\",\"\",\"\",\"\",\"\");");
            db.execSQL("CREATE TABLE IF NOT EXISTS communitymessage (id,fromclient,toclient,type,title,summary,content,status,createtime,isnew,reserve5,reserve6);");
            // Both help entries use id "0", so they sort last in getCommunityMessage's descending
            // id order, and getNewestCommunityMessageId returns 0 until other messages arrive.
            db.execSQL("INSERT INTO communitymessage VALUES (\"0\",\"0\",\"0\",\"0\",\"【使用帮助】\",\"快速了解本软件\",'<iframe src=\"http://www.app-vendor.example/help.html\"></iframe>',\"1\",\"2016-04-11 12:00\",null,null,null);");
            db.execSQL("INSERT INTO communitymessage VALUES (\"0\",\"0\",\"0\",\"0\",\"【使用帮助】\",\"安卓系统使用指南\",'<iframe src=\"http://www.app-vendor.example/help-android.html\"></iframe>',\"1\",\"2016-04-11 12:00\",null,null,null);");
        } else {
            db = SQLiteDatabase.openDatabase(databaseLocation, null, SQLiteDatabase.OPEN_READWRITE);
            // Counts the schema statements whose text contains "pid". Exactly one match causes
            // communitymessage to be dropped, recreated with the current columns and reseeded with
            // the help entries, which discards its previous rows.
            Cursor c = db.rawQuery("select count(sql) from sqlite_master where sql like '%pid%';", new String[]{});
            c.moveToNext();
            if (c.getInt(0) == 1) {
                db.execSQL("DROP TABLE communitymessage;");
                db.execSQL("CREATE TABLE IF NOT EXISTS communitymessage (id,fromclient,toclient,type,title,summary,content,status,createtime,isnew,reserve5,reserve6);");
                db.execSQL("INSERT INTO communitymessage VALUES (\"0\",\"0\",\"0\",\"0\",\"【使用帮助】\",\"快速了解本软件\",'<iframe src=\"http://www.app-vendor.example/help.html\"></iframe>',\"1\",\"2016-04-11 12:00\",null,null,null);");
                db.execSQL("INSERT INTO communitymessage VALUES (\"0\",\"0\",\"0\",\"0\",\"【使用帮助】\",\"安卓系统使用指南\",'<iframe src=\"http://www.app-vendor.example/help-android.html\"></iframe>',\"1\",\"2016-04-11 12:00\",null,null,null);");
            }
            c.close();
            // If no schema statement mentions communitytype, the house table lacks the two columns
            // used by insertHouse, updateSettingsForLogin and getInitialDataForMain, so both
            // columns are appended.
            Cursor d = db.rawQuery("select count(sql) from sqlite_master where sql like '%communitytype%';", new String[]{});
            d.moveToNext();
            if (d.getInt(0) == 0) {
                db.execSQL("ALTER TABLE house ADD \"communitytype\";");
                db.execSQL("ALTER TABLE house ADD \"housename\";");
            }
            d.close();
        }
    }

    /**
     * Stores the local arrival time as text in receivetime, a null photo, handle 'visiting' and
     * isnew 'true'. It copies uid from the settings row so that getVisitRecord can filter by the
     * logged-in user. The argument array runs gcid, clientname, houseid, requesttime, which
     * follows the table's column order rather than the parameter order.
     */
    public static void insertNewVisitRecord(String gcid, String clientname, String requesttime, String houseid) {
        db.execSQL("INSERT INTO record VALUES(datetime('now', 'localtime'), null,?,?,'visiting',?,?,(SELECT uid from settings),'true',null,null);", new String[]{gcid, clientname, houseid, requesttime});
    }

    /**
     * Each element needs the string fields id, from, to, type, title, summary, content, status and
     * createtime. If an element lacks one, its exception is printed, that element is skipped and
     * the loop goes on with the rest. Inserted messages get isnew 'true'.
     */
    public static void insertCommunityMessage(JSONArray list) {
        for (int i = 0; i < list.length(); i++) {
            try {
                db.execSQL("INSERT INTO communitymessage VALUES(?,?,?,?,?,?,?,?,?,'true',null,null)", new String[]{
                        list.getJSONObject(i).getString("id"), list.getJSONObject(i).getString("from"),
                        list.getJSONObject(i).getString("to"), list.getJSONObject(i).getString("type"),
                        list.getJSONObject(i).getString("title"), list.getJSONObject(i).getString("summary"),
                        list.getJSONObject(i).getString("content"), list.getJSONObject(i).getString("status"),
                        list.getJSONObject(i).getString("createtime"),
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * requesttime serves as the record key here, so every record that shares that value receives
     * the photo name.
     */
    public static void updateNewVisitPhoto(String photoName, String requesttime) {
        db.execSQL("UPDATE record SET photoname=? where requesttime=?;", new String[]{
                photoName, requesttime,
        });
    }

    /**
     * Clears the new flag on all records at once, not only on those of the current uid.
     */
    public static void updateVisitIsNewForFalse() {
        db.execSQL("UPDATE record SET isnew='false';");
    }

    /**
     * Like updateNewVisitPhoto, this matches every record that has the given requesttime.
     */
    public static void updateNewVisitHandle(String handle, String requesttime) {

        db.execSQL("UPDATE record SET handle=? where requesttime=?;", new String[]{
                handle, requesttime,
        });
    }

    /**
     * Builds one object from the settings row plus the latest visiting record. Both rows must
     * exist, because the first cursor row is read without a check.
     */
    public static JSONObject getInitialDataForCalling() throws JSONException {
        Cursor c = db.rawQuery("SELECT * FROM settings;", new String[]{});
        c.moveToNext();
        JSONObject json = new JSONObject();

        json.put("userName", c.getString(c.getColumnIndex("username")));
        json.put("password", c.getString(c.getColumnIndex("password")));
        json.put("uId", c.getString(c.getColumnIndex("uid")));
        json.put("randomPassword", c.getString(c.getColumnIndex("randompassword")));
        json.put("tempPassword", c.getString(c.getColumnIndex("temppassword")));
        json.put("phoneNumber", c.getString(c.getColumnIndex("phonenumber")));
        json.put("isRing", c.getString(c.getColumnIndex("isring")));
        json.put("isVibrate", c.getString(c.getColumnIndex("isvibrate")));
        json.put("isShowSelf", c.getString(c.getColumnIndex("isshowself")));

        c.close();

        // receivetime holds 'YYYY-MM-DD HH:MM:SS' text from datetime('now','localtime'), so the
        // largest string is also the latest time. The outer query then matches on that time value
        // alone.
        c = db.rawQuery("SELECT * FROM record WHERE receivetime=(select max(receivetime) from record where handle=\"visiting\")", new String[]{});
        c.moveToNext();
        json.put("receiveTime", c.getString(c.getColumnIndex("receivetime")));
        json.put("photoName", c.getString(c.getColumnIndex("photoname")));
        json.put("gcId", c.getString(c.getColumnIndex("gcid")));
        json.put("clientName", c.getString(c.getColumnIndex("clientname")));
        json.put("handle", c.getString(c.getColumnIndex("handle")));
        json.put("requestTime", c.getString(c.getColumnIndex("requesttime")));
        json.put("houseId", c.getString(c.getColumnIndex("houseid")));
        c.close();

        return json;
    }

    /**
     * Unlike the other settings readers, this one prints a JSONException raised while copying
     * settings and continues with a partial object. houseInfo is added only when the house table
     * has rows, and ServiceInitialData.getInitialDataForService checks for it before loading house
     * data.
     */
    public static JSONObject getInitialDataForService() throws JSONException {
        Cursor c = db.rawQuery("SELECT * FROM settings;", new String[]{});
        c.moveToNext();
        JSONObject json = new JSONObject();
        try {
            json.put("userName", c.getString(c.getColumnIndex("username")));
            json.put("password", c.getString(c.getColumnIndex("password")));
            json.put("uId", c.getString(c.getColumnIndex("uid")));
            json.put("randomPassword", c.getString(c.getColumnIndex("randompassword")));
            json.put("tempPassword", c.getString(c.getColumnIndex("temppassword")));
            json.put("phoneNumber", c.getString(c.getColumnIndex("phonenumber")));
            json.put("isRing", c.getString(c.getColumnIndex("isring")));
            json.put("isVibrate", c.getString(c.getColumnIndex("isvibrate")));
            json.put("isShowSelf", c.getString(c.getColumnIndex("isshowself")));
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }

        Boolean isHasHouseInfo = false;
        c = db.rawQuery("SELECT * FROM house;", new String[]{});

        JSONArray jsonArray = new JSONArray();
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mId", c.getString(c.getColumnIndex("mid")));
            jsonObject.put("houseId", c.getString(c.getColumnIndex("houseid")));
            jsonObject.put("bId", c.getString(c.getColumnIndex("bid")));
            jsonObject.put("communityId", c.getString(c.getColumnIndex("communityid")));
            jsonObject.put("memberType", c.getString(c.getColumnIndex("membertype")));
            jsonObject.put("isValid", c.getString(c.getColumnIndex("isvalid")));
            jsonArray.put(jsonObject);
            isHasHouseInfo = true;
            c.moveToNext();
        }
        c.close();
        if (isHasHouseInfo) {
            json.put("houseInfo", jsonArray);
        }
        return json;
    }

    /**
     * Each gcid cell is expected to hold a bracketed, comma-separated list. The first and last
     * characters are cut off and the rest is split on commas, so "[a,b]" gives "a" and "b", while
     * "[a, b]" gives "a" and " b" with the space kept. Items from all houses go into one flat
     * array, duplicates included.
     */
    public static JSONArray getGcidList() throws JSONException {
        JSONArray jsonArray = new JSONArray();

        Cursor c = db.rawQuery("SELECT gcid FROM house;", new String[]{});
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            String[] list = c.getString(0).substring(1, c.getString(0).length() - 1).split(",");
            for (String aList : list) {
                jsonArray.put(aList);
            }
            c.moveToNext();
        }
        c.close();
        return jsonArray;
    }

    /**
     * Pages through the current user's records, newest first. For example, start "20" and num "10"
     * skip the 20 latest rows and return up to the next 10. Records whose uid differs from the
     * settings row are never returned.
     */
    public static JSONArray getVisitRecord(String loadRecordStart, String loadRecordNum) throws JSONException {
        Cursor c = db.rawQuery("SELECT * FROM record WHERE uid IN (SELECT uid FROM settings) ORDER BY receivetime DESC LIMIT ?,?", new String[]{loadRecordStart, loadRecordNum});
        JSONArray jsonArray = new JSONArray();
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("receiveTime", c.getString(c.getColumnIndex("receivetime")));
            jsonObject.put("photoName", c.getString(c.getColumnIndex("photoname")));
            jsonObject.put("gcId", c.getString(c.getColumnIndex("gcid")));
            jsonObject.put("clientName", c.getString(c.getColumnIndex("clientname")));
            jsonObject.put("handle", c.getString(c.getColumnIndex("handle")));
            jsonObject.put("houseId", c.getString(c.getColumnIndex("houseid")));
            jsonObject.put("requestTime", c.getString(c.getColumnIndex("requesttime")));
            jsonObject.put("isNew", c.getString(c.getColumnIndex("isnew")));
            jsonArray.put(jsonObject);
            c.moveToNext();
        }

        c.close();
        return jsonArray;
    }

    /**
     * Casting id to int sorts numerically, so "10" comes before "9", where a text sort would put
     * "9" first. The two help entries with id "0" come last.
     */
    public static JSONArray getCommunityMessage(String loadRecordStart, String loadRecordNum) throws JSONException {
        Cursor c = db.rawQuery("SELECT * FROM communitymessage ORDER BY cast(id as int) DESC LIMIT ?,?;", new String[]{loadRecordStart, loadRecordNum});
        JSONArray jsonArray = new JSONArray();
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", c.getString(c.getColumnIndex("id")));
            jsonObject.put("fromClient", c.getString(c.getColumnIndex("fromclient")));
            jsonObject.put("toClient", c.getString(c.getColumnIndex("toclient")));
            jsonObject.put("type", c.getString(c.getColumnIndex("type")));
            jsonObject.put("title", c.getString(c.getColumnIndex("title")));
            jsonObject.put("summary", c.getString(c.getColumnIndex("summary")));
            jsonObject.put("content", c.getString(c.getColumnIndex("content")));
            jsonObject.put("status", c.getString(c.getColumnIndex("status")));
            jsonObject.put("createTime", c.getString(c.getColumnIndex("createtime")));

            jsonArray.put(jsonObject);
            c.moveToNext();
        }

        c.close();
        return jsonArray;
    }

    /**
     * Returns the highest numeric id, which is 0 while only the seeded help entries are present.
     */
    public static int getNewestCommunityMessageId() {
        Cursor c = db.rawQuery("SELECT max(cast(id as int)) FROM communitymessage;", new String[]{});
        c.moveToNext();
        int pId = c.getInt(0);
        c.close();
        return pId;
    }

    /**
     * Adds isFirstOpenApp from ServiceInitialData and lists only houses whose communitytype is
     * '1'. houseInfo is always present, as an empty array when no house matches.
     */
    public static JSONObject getInitialDataForMain() throws JSONException {
        Cursor c = db.rawQuery("SELECT * FROM settings;", new String[]{});
        c.moveToNext();
        JSONObject json = new JSONObject();
        json.put("userName", c.getString(c.getColumnIndex("username")));
        json.put("password", c.getString(c.getColumnIndex("password")));
        json.put("uId", c.getString(c.getColumnIndex("uid")));
        json.put("randomPassword", c.getString(c.getColumnIndex("randompassword")));
        json.put("tempPassword", c.getString(c.getColumnIndex("temppassword")));
        json.put("phoneNumber", c.getString(c.getColumnIndex("phonenumber")));
        json.put("isRing", c.getString(c.getColumnIndex("isring")));
        json.put("isVibrate", c.getString(c.getColumnIndex("isvibrate")));
        json.put("isShowSelf", c.getString(c.getColumnIndex("isshowself")));
        json.put("deviceType", c.getString(c.getColumnIndex("devicetype")));
        json.put("deviceToken", c.getString(c.getColumnIndex("devicetoken")));
        json.put("isFirstOpenApp", ServiceInitialData.isFirstOpenApp);
        c.close();

        Cursor d = db.rawQuery("SELECT * FROM house where communitytype = '1';", new String[]{});
        JSONArray jsonArray = new JSONArray();
        d.moveToFirst();
        while (d.isAfterLast() == false) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("houseId", d.getString(d.getColumnIndex("houseid")));
            jsonObject.put("houseName", d.getString(d.getColumnIndex("housename")));
            jsonObject.put("gcId", d.getString(d.getColumnIndex("gcid")));
            jsonArray.put(jsonObject);
            d.moveToNext();
        }
        d.close();
        json.put("houseInfo", jsonArray);

        return json;
    }

    /**
     * Clears every house row before it reads any JSON, so a missing key throws after the table is
     * already empty. Both branches write the same settings and reset ring and vibrate to 'true'
     * and show-self to 'false'. When houseJson is not null, each element is then inserted with the
     * same column mapping as insertHouse. The method only ever returns true; failures surface as
     * exceptions.
     */
    public static boolean updateSettingsForLogin(JSONObject json, JSONArray houseJson) throws JSONException {
        db.execSQL("DELETE FROM house;");
        if (houseJson == null) {
            db.execSQL("UPDATE settings SET username=?,password=?,uid=?,randompassword=?,temppassword=?,phonenumber=?,isring='true',isvibrate='true',isshowself='false',isolduser=?", new String[]{
                    json.getString("username"), json.getString("password"), json.getString("uid"),
                    json.getString("randompassword"), json.getString("temppassword"), json.getString("phonenumber"),
                    json.getString("isolduser"),
            });
        } else {
            db.execSQL("UPDATE settings SET username=?,password=?,uid=?,randompassword=?,temppassword=?,phonenumber=?,isring='true',isvibrate='true',isshowself='false',isolduser=?", new String[]{
                    json.getString("username"), json.getString("password"), json.getString("uid"),
                    json.getString("randompassword"), json.getString("temppassword"), json.getString("phonenumber"),
                    json.getString("isolduser"),
            });


            for (int i = 0; i < houseJson.length(); i++) {
                db.execSQL("INSERT INTO house VALUES(?,?,?,?,?,?,?,?,null,?,?)", new String[]{
                        houseJson.getJSONObject(i).getString("mid"), houseJson.getJSONObject(i).getString("houseid"),
                        houseJson.getJSONObject(i).getString("bid"), houseJson.getJSONObject(i).getString("communityid"),
                        houseJson.getJSONObject(i).getString("membertype"), houseJson.getJSONObject(i).getString("isvalid"),
                        houseJson.getJSONObject(i).getString("gcidlist"), houseJson.getJSONObject(i).getString("bluetoothkeylist"),
                        houseJson.getJSONObject(i).getString("communitytype"), houseJson.getJSONObject(i).getString("housename"),
                });
            }
        }
        return true;
    }

    /**
     * The VALUES list maps, in order, mid, houseid, bid, communityid, membertype and isvalid, then
     * gcidlist into gcid, bluetoothkeylist into password, null into family, and finally
     * communitytype and housename. getGcidList and getBluetoothList later parse the gcid and
     * password cells back out.
     */
    public static boolean insertHouse(JSONObject json) throws JSONException {
        db.execSQL("INSERT INTO house VALUES (?,?,?,?,?,?,?,?,null,?,?);", new String[]{
                json.getString("mid"), json.getString("houseid"), json.getString("bid"), json.getString("communityid"),
                json.getString("membertype"), json.getString("isvalid"), json.getString("gcidlist"),
                json.getString("bluetoothkeylist"), json.getString("communitytype"), json.getString("housename")
        });
        return true;
    }

    /**
     * Removes every house row with that houseid, and returns true even when no row matched.
     */
    public static boolean deleteHouse(String houseId) {
        db.execSQL("DELETE FROM house WHERE houseid=?;", new String[]{houseId});
        return true;
    }

    /**
     * Blanks the credentials, the device fields and isolduser but keeps the ring, vibrate and
     * show-self flags, then removes all houses.
     */
    public static boolean updateSettingsForLogout() {
        db.execSQL("UPDATE settings SET username=\"\",password=\"\",uid=\"\",randompassword=\"\",temppassword=\"\",phonenumber=\"\",devicetype=\"\",devicetoken=\"\",isolduser=\"\"", new String[]{

        });
        db.execSQL("DELETE FROM house");
        return true;
    }

    /**
     * Returns the photo name of the first record with that requesttime. The record must exist,
     * because the cursor row is read without a check. The value stays null until
     * updateNewVisitPhoto sets it.
     */
    public static String getNewPhotoNameForCalling(String requesttime) {
        Cursor c = db.rawQuery("SELECT photoname FROM record WHERE requesttime=?;", new String[]{requesttime});
        c.moveToNext();
        String photoName = c.getString(0);
        c.close();

        return photoName;
    }

    /**
     * Performs the same lookup as getNewPhotoNameForCalling, but for the client name.
     */
    public static String getNewGuestClientNameForCalling(String requesttime) {
        Cursor c = db.rawQuery("SELECT clientname FROM record WHERE requesttime=?;", new String[]{requesttime});
        c.moveToNext();
        String guestClientName = c.getString(0);
        c.close();
        return guestClientName;
    }

    public static void deleteWholeVisitRecord() {
        db.execSQL("DELETE FROM record;", new String[]{});
    }

    public static void deleteSingleVisitRecord(String requesttime) {
        db.execSQL("DELETE FROM record where requesttime=?;", new String[]{requesttime});
    }

    public static void deleteCommunityMessage(String id) {
        db.execSQL("DELETE FROM communitymessage where createtime=?;", new String[]{id});
    }

    /**
     * key is first resolved against the real settings columns, so only an existing column name is
     * ever placed into the SQL, and an unknown key throws before anything is written. The
     * ServiceInitialData copies change only when key is exactly "isring" or "isvibrate", so
     * "isRing" updates the column but not the static field. A flag counts as on only when the
     * value equals "true".
     */
    public static void updateSingleSetting(String key, String value) {
        String column = findSettingsColumn(key);
        if (column == null) {
            throw new IllegalArgumentException("no such column in settings: " + key);
        }
        db.execSQL("UPDATE settings SET \"" + column + "\"=?;", new String[]{value});

        if (key.equals("isring")) {
            ServiceInitialData.isRing = value.equals("true");
        }
        if (key.equals("isvibrate")) {
            ServiceInitialData.isVibrate = value.equals("true");
        }
    }


    private static String findSettingsColumn(String name) {
        if (name == null) {
            return null;
        }
        Cursor c = db.rawQuery("PRAGMA table_info(settings);", new String[]{});
        try {
            while (c.moveToNext()) {
                String column = c.getString(c.getColumnIndex("name"));
                if (column != null && column.equalsIgnoreCase(name)) {
                    return column;
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    public static void closeDatabase() {
        db.close();
    }


    /**
     * Returns the same settings fields as getInitialDataForCalling plus isOldUser, with no record
     * data.
     */
    public static JSONObject getInitialDataForSetting() throws JSONException {
        Cursor c = db.rawQuery("SELECT * FROM settings;", new String[]{});
        c.moveToNext();
        JSONObject json = new JSONObject();
        json.put("userName", c.getString(c.getColumnIndex("username")));
        json.put("password", c.getString(c.getColumnIndex("password")));
        json.put("uId", c.getString(c.getColumnIndex("uid")));
        json.put("randomPassword", c.getString(c.getColumnIndex("randompassword")));
        json.put("tempPassword", c.getString(c.getColumnIndex("temppassword")));
        json.put("phoneNumber", c.getString(c.getColumnIndex("phonenumber")));
        json.put("isRing", c.getString(c.getColumnIndex("isring")));
        json.put("isVibrate", c.getString(c.getColumnIndex("isvibrate")));
        json.put("isShowSelf", c.getString(c.getColumnIndex("isshowself")));
        json.put("isOldUser", c.getString(c.getColumnIndex("isolduser")));
        c.close();
        return json;
    }

    public static String getPhoneNumber() {
        Cursor c = db.rawQuery("SELECT phonenumber FROM settings;", new String[]{});
        c.moveToNext();
        String phoneNumber = c.getString(c.getColumnIndex("phonenumber"));
        c.close();
        return phoneNumber;
    }

    /**
     * Joins the password cells of all houses into one JSON array. Each cell loses its outer
     * characters, the pieces are concatenated and wrapped in brackets, and every "}{" becomes
     * "},{". For example, cells "[{a}]" and "[{b}]" become "{a}{b}", then "[{a},{b}]". A malformed
     * result makes the JSONArray constructor throw JSONException.
     */
    public static JSONArray getBluetoothList() throws JSONException {
        JSONArray jsonArray = new JSONArray();

        Cursor c = db.rawQuery("SELECT password FROM house;", new String[]{});
        String rawList = "";
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            rawList += (c.getString(0).substring(1, c.getString(0).length() - 1));
            c.moveToNext();
        }
        c.close();
        rawList = "[" + rawList + "]";
        rawList = rawList.replace("}{", "},{");

        jsonArray = new JSONArray(rawList);

        return jsonArray;
    }

    /**
     * Sets isvalid on every house row with that mid; getInitialDataForService reports that value
     * as isValid.
     */
    public static void updateDisturbModeByMid(String mid, String isValid) {
        db.execSQL("update house set isvalid=? where mid=?;", new String[]{isValid, mid});
    }
}
