/*
 * Posts an inventory JSON body to the progress endpoint for variant 0, or to the completion
 * endpoint for every other variant.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.ReceiptProgressApi
import org.json.JSONObject

class ProgressPostRunnable(val activity: InventoryActivity, val body: JSONObject, val variant: Int) : Runnable {
    override fun run() {
        when (variant) {
            0 -> ReceiptProgressApi.post(activity, "/inventory_progress", body)
            else -> ReceiptProgressApi.post(activity, "/inventory_complete", body)
        }
    }
}
