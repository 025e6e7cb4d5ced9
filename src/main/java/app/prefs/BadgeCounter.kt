/*
 * Keeps cached document counts per main-menu tab and reloads them in throttled bursts of parallel
 * API requests. refresh clears the cache when the warehouse/user key changes, then enqueues one
 * request per count, raising a shared counter for each. onRequestCompleted counts it down; at zero
 * it builds TabBadges, posts them with a copy of the listeners to the main thread, and replays any
 * forced refresh that arrived during the burst. All state lives in this singleton's fields, shared
 * by both methods.
 */
package app.prefs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.tasks.TaskRunnable
import com.renvotro.tsd.net.ApiClient
import kotlin.jvm.internal.Ref

/** Счётчики-бейджи вкладок главного меню: количество документов по каждой вкладке. */
object BadgeCounter {

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * LinkedHashSet keeps registration order and holds each listener once.
     */
    val listeners = LinkedHashSet<BadgeListener>()

    /**
     * null means the count is not known yet, which keeps every badge built from it null.
     */
    var receiptUnaddressedCount: Int? = null
    var receiptAddressedCount: Int?   = null
    var shipmentUnaddressedCount: Int? = null
    var shipmentAddressedCount: Int?   = null
    var warehouseAddressedCount: Int?  = null

    /** Счётчик инвентаризационных документов по контексту склада */
    var warehouseCount: Int?           = null

    var lastBurstTime = 0L
    /**
     * True from burst start until the last request completes; blocks overlapping bursts.
     */
    var burstInFlight = false
    /**
     * warehouseGuid|userGuid of the last refresh; a change clears all counts.
     */
    var lastKey = ""
    var addressed = false
    /**
     * Set when a forced refresh arrives mid-burst; replayed once the burst ends.
     */
    var pendingRefresh = false

    /**
     * Вызывается по завершении каждого запроса пачки. Когда завершены все запросы,
     * рассылает бейджи слушателям и выполняет отложенное принудительное обновление.
     */
    fun onRequestCompleted(remaining: Ref.IntRef, prefs: TsdPrefs) {
        // Decrement first, so the last of N completions sees 0; <= 0 also covers a count pushed
        // below zero.
        if (--remaining.element <= 0) {
            burstInFlight = false
            val badges = buildTabBadges()
            // ArrayList copies the set, so listeners changed before the posted task runs do not
            // affect it.
            mainHandler.post(TaskRunnable(ArrayList(listeners), 1, badges))
            if (pendingRefresh) {
                pendingRefresh = false
                // Forced, so the 5-second throttle cannot drop the deferred refresh.
                refresh(prefs.context.applicationContext, true)
            }
        }
    }

    fun buildTabBadges(): TabBadges {
        // A badge stays null until both parts are known: 3 and null give null, 3 and 4 give 7.
        val receipt  = sumIfAllPresent(receiptAddressedCount, receiptUnaddressedCount)
        val shipment = if (addressed)
            sumIfAllPresent(shipmentUnaddressedCount, warehouseAddressedCount)
        else
            sumIfAllPresent(shipmentAddressedCount, shipmentUnaddressedCount)
        return TabBadges(receipt, shipment, warehouseCount)
    }

    /**
     * Принудительно перезапрашивает счётчики после изменения документов на вкладке [tab]
     * (1 — приёмка, 2 — отгрузка, 3 — склад).
     */
    fun invalidateTab(context: Context, tab: Int) {
        // Any tab number, even an unknown one logged as "null", leads to the same forced refresh
        // of all counts.
        Log.d("WHS_Badges", "invalidate ${when (tab) {
            1 -> "RECEIPT"
            2 -> "SHIPMENT"
            3 -> "WAREHOUSE"
            else -> "null"
        }}")
        refresh(context, force = true)
    }

    fun refresh(context: Context, force: Boolean) {
        var forceBurst = force
        val ctx = context.applicationContext
        val prefs = TsdPrefs(ctx)
        // Without a server URL or login nothing is requested and cached counts stay as they are.
        if (prefs.serverUrl.isEmpty()) return
        if (!prefs.isLoggedIn()) return
        addressed = prefs.isWarehouseAddressed
        val key = "${prefs.warehouseGuid}|${prefs.userGuid}"
        // Сменился склад или пользователь — прежние счётчики сбрасываются.
        if (key != lastKey) {
            lastKey = key
            receiptUnaddressedCount = null
            receiptAddressedCount = null
            shipmentUnaddressedCount = null
            shipmentAddressedCount = null
            warehouseAddressedCount = null
            warehouseCount = null
            val addr = prefs.isWarehouseAddressed
            if (addr) {
                receiptUnaddressedCount = null
                receiptAddressedCount = null
                shipmentUnaddressedCount = null
                shipmentAddressedCount = null
                warehouseAddressedCount = null
            } else {
                // In unaddressed mode these two counts get no request of their own, so they start
                // at 0 rather than unknown.
                receiptUnaddressedCount = 0
                receiptAddressedCount = null
                shipmentUnaddressedCount = null
                shipmentAddressedCount = null
                warehouseAddressedCount = 0
            }
            // Posting the cleared badges hides the previous key's numbers at once.
            val badges = buildTabBadges()
            mainHandler.post(TaskRunnable(ArrayList(listeners), 1, badges))
            // A new key must load even inside the 5-second window.
            forceBurst = true
        }
        if (burstInFlight) {
            // Only forced requests are remembered; an unforced one during a burst is dropped.
            if (forceBurst) pendingRefresh = true
            return
        }
        val now = SystemClock.elapsedRealtime()
        // lastBurstTime is in elapsedRealtime ms: last burst at 10_000, now 13_000, gap 3_000 <
        // 5_000, so an unforced refresh returns.
        if (!forceBurst && now - lastBurstTime < 5_000) return
        burstInFlight = true
        lastBurstTime = now
        val remaining = Ref.IntRef()
        val api = ApiClient(prefs)
        val warehouseGuid = prefs.warehouseGuid.takeIf { it.isNotEmpty() }
        val userGuid      = prefs.userGuid.takeIf { it.isNotEmpty() }
        val addr          = prefs.isWarehouseAddressed
        Log.d("WHS_Badges", "burst start (warehouse=$warehouseGuid, addressed=$addr)")
        // Each request adds one to remaining, and its callback receives that same counter.
        remaining.element++
        api.createService().getPurchaseOrders(
            prefs.getDecryptedPref("user_token"),
            warehouseGuid,
            userGuid
        ).enqueue(CountingCallback(remaining, prefs, 0))
        if (addr) {
            remaining.element++
            api.createService().getPlacementOrders(prefs.getDecryptedPref("user_token"), warehouseGuid, null, userGuid)
                .enqueue(CountingCallback(remaining, prefs, 1))
            remaining.element++
            api.createService().getPickingOrders(prefs.getDecryptedPref("user_token"), warehouseGuid, null, userGuid)
                .enqueue(CountingCallback(remaining, prefs, 2))
        } else {
            // Placement and picking are not requested in unaddressed mode, so their counts are
            // fixed at 0.
            receiptUnaddressedCount  = 0
            warehouseAddressedCount  = 0
        }
        remaining.element++
        val docAddrType = if (addr) "ADDRESSED" else "UNADDRESSED"
        api.createService().getAssemblyOrders(prefs.getDecryptedPref("user_token"), warehouseGuid, docAddrType)
            .enqueue(DialogDismissListener(addr, remaining, prefs))
        if (warehouseGuid == null) {
            // With no warehouse no inventory request is made and the warehouse badge shows 0.
            warehouseCount = 0
        } else {
            remaining.element++
            api.createService().getInventoryDocuments(prefs.getDecryptedPref("user_token"), warehouseGuid)
                .enqueue(CountingCallback(remaining, prefs, 3))
        }
        if (remaining.element == 0) burstInFlight = false
    }

    /**
     * null if any value is null, else the sum; with no values the result is 0.
     */
    fun sumIfAllPresent(vararg values: Int?): Int? =
        if (values.any { it == null }) null else values.sumOf { it ?: 0 }
}
