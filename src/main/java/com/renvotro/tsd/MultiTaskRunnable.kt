/*
 * Runs one of several tasks chosen by taskType, with payload and owner meaning different things
 * per type; for types 1, 3 and 4 the activity sits in payload and the data in owner. Type 0
 * resolves receipt series through blocking network calls and hands both outcomes to the UI thread.
 * Type 2 parses a nomenclature reference file and posts its items back. Types 1, 3, 4 and the
 * default act directly on an activity.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.CreateSeriesRequest
import com.renvotro.tsd.net.NomenclatureReferenceFile
import com.google.gson.Gson

class MultiTaskRunnable(val payload: Any?, val taskType: Int, val owner: Any?) : Runnable {
    /**
     * Fixes type 5, which falls to the else branch and opens the quantity dialog for line.
     */
    constructor(activity: ReceiptItemsActivity, line: ReceiptItemsActivity.ReceiptLine) : this(line, 5, activity)

    override fun run() {
        when (taskType) {
            0 -> {
                val act = owner as ReceiptItemsActivity
                val targets = payload as java.util.ArrayList<ReceiptItemsActivity.SeriesTarget>
                val resolved = HashMap<ReceiptItemsActivity.SeriesTarget, String>()
                val needCreate = java.util.ArrayList<ReceiptItemsActivity.SeriesTarget>()
                // Each target can cost two synchronous execute() calls, so type 0 must run off the
                // main thread.
                for (t in targets) {
                    // Look the series up by number (or expiration); create it when not found.
                    val guid = try {
                        val service = act.apiClient.createService()
                        var number = t.number
                        // An empty series number falls back to the expiration as the lookup key;
                        // when both are empty no lookup runs.
                        if (number.isEmpty()) {
                            number = t.expiration
                        }
                        var found = ""
                        if (number.isNotEmpty()) {
                            try {
                                val response = service.getSeries(act.prefs.getDecryptedPref("user_token"), number, t.nomenclatureGuid).execute()
                                val dto = response.body()
                                // A successful reply with an empty seriesGuid counts as not found
                                // and leads to creation.
                                if (response.isSuccessful && dto != null && dto.seriesGuid.isNotEmpty()) {
                                    found = dto.seriesGuid
                                }
                            } catch (e: Exception) {
                            }
                        }
                        // Creation is tried only with a number or an expiration; request errors
                        // are swallowed, leaving found empty, so one failing target does not stop
                        // the loop.
                        if (found.isEmpty()) {
                            try {
                                if (t.number.isNotEmpty() || t.expiration.isNotEmpty()) {
                                    val response = service.createSeries(act.prefs.getDecryptedPref("user_token"),
                                        CreateSeriesRequest(t.nomenclatureGuid, t.number, t.expiration)).execute()
                                    val dto = response.body()
                                    if (response.isSuccessful && dto != null) {
                                        found = dto.seriesGuid
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                        found
                    } catch (e: Exception) {
                        ""
                    }
                    // E.g. of three targets where one fails both steps, resolved holds two entries
                    // and needCreate one.
                    if (guid.isEmpty()) needCreate.add(t) else resolved[t] = guid
                }
                // Both collections reach the UI thread together in one task of type 2.
                act.runOnUiThread(ActivityTaskRunnable(resolved, act, needCreate, 2))
            }
            4 -> {
                val act = payload as PlacementOrdersActivity
                @Suppress("UNCHECKED_CAST")
                val resp = owner as List<com.renvotro.tsd.net.PlacementOrderDto>
                // Orders are filtered for display but cached unfiltered.
                act.orders = act.filterOrders(resp)
                act.cacheOrders(resp)
                act.renderOrders()
            }
            3 -> {
                val act = payload as PickingOrdersActivity
                @Suppress("UNCHECKED_CAST")
                val resp = owner as List<com.renvotro.tsd.net.PlacementOrderDto>
                act.orders = act.filterOrders(resp)
                act.cacheOrders(resp)
                act.showOrders()
            }
            2 -> {
                val act = owner as NomenclatureReferenceActivity
                val f = payload as java.io.File
                // Any read or parse error yields null, so the UI task receives null items instead
                // of an exception.
                val fileData = try {
                     Gson().fromJson(f.readText(Charsets.UTF_8), NomenclatureReferenceFile::class.java)
                } catch(e: Exception) { null }
                act.runOnUiThread(ActivityTaskRunnable(act, fileData?.items, f, 4))
            }
            1 -> {
                val act = payload as MenuActivity
                val key = owner as String
                // Nothing reconnects once the menu is finishing; unknown keys connect nothing, and
                // placement and picking connect only for an addressed warehouse.
                if (act.isFinishing) return
                when (key) {
                    "receipt" -> act.connectWs("/receipt", "receipt_update")
                    "placement" -> if (act.prefs.isWarehouseAddressed) act.connectWs("/placement", "placement_update")
                    "picking" -> if (act.prefs.isWarehouseAddressed) act.connectWs("/picking", "picking_update")
                    "inventory" -> act.connectWs("/inventory", "inventory_update")
                    "orders" -> act.connectWs("/orders", "orders_update")
                }
            }
            else -> {
                val act = owner as ReceiptItemsActivity
                act.showQtyDialog(payload as ReceiptItemsActivity.ReceiptLine)
            }
        }
    }
}
