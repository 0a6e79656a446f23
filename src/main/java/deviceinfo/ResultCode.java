package deviceinfo;

/**
 * Outcome of a Device request; the ordinal is sent to callers as "errorCode".
 */
public enum ResultCode {
	success,
	generalError,
	notSupported,
	continueOnDevice
}
