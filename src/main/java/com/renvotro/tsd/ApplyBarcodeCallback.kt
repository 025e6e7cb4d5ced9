package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Ответ сервера на привязку ШК к строке. Успех с номенклатурой → ШК привязан, если номенклатура
 * та же, что у строки; 404 → ШК сохраняется за строкой; иное — ошибка. Все пути снимают «занято».
 */
internal class ApplyBarcodeCallback(
    private val activity: ReceiptItemsActivity,
    private val line: ReceiptItemsActivity.ReceiptLine,
    private val barcode: String
) : Callback<NomenclatureDto?> {

    /**
     * isLoading is cleared before any branch, so the mismatch return also releases the busy state.
     */
    override fun onResponse(call: Call<NomenclatureDto?>, response: Response<NomenclatureDto?>) {
        activity.isLoading = false
        val dto = response.body()
        when {
            response.isSuccessful && dto != null && dto.nomenclatureGuid.isNotEmpty() -> {
                // Сервер нашёл номенклатуру по этому ШК — привязываем, только если это та же
                // номенклатура, что у строки (без учёта регистра).
                if (!dto.nomenclatureGuid.equals(line.dto.nomenclatureGuid, ignoreCase = true)) {
                    // On a mismatch the line keeps its previous barcode and the items cache is not
                    // saved.
                    activity.showToast(activity.getString(R.string.receipt_barcode_nomenclature_mismatch, dto.nomenclatureName))
                    return
                }
                // The barcode is set before refreshing and saving, so both the list and the cache
                // include it.
                line.barcode = barcode
                activity.refreshList()
                activity.saveItemsCache()
                activity.showToast(activity.getString(R.string.barcode_saved))
            }
            // A 404 binds the barcode without any nomenclature comparison.
            response.code() == 404 -> {
                line.barcode = barcode
                activity.refreshList()
                activity.saveItemsCache()
                activity.showToast(activity.getString(R.string.barcode_saved))
            }
            else -> activity.showToast(activity.getString(R.string.receipt_save_failed, activity.apiClient.parseError(response.errorBody()?.string())))
        }
    }

    /**
     * On a transport failure the line's barcode is left unchanged.
     */
    override fun onFailure(call: Call<NomenclatureDto?>, t: Throwable) {
        activity.isLoading = false
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
