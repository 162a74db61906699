/*
 * Checked exception that carries only a message, for persistence failures.
 */
package sfz.mobile.mqttclient;

/**
 * 持久化异常报错
 */
public class PersistenceException extends Exception {
	private static final long serialVersionUID = 5326458803268855071L;

	public PersistenceException(String message) {
		super(message);
	}
}
