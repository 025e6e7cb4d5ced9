/*
 * Receives a print outcome: onSuccess, or onError with a ConnectionError and message.
 */
package app.printer2;

public interface PrintCallback {
    void onSuccess();
    void onError(ConnectionError error, String message);
}
