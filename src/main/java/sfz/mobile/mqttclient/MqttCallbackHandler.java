/*
 * Receives the MQTT callbacks for one connection, parses each payload as JSON and routes it by the
 * first five characters of the topic and then by its "type" field to handler methods. These update
 * the visit database, switch MainActivity pages or call its JavaScript, show toasts, and start or
 * stop a ringing thread. The handlers share static state in ServiceInitialData (isRinging,
 * isCalling, currentPage, currentCallingId) and in quitIdArray, and they judge a message's age by
 * subtracting its requestTime (epoch milliseconds as text) from the current time. When the
 * connection drops, a thread retries the connection every 10 seconds.
 */
package sfz.mobile.mqttclient;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

import sfz.mobile.activity.MainActivity;
import sfz.mobile.service.MqttService;
import sfz.mobile.util.AlertMessage;
import sfz.mobile.util.DatabaseHelper;
import sfz.mobile.util.LogInServer;
import sfz.mobile.util.ServiceInitialData;

/**
 * 处理MQTT的消息
 */
public class MqttCallbackHandler implements MqttCallback {
	/**
	 * 上下文对象
	 */
	private Context context;
	/**
	 * Key used to find this handler's Connection in Connections when the connection drops.
	 */
	private String clientHandle;

	/**
	 * requestTime values of visits that have ended or been taken elsewhere; visitHandle will not
	 * ring for a requestTime listed here, and the list is static so every handler instance shares
	 * it.
	 */
	public static ArrayList<String> quitIdArray = new ArrayList<String>();
	/**
	 * 响铃提醒线程
	 */
	public Thread alertThread = null;
	/**
	 * 再次连接的线程
	 */
	public Thread reconnectThread = null;

	public MqttCallbackHandler(Context context, String clientHandle) {
		this.context = context;
		this.clientHandle = clientHandle;
	}

	int additionalSleepTimeForContinuousCall = 0;

	@Override
	public void connectionLost(Throwable cause) {
		// A null cause skips all handling, including the reconnect loop.
		if (cause != null) {
			Connection c = Connections.getInstance(context).getConnection(clientHandle);
			c.addAction("Connection Lost");

			c.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);

			Object[] os = { c.getId(), c.getHostName() };
			Intent intent = new Intent();
			intent.setClassName(context, "org.eclipse.paho.android.service.sample.ConnectionDetails");
			intent.putExtra("handle", clientHandle);
			LogInServer.Log("mqtt connection lost: "
							+ cause.getLocalizedMessage(), "ERROR");
			cause.printStackTrace();
			// Clearing isConnect is what keeps the reconnect loop below running.
			ServiceInitialData.isConnect = false;

			// Each pass sleeps 10 s before calling reconnect, and the loop ends once isConnect
			// turns true or isNeedConnect turns false; if the broker is back after 25 s, attempts
			// happen at about 10, 20 and 30 s.
			reconnectThread = new Thread() {
				public void run() {
					while (!ServiceInitialData.isConnect && ServiceInitialData.isNeedConnect) {
						try {
							Thread.sleep(10000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						MqttService.serviceInstance.reconnect();
					}
				}
			};
			reconnectThread.start();

			// With a call page open, a second thread waits the same 10 s and, if the page is still
			// Calling and the link is still down, returns to the main page and stops any ring.
			if (ServiceInitialData.currentPage.equals("Calling")) {
				Thread finishCallingActivity = new Thread() {
					public void run() {
						try {
							Thread.sleep(10000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (ServiceInitialData.currentPage.equals("Calling")  && !ServiceInitialData.isConnect) {
							MainActivity.instance.loadMainPage();
							if (ServiceInitialData.isRinging) {
								AlertMessage.stopAlert();
								ServiceInitialData.isRinging = false;
							}
							if (alertThread != null) {
								ServiceInitialData.isRinging = false;
								alertThread.interrupt();
							}
							ServiceInitialData.currentPage = "Main";
							Log.d("ddd", "Main4");
							// Showing a Toast from this plain thread needs a Looper of its own,
							// and the loop must run for the toast to appear.
							Looper.prepare();
							Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
							// The loop ends once the long toast (3.5 s) has gone.
							new Handler().postDelayed(() -> Looper.myLooper().quit(), 4000);
							Looper.loop();
						}
					}
				};
				finishCallingActivity.start();
			}
		}
	}

	/**
	 * 按主题前缀(n_h_h, n_u_u, n_u_c)分发JSON格式的消息
	 *
	 * @param topic
	 *            主题
	 * @param message
	 *            JSON格式的消息内容
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		JSONObject messageJson;
		// The payload is decoded with the platform default charset; a payload that is not a JSON
		// object throws JSONException out of this method.
		messageJson = new JSONObject(new String(message.getPayload()));
		LogInServer.Log("receive mqtt message: "
						+ Arrays.toString(message.getPayload()), "VERBOSE");
		// A topic shorter than five characters makes substring throw
		// StringIndexOutOfBoundsException.
		if (topic.substring(0, 5).equals("n_h_h")) {
			// getString throws if any of these six keys is missing, even for types that never use
			// some of them.
			String from = messageJson.getString("from");
			String to = messageJson.getString("to");
			String type = messageJson.getString("type");
			String data = messageJson.getString("data");
			String version = messageJson.getString("version");
			String requestTime = messageJson.getString("requesttime");

			if (type.equals("quitstatus")) {
				// Recorded before the handler runs, so a visit with the same requestTime will no
				// longer ring.
				quitIdArray.add(requestTime);
				this.quitStatusHandle(from, to, type, data, version,
						requestTime, topic);
			} else if (type.equals("visit")) {
				this.visitHandle(from, to, type, data, version,
						requestTime, topic);
			} else if (type.equals("photo")) {
				this.photoHandle(from, to, type, data, version, requestTime,
						topic);
			} else if (type.equals("calling")) {
				this.callingHandle(from, to, type, data, version,
						requestTime, topic);
			} else if (type.equals("openstatus")){
				this.openStatusHandle(from, to, type, data, version, requestTime, topic);
			} else if (type.equals("reject")) {
				this.rejectHandle(from, to, type, data, version, requestTime, topic);
			} else if (type.equals("disconnect")) {
				this.disconnectHandle(from, to, type, data, version, requestTime, topic);
			} else if (type.equals("dark")) {
				MainActivity.instance.doJavaScript("dealWithVideoTooDark();");
			}
		} else if (topic.substring(0, 5).equals("n_u_u")) {
			String from;
//自己
			String to;
			String type = messageJson.getString("type");
			// A community message only triggers a local broadcast and a JavaScript tip; the other
			// fields are read but not used.
			if(type.equals("communitymessage")){
				String title = messageJson.getString("title");
				String summary = messageJson.getString("summary");
				String version = messageJson.getString("version");
				String createTime = messageJson.getString("createtime");
				from = messageJson.getString("from");
				to = messageJson.getString("to");

				Intent localIntent = new Intent("sfz.mobile.localbroadcast");
				localIntent.putExtra("type", "NewCommunityMessage");
				LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
				if (null != MainActivity.instance) {
					MainActivity.instance.doJavaScript("addNewCommunityMessageTip()");
				}
			}else {
				from = messageJson.getString("from");
				to = messageJson.getString("to");
				String data = messageJson.getString("data");
				String version = messageJson.getString("version");
				String requestTime = messageJson.getString("requesttime");
				// On this prefix only openstatus has an effect; other types are parsed and then
				// ignored.
				if(type.equals("openstatus")){
					Toast.makeText(context, "已开门", Toast.LENGTH_LONG).show();
					MainActivity.instance.doJavaScript("closeBluetooth();");
				}
			}
		} else if (topic.substring(0, 5).equals("n_u_c")) {
			// Same broadcast as a community message on n_u_u, but the JavaScript call updates a
			// count instead of a tip.
			String communityId = messageJson.getString("communityid");
			String type = messageJson.getString("type");
			String title = messageJson.getString("title");
			String summary = messageJson.getString("summary");
			String content = messageJson.getString("content");
			String status = messageJson.getString("status");
			String createTime = messageJson.getString("createtime");
			String version = messageJson.getString("version");
			Intent localIntent = new Intent("sfz.mobile.localbroadcast");
			localIntent.putExtra("type", "NewCommunityMessage");
			LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
			if (null != MainActivity.instance) {
				MainActivity.instance.doJavaScript("addNewCommunityMessageNumber()");
			}
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * Broadcasts and stores every visit, but rings only when the topic is not muted, the request
	 * is under 2 minutes old, no call is active and the requestTime is not in quitIdArray.
	 */
	public void visitHandle(String from, String to, String type, String data,
			String version, String requestTime, String topic) {
        Intent localIntent = new Intent("sfz.mobile.localbroadcast");
        localIntent.putExtra("type", "NewVisitMessage");
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
		if (MainActivity.instance != null) {
			MainActivity.instance.doJavaScript("addNewVisitMessageNumber()");
		}
		if(null != MainActivity.instance) {
			MainActivity.instance.setSpeakerOn();
		}
		// Stores the part of from after its first underscore, so "x_123" is stored as "123"; with
		// no underscore indexOf gives -1 and the whole string is kept.
		DatabaseHelper.insertNewVisitRecord(from.substring(from.indexOf("_")+1), data, requestTime, to);
		// Age check: if now minus requestTime is 150000 ms it exceeds 120000 (2 minutes), so the
		// visit is stored but does not ring.
		if(!ServiceInitialData.noDisturbTopicList.contains(topic)
				&& (System.currentTimeMillis() - Double.valueOf(requestTime) < 1000 * 60 * 2) && !ServiceInitialData.isCalling
				&& quitIdArray.indexOf(requestTime) < 0) {
			Intent intent1 = new Intent();
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent1.setClass(context, MainActivity.class);
			context.startActivity(intent1);
			// Only the visit that rings becomes the current call.
			ServiceInitialData.currentCallingId = requestTime;
			// With no activity to call yet, only a flag is set instead of loading the calling
			// page.
			if (MainActivity.instance == null) {
				ServiceInitialData.isWaitingForActivityCreate = true;
			} else {
				MainActivity.instance.loadCallingPage();
			}
			// Any earlier ring is stopped and its thread interrupted before the new ringing thread
			// is created.
			if (alertThread != null) {
				AlertMessage.stopAlert();
				ServiceInitialData.isRinging = false;
				alertThread.interrupt();
			}
			alertThread = new Thread() {
				public void run() {
					ServiceInitialData.isRinging = true;
					Log.d("ddd", "in thread start");
					AlertMessage.startBelling(context);
					AlertMessage.startVibrating(context);
					AlertMessage.wakeLock(context);
					// 180 passes of 500 ms cap ringing near 90 s; once isRinging turns false the
					// loop no longer sleeps and finishes at once.
					for (int i = 0; i < 180; i++) {
						try {
							if (ServiceInitialData.isRinging) {
								Thread.sleep(500);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							// A newer visit's thread may have taken the ring over: only the
							// current thread stops it.
							if (alertThread == this) {
								AlertMessage.stopAlert();
								ServiceInitialData.isRinging = false;
							}
							break;
						}
					}
					// At the timeout, the ring is stopped only if it is still on and this thread
					// is still the current one.
					if (ServiceInitialData.isRinging && alertThread == this) {
						AlertMessage.stopAlert();
						ServiceInitialData.isRinging = false;
					}
				}
			};
			alertThread.start();
			// 发送响铃动作
			try {
				// Acknowledges the ring to the sender's topic, "n_g_" plus from, with this user's
				// name and the requestTime.
				MqttService.publishForSFZ("visitstatus",
						ServiceInitialData.userName, requestTime,
						"n_g_" + from);
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}

	public void photoHandle(String from, String to, String type, String data,
			String version, String requestTime, String topic) {
		// The photo is attached to the visit record that shares this requestTime.
		DatabaseHelper.updateNewVisitPhoto(data, requestTime);
	}

	public void callingHandle(String from, String to, String type, String data,
			String version, String requestTime, String topic) {
		// data holds the uId of the terminal that took the call; a different uId means another
		// terminal answered.
		if (!data.equals(ServiceInitialData.uId)) {
			if ((System.currentTimeMillis() - Double.valueOf(requestTime) < 1000 * 60 * 2) && !ServiceInitialData.noDisturbTopicList.contains(topic)) {
				Toast.makeText(context, "已被其他终端处理",
						Toast.LENGTH_LONG).show();
			}
			// Listing the requestTime keeps this visit from ringing again after the page closes.
			if (ServiceInitialData.currentPage.equals("Calling")) {
				quitIdArray.add(requestTime);
				MainActivity.instance.loadMainPage();
			}
			// stopAlert silences the ring directly, while the interrupt ends the ringing thread's
			// wait loop.
			if (ServiceInitialData.isRinging) {
				AlertMessage.stopAlert();
				ServiceInitialData.isRinging = false;
			}
			if (alertThread != null) {
				ServiceInitialData.isRinging = false;
				alertThread.interrupt();
			}
		} else {
			// This terminal took the call, so later visits will not ring.
			ServiceInitialData.isCalling = true;
			if ((System.currentTimeMillis() - Double.valueOf(requestTime)) < 1000 * 60 * 2) {
				Toast.makeText(context, "通话中",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void openStatusHandle(String from, String to, String type, String data,
			String version, String requestTime, String topic) {
		// The record is marked "open" whichever terminal opened the door.
		DatabaseHelper.updateNewVisitHandle("open", requestTime);
		if (data.compareTo(ServiceInitialData.uId) != 0) {
			if ((System.currentTimeMillis() - Double.valueOf(requestTime)) < 1000 * 60 * 2
					&& !ServiceInitialData.noDisturbTopicList.contains(topic)) {
				Toast.makeText(context, "其他终端已开门",
						Toast.LENGTH_LONG).show();
			}
			// The calling page is left only when this device is not itself in a call.
			if (!ServiceInitialData.isCalling && ServiceInitialData.currentPage.equals("Calling")) {
				quitIdArray.add(requestTime);
				MainActivity.instance.loadMainPage();
			}
			if (ServiceInitialData.isRinging) {
				AlertMessage.stopAlert();
				ServiceInitialData.isRinging = false;
			}
			if (alertThread != null) {
				ServiceInitialData.isRinging = false;
				alertThread.interrupt();
			}
		} else {
			if ((System.currentTimeMillis() - Double.valueOf(requestTime)) < 1000 * 60 * 2) {
				Toast.makeText(context, "已开门",
						Toast.LENGTH_LONG).show();
			}
			// When this terminal opened the door, it returns to the main page whatever the
			// message's age.
			MainActivity.instance.loadMainPage();
		}
	}

	public void rejectHandle(String from, String to, String type, String data,
			String version, String requestTime, String topic) {
		// Marked "reject" in all cases; when this terminal rejected, nothing else happens.
		DatabaseHelper.updateNewVisitHandle("reject", requestTime);
		if (data.compareTo(ServiceInitialData.uId) != 0) {
			if (!ServiceInitialData.isCalling && ServiceInitialData.currentPage.equals("Calling")) {
				quitIdArray.add(requestTime);
				MainActivity.instance.loadMainPage();
			}
			if ((System.currentTimeMillis() - Double.valueOf(requestTime)) < 1000 * 60 * 2 && !ServiceInitialData.noDisturbTopicList.contains(topic)) {
				Toast.makeText(context, "其他终端拒绝开门",
						Toast.LENGTH_LONG).show();
			}
			if (ServiceInitialData.isRinging) {
				AlertMessage.stopAlert();
				ServiceInitialData.isRinging = false;
			}
			if (alertThread != null) {
				ServiceInitialData.isRinging = false;
				alertThread.interrupt();
			}
		}
	}

	public void quitStatusHandle(String from, String to, String type, String data,
			String version, String requestTime, String topic) {
		// Uses a 5-minute window for the toast, unlike the 2 minutes used by the other handlers.
		if ((System.currentTimeMillis() - Double.valueOf(requestTime)) < 1000 * 60 * 5
				&& !ServiceInitialData.noDisturbTopicList.contains(topic)) {
			Toast.makeText(context, "客人终止通话",
					Toast.LENGTH_LONG).show();
		}
		Log.d("ddd", String.valueOf(ServiceInitialData.isCalling)
				+ String.valueOf(requestTime
				.equals(ServiceInitialData.currentCallingId))+requestTime+ServiceInitialData.currentCallingId+ServiceInitialData.currentPage);
		// Leaves the page when no call is active, or when the active call is this very visit, so a
		// quit for another visit does not end the current call.
		if (ServiceInitialData.currentPage.equals("Calling")
				&& ((ServiceInitialData.isCalling && requestTime
				.equals(ServiceInitialData.currentCallingId)) || !ServiceInitialData.isCalling)) {
			if(MainActivity.instance != null) {
				quitIdArray.add(requestTime);
				MainActivity.instance.loadMainPage();
			}else {
				quitIdArray.add(requestTime);
			}
		}
		Log.d("ddd", String.valueOf(ServiceInitialData.isRinging) + "in quit");
		if (ServiceInitialData.isRinging) {
			AlertMessage.stopAlert();
			ServiceInitialData.isRinging = false;
		}
		if (alertThread != null) {
			ServiceInitialData.isRinging = false;
			alertThread.interrupt();
		}
	}

	public void disconnectHandle(String from, String to, String type, String data,
			String version, String requestTime, String topic) {
		// The page changes only for a fresh message about the current call, but the ring below
		// stops regardless of age.
		if (System.currentTimeMillis() - Double.valueOf(requestTime) < 1000 * 60 * 2) {
			if (ServiceInitialData.currentPage.equals("Calling")
					&& requestTime
					.equals(ServiceInitialData.currentCallingId)) {
				if(MainActivity.instance != null) {
						MainActivity.instance.loadMainPage();
				}else {
					// With no activity to leave, the visit is only recorded as ended.
					quitIdArray.add(requestTime);
				}
			}
		}
		if (ServiceInitialData.isRinging) {
			AlertMessage.stopAlert();
			ServiceInitialData.isRinging = false;
		}
		if (alertThread != null) {
			ServiceInitialData.isRinging = false;
			alertThread.interrupt();
		}
	}

}
