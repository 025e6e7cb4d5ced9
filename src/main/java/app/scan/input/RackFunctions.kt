package app.scan.input

import com.renvotro.tsd.net.TopologyRack

/** True when the rack has an empty name. */
val isRackNameEmpty: (TopologyRack) -> Boolean = { it.name.isEmpty() }

/** Name of the rack. */
val rackName: (TopologyRack) -> String = { it.name }
