/*
 * Runs a stock transfer between two warehouses on top of the shared scanning screen. setupViews
 * loads the warehouse list and preselects the configured warehouse as the source. The pick buttons
 * set the source and destination, and once both are set the saved lines for that pair replace the
 * ones shown. Submitting checks the pair, posts a TransferRequest and, on success, clears the
 * lines.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.Toast
import com.renvotro.tsd.net.OperationResponse
import com.renvotro.tsd.net.TransferRequest
import com.renvotro.tsd.net.WarehouseDto
import com.renvotro.tsd.scan.BaseScanActivity
import com.renvotro.tsd.scan.ScannedLine
import picker.FeedbackBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.errorMessage
import app.scan.input.serverErrorMessage

class TransferActivity : BaseScanActivity() {

    lateinit var picker: FeedbackBinding
    var warehouses: List<WarehouseDto> = emptyList()
    /**
     * Null until chosen, or until the loaded list contains scanPrefs.warehouseGuid, which presets
     * the source.
     */
    var fromWarehouse: WarehouseDto? = null
    var toWarehouse: WarehouseDto? = null

    override fun getPrefsKey(): String? {
        val from = fromWarehouse?.warehouseGuid
        val to = toWarehouse?.warehouseGuid
        // Saved lines are keyed per ordered pair: source A and destination B give transfer_A_B,
        // which is distinct from transfer_B_A. The key is null while either side is unset.
        if (from != null && to != null) return "transfer_${from}_$to"
        return null
    }

    override fun setupViews() {
        binding.titleView.text = getString(R.string.transfer_movement)
        updateHeaderViews()
        binding.actionButton.text = getString(R.string.transfer)

        binding.pickerRow.visibility = View.VISIBLE

        picker = FeedbackBinding(this, scanPrefs, apiClient)

        binding.fromButton.text = getString(R.string.warehouse)
        binding.toButton.text = getString(R.string.destination_warehouse)

        binding.fromButton.setOnClickListener(TransferPickClickListener(this, 0))
        binding.toButton.setOnClickListener(TransferPickClickListener(this, 1))

        // Loading stays on until one of the two callback methods runs.
        setLoading(true)
        picker.loadWarehouses(object : WarehouseCallback {
            override fun onWarehousesLoaded(list: List<WarehouseDto>) {
                setLoading(false)
                warehouses = list
                val mainWh = list.find { it.warehouseGuid == scanPrefs.warehouseGuid }
                // The preset is skipped if a source was already picked before the list arrived.
                if (mainWh != null && fromWarehouse == null) {
                    fromWarehouse = mainWh
                    binding.fromButton.text = mainWh.warehouseName
                }
                announce(getString(R.string.scan_hint))
            }

            override fun onWarehousesError(message: String) {
                setLoading(false)
                announce(message)
            }
        })
    }

    /** The pair is chosen: the lines saved for it replace those shown. */
    fun onBothWarehousesSelected() {
        // The list is emptied before loading so that lines scanned for the previous pair do not
        // mix with those of the new one.
        scannedLines.clear()
        refreshAdapter()
        loadSavedLines()
    }

    /**
     * Both warehouses must be set and must differ; if either check fails, a toast appears and
     * nothing is sent.
     */
    override fun onLinesLoaded(lines: ArrayList<ScannedLine>) {
        val from = fromWarehouse
        val to = toWarehouse
        if (from == null || to == null) {
            Toast.makeText(this, getString(R.string.transfer_select_warehouses), Toast.LENGTH_LONG).show()
            return
        }

        if (from.warehouseGuid == to.warehouseGuid) {
            Toast.makeText(this, getString(R.string.transfer_same_warehouse), Toast.LENGTH_LONG).show()
            return
        }

        // The button shows loading until onResponse or onFailure turns it off.
        setButtonLoading(true)
        val request = TransferRequest(
            fromWarehouseGuid = from.warehouseGuid,
            toWarehouseGuid = to.warehouseGuid,
            items = lines.map { it.toOperationItem() }
        )

        apiClient.createService().postTransfer(
            scanPrefs.getDecryptedPref("user_token"), request
        ).enqueue(object : Callback<OperationResponse> {
            override fun onResponse(call: Call<OperationResponse>, response: Response<OperationResponse>) {
                setButtonLoading(false)
                val body = response.body()
                // Success needs both a 2xx status and a parsed body; a 2xx response with no body
                // goes to the error branch.
                if (response.isSuccessful && body != null) {
                    Toast.makeText(this@TransferActivity,
                        getString(R.string.transfer_success, body.transferNumber), Toast.LENGTH_LONG).show()
                    scannedLines.clear()
                    refreshAdapter()
                    clearSaved()
                    showInfoState(getString(R.string.transfer_success, body.transferNumber))
                } else {
                    // The raw error body may be null when the response carries none, and either
                    // way it is handed to serverErrorMessage.
                    val errorBody = response.errorBody()?.string()
                    showErrorState(serverErrorMessage(this@TransferActivity, errorBody))
                }
            }
            override fun onFailure(call: Call<OperationResponse>, t: Throwable) {
                setButtonLoading(false)
                showErrorState(errorMessage(this@TransferActivity, t))
            }
        })
    }
}
