/*
 * Declares per-client storage of arrived MQTT messages: store one under a client handle and topic,
 * list, discard by id, clear and close them; StoredMessage pairs each message with its id.
 */
package sfz.mobile.service;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttMessage;

interface MessageStore {

	boolean discardArrived(String clientHandle, String id);

	Iterator<StoredMessage> getAllArrivedMessages(String clientHandle);

	String storeArrived( String clientHandle,String topicName, MqttMessage message);

	void clearArrivedMessages(String clientHandle);

	void close();

	/**
	 * Stores a message and an associated identifier
	 */
	public interface StoredMessage {

		String getMessageId();

		String getClientHandle();

		String getTopic();

		MqttMessage getMessage();
	}
}
