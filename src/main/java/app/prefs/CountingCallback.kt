package app.prefs

import com.renvotro.tsd.net.InventoryDocumentsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Колбэки запросов счётчиков документов: при успехе сохраняют количество, затем отмечают завершение запроса. */
class CountingCallback(private val resultRef: kotlin.jvm.internal.m_2, private val owner: TsdPrefs, private val kind: Int) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
      when (kind) {
        // A count is stored only for a successful response with a non-null body; otherwise the
        // previous count stays.
        0 -> { val body = response.body() as List<*>?; if (response.isSuccessful && body != null) receiptAddressedCount = body.size; onRequestCompleted(resultRef, owner) }
        1 -> { val body = response.body() as List<*>?; if (response.isSuccessful && body != null) receiptUnaddressedCount = body.size; onRequestCompleted(resultRef, owner) }
        2 -> { val body = response.body() as List<*>?; if (response.isSuccessful && body != null) warehouseAddressedCount = body.size; onRequestCompleted(resultRef, owner) }
        else -> { val body = response.body() as InventoryDocumentsResponse?; if (response.isSuccessful && body != null) warehouseCount = body.documents.size; onRequestCompleted(resultRef, owner) }
        }
    }
    /**
     * Completion is signalled on failure too, so every request reports completion whether it
     * succeeded or not.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        onRequestCompleted(resultRef, owner)
    }
}
