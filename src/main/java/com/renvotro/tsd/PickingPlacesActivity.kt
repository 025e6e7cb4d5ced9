/*
 * Shows the picking places of one order and offers two actions on them: creating and printing
 * place labels, and booking a DL preorder for a chosen number of places. The order GUID comes from
 * the intent, and loadPlaces fetches the places, fills the adapter, builds the header and decides
 * whether the DL button is shown. Both actions take the picking GUID from the last successful
 * load, so they only work after one. Each network call has its own busy flag, set here and cleared
 * by the separate callback classes, which also reload the list after a successful action.
 */
package com.renvotro.tsd

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.DlPreorderRequest
import com.renvotro.tsd.net.PickingPlaceDto
import com.renvotro.tsd.net.PickingPlacesResponse
import com.renvotro.tsd.scan.BaseScanActivity2
import databinding.ActivityPickingPlacesBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.prefs.AppPreferences
import app.scan.input.DialogUtils

/**
 * Показва списъка места за дадена поръчка. Приема order_guid
 * в intent.extra.
 */
class PickingPlacesActivity : BaseScanActivity2() {

    lateinit var binding: ActivityPickingPlacesBinding
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient

    /**
     * Stays empty when the intent has no order_guid, and loadPlaces then shows the empty block
     * instead of sending a request.
     */
    var orderGuid: String = ""

    /**
     * Last successful load; its pickingGuid is what createPlaces and showQuantityDialog send, and
     * it stays null until the first load succeeds.
     */
    var lastResponse: PickingPlacesResponse? = null

    /**
     * Blocks a second concurrent load; set before the request and cleared in both callbacks.
     */
    var loading: Boolean = false

    // Е изпратена create-places заявка, в очакване на отговор.
    var submitting: Boolean = false

    // Е изпратена booking заявка за DL, в очакване на отговор.
    var sendingDlPreorder: Boolean = false

    /**
     * Backing list read directly by PlaceAdapter, so every replacement must be followed by
     * notifyDataSetChanged.
     */
    var places: List<PickingPlaceDto> = emptyList()

    val adapter = PlaceAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPickingPlacesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs     = AppPreferences(this)
        apiClient = ApiClient(prefs)

        orderGuid = intent.getStringExtra("order_guid") ?: ""
        // The header text comes from a string resource, not from the order data.
        val barcodeLabel = getString(R.string.pref_scanner_enabled_sm)
        binding.tsdHeader.setText(barcodeLabel)
        updateHeaderViews()

        binding.placesList.adapter = adapter
        // Row clicks and the DL button are handed to separate listener objects that receive this
        // activity.
        binding.placesList.onItemClickListener = ItemClickRouter(this, 14)

        binding.printButton.setOnClickListener { createPlaces() }
        binding.dlPreorderButton.setOnClickListener(PickingPlacesClickListener(this, 0))

        // The list stays hidden behind the progress state until the first response decides between
        // the list, the empty block or an error.
        setListVisible(false)
        binding.tsdState.showProgress(getString(R.string.ready_to_ship_boxes_loading))

        loadPlaces()
    }

    override fun onResume() {
        super.onResume()
        // After onCreate the first onResume finds loading still true because of the request just
        // sent, so it is skipped; later resumes reload the places.
        if (!loading) loadPlaces()
    }

    /**
     * Scanned barcodes are ignored on this screen.
     */
    override fun processBarcode(barcode: String) {}

    /**
     * Пита за броя места и изпраща DL preorder за текущия picking GUID.
     */
    fun showQuantityDialog() {
        // The check is on submitting, the create-places flag; sendDlPreorder has its own guard
        // against repeated sends.
        if (submitting) return
        val guid = lastResponse?.pickingGuid.orEmpty()
        if (guid.isEmpty()) {
            Toast.makeText(this, R.string.picking_guid_feedback, Toast.LENGTH_LONG).show()
            return
        }

        val editText = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("1")
            setSelection(text.length)
            requestFocus()
        }

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dlog_amount_pallet)
            .setMessage(R.string.dl_quantity_prompt)
            .setView(editText)
            .setPositiveButton(R.string.bt_yes_yes) { _, _ ->
                val qty = editText.text?.toString()?.trim()?.toIntOrNull()
                // Blank, non-numeric, zero or negative input is rejected with a toast; for example
                // "3" sends a preorder for three places, while "0" sends nothing.
                if (qty == null || qty < 1) {
                    Toast.makeText(this, R.string.dl_quantity_invalid, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                sendDlPreorder(guid, qty)
            }
            .setNegativeButton(R.string.apply_no, null)
            .create()

        // Keeps the soft keyboard open so the number can be typed as soon as the dialog appears.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED
        )
        dialog.show()
        // Called after show, once the dialog has its window.
        DialogUtils.fitDialogWidth(dialog)
    }

    fun loadPlaces() {
        if (orderGuid.isEmpty()) {
            setListVisible(false)
            binding.tsdState.showFullBlock(
                title = getString(R.string.state_empty_generic),
                message = getString(R.string.error_empty_feedback)
            )
            return
        }
        if (loading) return
        loading = true

        val token = prefs.getDecryptedPref("user_token")

        apiClient.createService().getPickingPlaces(token, orderGuid)
            .enqueue(object : Callback<PickingPlacesResponse> {
                override fun onResponse(call: Call<PickingPlacesResponse>, response: Response<PickingPlacesResponse>) {
                    loading = false
                    val body = response.body()
                    // A 2xx response without a body is handled as an error.
                    if (response.isSuccessful && body != null) {
                        lastResponse = body
                        places = body.places
                        adapter.notifyDataSetChanged()

                        val head = getString(
                            R.string.picking_places_header,
                            body.orderNumber,
                            body.orderDate,
                            body.counterpartLine
                        )
                        binding.placesHeader.text = head
                        binding.placesHeader.visibility = android.view.View.VISIBLE
                        // A missing dlPreorder block counts as unavailable, so the button is
                        // hidden.
                        setDlPreorderVisible(lastResponse?.dlPreorder?.available == true)

                        // A successful response with no places shows the empty block, while the
                        // header and DL button stay as set above.
                        if (places.isEmpty()) {
                            setListVisible(false)
                            binding.tsdState.showFullBlock(
                                title = getString(R.string.state_empty_generic),
                                message = getString(R.string.error_empty_feedback)
                            )
                        } else {
                            setListVisible(true)
                        }
                    } else {
                        setListVisible(false)
                        setDlPreorderVisible(false)
                        val msg = DialogUtils.serverErrorMessage(this@PickingPlacesActivity, response.errorBody()?.string())
                        // The retry action calls loadPlaces again, which the cleared loading flag
                        // allows.
                        binding.tsdState.showError(msg) { loadPlaces() }
                    }
                }

                override fun onFailure(call: Call<PickingPlacesResponse>, t: Throwable) {
                    loading = false
                    setListVisible(false)
                    setDlPreorderVisible(false)
                    val msg = DialogUtils.errorMessage(this@PickingPlacesActivity, t)
                    binding.tsdState.showError(msg) { loadPlaces() }
                }
            })
    }

    // Показва/скрива бутона за DL preorder; когато е видим, двата бутона делят реда поравно.
    fun setDlPreorderVisible(visible: Boolean) {
        binding.dlPreorderButton.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
        // When visible, both buttons get width 0 and weight 1, so each takes half of the row; when
        // hidden, the print button goes back to wrap_content with weight 0.
        val width = if (visible) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        val weight = if (visible) 1.0f else 0.0f
        for (button in listOf(binding.printButton, binding.dlPreorderButton)) {
            // Assumes both buttons sit directly in a LinearLayout; any other parent makes this
            // cast throw.
            val params = button.layoutParams as LinearLayout.LayoutParams
            params.width = width
            params.weight = weight
            button.layoutParams = params
        }
    }

    // Показва/скрива списъка; при показване скрива и TsdStateView.
    fun setListVisible(visible: Boolean) {
        // Hiding the list leaves the state view alone, so callers that hide it show an empty block
        // or an error next.
        if (visible) binding.tsdState.hide()
        binding.placesList.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
    }

    fun createPlaces() {
        if (submitting) return
        val guid = lastResponse?.pickingGuid.orEmpty()
        if (guid.isEmpty()) {
            Toast.makeText(this, R.string.picking_guid_feedback, Toast.LENGTH_LONG).show()
            return
        }

        // The disabled button and the flag prevent double submission until
        // PickingPlacesActivityCreatePlacesCallback re-enables both.
        submitting = true
        binding.printButton.isEnabled = false
        val token = prefs.getDecryptedPref("user_token")

        // Sent with forceZone = false; the response handling, label printing and reload happen in
        // the callback.
        apiClient.createService().createPlacesToRequest(guid, forceZone = false, token = token)
            .enqueue(PickingPlacesActivityCreatePlacesCallback(this))
    }

    /**
     * @param realizationRequestGuid picking GUID.
     * @param placeQuantity          брой места.
     */
    fun sendDlPreorder(realizationRequestGuid: String, placeQuantity: Int) {
        // The flag is cleared only in PickingPlacesActivitySendDlPreorderCallback, on both success
        // and failure.
        if (sendingDlPreorder) return
        sendingDlPreorder = true

        val token = prefs.getDecryptedPref("user_token")
        val request = DlPreorderRequest(
            realizationRequestGuid = realizationRequestGuid,
            placeQuantity = placeQuantity
        )

        apiClient.createService().postDlPreorder(token, request)
            .enqueue(PickingPlacesActivitySendDlPreorderCallback(this))
    }

    /**
     * Reads the activity's places directly, so it always reflects the current list after
     * notifyDataSetChanged.
     */
    inner class PlaceAdapter : BaseAdapter() {
        override fun getCount(): Int = places.size
        override fun getItem(position: Int): PickingPlaceDto = places[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses convertView when the list supplies one and inflates a new row otherwise.
            val view = convertView ?: LayoutInflater.from(this@PickingPlacesActivity)
                .inflate(R.layout.picking_place_row, parent, false)
            val place = places[position]

            // Every row gets the same green accent and "done" status, whatever the place data
            // holds.
            val statusColor = ContextCompat.getColor(this@PickingPlacesActivity, R.color.play_green)

            view.findViewById<View>(R.id.statusEdge).also { accent ->
                ViewCompat.setBackgroundTintList(accent, ColorStateList.valueOf(statusColor))
            }

            val statusView = view.findViewById<TextView>(R.id.rowStatus)
            statusView.text = getString(R.string.places_status_done)
            statusView.setTextColor(statusColor)

            // Shows the place number against the list size, e.g. place 2 of 5 when five places are
            // loaded.
            view.findViewById<TextView>(R.id.rowOrder).text =
                getString(R.string.places_row_format, place.number, places.size)
            val qtyView = view.findViewById<TextView>(R.id.rowQty)
            qtyView.visibility = android.view.View.GONE

            return view
        }
    }

    companion object {
        const val INDEX_FIRST = 0
    }
}
