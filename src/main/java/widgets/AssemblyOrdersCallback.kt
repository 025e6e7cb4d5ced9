/*
 * Retrofit calls one of these two methods per request; each ends in the handler, either with a
 * toast or with openAssemblyItems, so the scan always gets an outcome.
 */
package widgets

import com.renvotro.tsd.R
import com.renvotro.tsd.net.AssemblyOrdersResponse
import com.renvotro.tsd.scan.ScanHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Assembly orders fetched before a scanned order opens: the order goes with its current comment, an
 * order another user is assembling stays closed, and without the list it opens as scanned.
 */
class AssemblyOrdersCallback(
    private val userGuid: String,
    private val handler: ScanHandler,
    private val orderGuid: String,
    private val orderTitle: String,
) : Callback<AssemblyOrdersResponse> {

    override fun onResponse(call: Call<AssemblyOrdersResponse>, response: Response<AssemblyOrdersResponse>) {
        val body = response.body()
        // An error status or missing body gives no order, so it opens without a comment as on
        // failure; otherwise the first case-insensitive match across addressed, then unaddressed,
        // lists is used.
        val order = if (response.isSuccessful && body != null) {
            (body.addressedWarehouses + body.unaddressedWarehouses)
                .firstOrNull { it.orderGuid.equals(orderGuid, ignoreCase = true) }
        } else null
        // An empty executorGuid means nobody holds the order, and the executor comparison ignores
        // case.
        if (order != null && order.executorGuid.isNotEmpty() && !order.executorGuid.equals(userGuid, ignoreCase = true)) {
            handler.showToast(handler.appContext.getString(R.string.picking_taken_by_other))
            return
        }
        handler.openAssemblyItems(orderGuid, orderTitle, order?.comment)
    }

    override fun onFailure(call: Call<AssemblyOrdersResponse>, t: Throwable) {
        handler.openAssemblyItems(orderGuid, orderTitle, null)
    }
}
