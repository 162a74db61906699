package sfz.mobile.service;

/**
 * Enumeration representing the overall status of an action.
 */
enum Status {

	/**
	 * The action succeeded
	 */
	OK,

	/**
	 * The action failed
	 */
	ERROR,

	/**
	 * The operation did not return any data (used by intended by asynchronous
	 * API's)
	 */
	NO_RESULT
}
