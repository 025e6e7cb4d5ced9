/*
 * A single method; what the offset means is up to the implementer.
 */
package app.tasks

/** A target of ActionRunnable's kind 0, which hands it an offset. */
interface Host {
    fun applyOffset(value: Int)
}
