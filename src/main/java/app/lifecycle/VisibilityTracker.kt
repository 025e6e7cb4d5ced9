/*
 * One flag, written by the observer and read by whoever implements it.
 */
package app.lifecycle

/** Whatever VisibilityObserver keeps told whether its lifecycle owner is started. */
internal interface VisibilityTracker {
    var visible: Boolean
}
