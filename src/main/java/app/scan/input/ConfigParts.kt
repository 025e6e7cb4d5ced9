/*
 * Numbers sort by value, so "2" comes before "10". Non-numbers, all keyed at Int.MAX_VALUE, are
 * ordered among themselves by name.
 */
package app.scan.input

import com.renvotro.tsd.net.TopologyRack

/** Sort keys of the rack order: the rack number first (names that are no number last), then the name. */
object ConfigParts {
    @JvmField val base: (TopologyRack) -> Comparable<*>? = { it.name.trim().toIntOrNull() ?: Int.MAX_VALUE }
    @JvmField val extra: (TopologyRack) -> Comparable<*>? = { it.name }
}
