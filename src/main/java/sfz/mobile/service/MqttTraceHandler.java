/*
 * Receives tagged debug, error and exception trace output from the service.
 */
package sfz.mobile.service;

public interface MqttTraceHandler {

	public void traceDebug(String tag, String message);

	public void traceError(String tag, String message);

	public void traceException(String tag, String message, Exception e);
}
