/*
 * Retrofit callback for the packing-box lookup. A successful response with a body is handed to the
 * activity's applyPackingBox. An HTTP error, an empty body or a network failure shows a message
 * and then calls resetInput.
 */
package com.renvotro.tsd

import app.scan.input.DialogUtils
import com.renvotro.tsd.net.PackingBoxDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Ответ на запрос упаковки. Успех — [applyPackingBox]; иначе сообщение сервера
 * и сброс ввода.
 */
class PackScanCallback(
    private val activity: CellInventoryActivity,
) : Callback<PackingBoxDto> {
    override fun onResponse(call: Call<PackingBoxDto>, response: Response<PackingBoxDto>) {
        activity.setLoading(false)
        val dto = response.body()
        if (response.isSuccessful && dto != null) {
            activity.applyPackingBox(dto)
        } else {
            activity.showMessage(DialogUtils.serverErrorMessage(activity, response.errorBody()?.string()))
            // Both failure paths here call resetInput after the message, unlike the other lookup
            // callbacks.
            activity.resetInput()
        }
    }

    override fun onFailure(call: Call<PackingBoxDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showMessage(DialogUtils.errorMessage(activity, t))
        activity.resetInput()
    }
}
