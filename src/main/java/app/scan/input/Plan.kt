package app.scan.input

/**
 * Box item with its accounted and new counted quantities plus change flags.
 */
data class Plan(
    val item: BoxItem,
    val accounted: Double,
    val newCounted: Double,
    val isNew: Boolean,
    val isChanged: Boolean
)
