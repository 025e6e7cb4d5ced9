/*
 * Retrofit callback that turns one count request into a BadgeCounter update. kind picks which
 * counter gets the size of the response list, and any other kind reads the documents list of an
 * InventoryDocumentsResponse instead. Both the success path and the failure path end in
 * onRequestCompleted with the same resultRef and owner.
 */
package app.prefs

import app.prefs.BadgeCounter.onRequestCompleted
import app.prefs.BadgeCounter.receiptAddressedCount
import app.prefs.BadgeCounter.receiptUnaddressedCount
import app.prefs.BadgeCounter.warehouseAddressedCount
import app.prefs.BadgeCounter.warehouseCount
import com.renvotro.tsd.net.InventoryDocumentsResponse
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Колбэки запросов счётчиков документов: при успехе сохраняют количество, затем отмечают завершение запроса. */
class CountingCallback<T>(private val resultRef: Ref.IntRef, private val owner: TsdPrefs, private val kind: Int) : Callback<T> {
    /**
     * A non-successful response or a null body leaves the counter unchanged but still reports
     * completion, so completion is reported once for each response.
     */
    override fun onResponse(call: Call<T>, response: Response<T>) {
      when (kind) {
        0 -> { val body = response.body() as List<*>?; if (response.isSuccessful && body != null) receiptAddressedCount = body.size; onRequestCompleted(resultRef, owner) }
        1 -> { val body = response.body() as List<*>?; if (response.isSuccessful && body != null) receiptUnaddressedCount = body.size; onRequestCompleted(resultRef, owner) }
        2 -> { val body = response.body() as List<*>?; if (response.isSuccessful && body != null) warehouseAddressedCount = body.size; onRequestCompleted(resultRef, owner) }
        else -> { val body = response.body() as InventoryDocumentsResponse?; if (response.isSuccessful && body != null) warehouseCount = body.documents.size; onRequestCompleted(resultRef, owner) }
        }
    }
    /**
     * Failures also report completion and leave every counter value untouched.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        onRequestCompleted(resultRef, owner)
    }
}
