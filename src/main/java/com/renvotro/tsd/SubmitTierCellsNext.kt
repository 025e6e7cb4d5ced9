/*
 * A continuation that runs after one request in a batch of cell saves. When isLast is set, it
 * reloads with navigation kept and then calls onDone. Otherwise it asks the activity to continue
 * saving from index + 1.
 */
package com.renvotro.tsd

    private class SubmitTierCellsNext(
        private val isLast: Boolean,
        private val activity: TopologyActivity,
        private val onDone: () -> Unit,
        private val requests: List<Pair<com.renvotro.tsd.net.SaveCellRequest, String>>,
        private val index: Int
    ) : () -> Unit {
        override fun invoke() {
            if (isLast) {
                activity.reload(preserveNav = true)
                onDone()
            } else {
                activity.saveCells(requests, index + 1, onDone)
            }
        }
    }
