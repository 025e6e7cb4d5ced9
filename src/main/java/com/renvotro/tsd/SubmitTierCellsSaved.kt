/*
 * After a successful cell save, adds a TopologyCell to the activity, built from the guid the
 * server returned and the code passed in locally.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.SaveCellResponse
import com.renvotro.tsd.net.TopologyCell

    private class SubmitTierCellsSaved(
        private val activity: TopologyActivity,
        private val code: String
    ) : (SaveCellResponse) -> Unit {
        override fun invoke(resp: SaveCellResponse) {
            activity.addCell(
                TopologyCell(
                    cellGuid = resp.cellGuid,
                    cellCode = code,
                )
            )
        }
    }
