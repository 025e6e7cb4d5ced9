package picker

import android.app.Activity
import app.prefs.TsdPrefs
import app.scan.input.errorMessage
import app.scan.input.serverErrorMessage
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.WarehouseCallback
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.WarehouseDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Warehouse picker of the transfer and inventory screens: loads the warehouses and lets the user choose one. */
class FeedbackBinding(private val activity: Activity, private val prefs: TsdPrefs, private val apiClient: ApiClient) {

    fun loadWarehouses(callback: WarehouseCallback) {
        apiClient.createService().getWarehouses(prefs.getDecryptedPref("user_token"))
            .enqueue(object : Callback<List<WarehouseDto>> {
                override fun onResponse(call: Call<List<WarehouseDto>>, response: Response<List<WarehouseDto>>) {
                    val list = response.body()
                    if (response.isSuccessful && list != null) callback.onWarehousesLoaded(list)
                    else callback.onWarehousesError(serverErrorMessage(activity, response.errorBody()?.string()))
                }

                override fun onFailure(call: Call<List<WarehouseDto>>, t: Throwable) {
                    callback.onWarehousesError(errorMessage(activity, t))
                }
            })
    }

    /** A list of the warehouses under [title]; the chosen one goes to [onSelected]. */
    fun show(title: String, warehouses: List<WarehouseDto>, onSelected: (WarehouseDto) -> Unit) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setItems(warehouses.map { it.warehouseName }.toTypedArray()) { _, which -> onSelected(warehouses[which]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
