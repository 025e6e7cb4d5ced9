/*
 * Failure categories passed to PrintCallback.onError together with a message.
 */
package app.printer2;

public enum ConnectionError {
    TIMEOUT,
    REFUSED,
    UNKNOWN_HOST,
    IO,
    BLUETOOTH_OFF,
    DEVICE_NOT_FOUND,
    NO_PERMISSION,
    CONNECT
}
