/*
 * Handles one assembly-order reply in a badge burst. A successful body sets BadgeCounter's two
 * shipment counts. Either outcome then calls BadgeCounter.onRequestCompleted with the shared
 * remaining counter and prefs.
 */
package app.prefs

import com.renvotro.tsd.net.AssemblyOrdersResponse
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Counts the assembly orders of a badge burst: an addressed warehouse asks for its addressed
 * orders and an unaddressed one for its unaddressed orders; the list not asked for counts 0.
 */
class DialogDismissListener(
    private val addressed: Boolean,
    private val remaining: Ref.IntRef,
    private val prefs: TsdPrefs,
) : Callback<AssemblyOrdersResponse> {

    override fun onResponse(call: Call<AssemblyOrdersResponse>, response: Response<AssemblyOrdersResponse>) {
        val body = response.body()
        // As with the other counts, a failed reply keeps the previous values.
        if (response.isSuccessful && body != null) {
            // Exactly one count comes from the reply. For example, addressed with 4 warehouses
            // gives 4 and 0.
            BadgeCounter.shipmentAddressedCount = if (addressed) body.addressedWarehouses.size else 0
            BadgeCounter.shipmentUnaddressedCount = if (addressed) 0 else body.unaddressedWarehouses.size
        }
        BadgeCounter.onRequestCompleted(remaining, prefs)
    }

    /**
     * A failed call still reports completion, just as a reply does.
     */
    override fun onFailure(call: Call<AssemblyOrdersResponse>, t: Throwable) {
        BadgeCounter.onRequestCompleted(remaining, prefs)
    }
}
