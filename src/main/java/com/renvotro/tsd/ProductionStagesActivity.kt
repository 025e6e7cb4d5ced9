/*
 * Shows the production stages for the warehouse saved in preferences and lets the user record
 * output for an item line. onCreate binds the views by hand and starts the first load. loadStages
 * fills the shared stages list that StageAdapter draws, and the loading flag stops a second
 * request while one is still running. Item lines that still have unproduced entries get a click
 * listener. showOutputDialog asks for a quantity and passes it to InputConfirmListener.
 * SendOutputCallback handles the reply by clearing pendingRowKey and reloading, and setLoading
 * switches between the state view and the list.
 */
package com.renvotro.tsd

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import app.prefs.AppPreferences
import app.scan.input.DialogUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.ProductionStageDto
import com.renvotro.tsd.net.ProductionStageItemDto
import com.renvotro.tsd.net.ProductionStagesResponse
import com.renvotro.tsd.net.StageOutputResponse
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.TsdStateView
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import widgets.HeaderBinding
import widgets.ActivityProductionStagesBinding

/**
 * A screen built on BaseScanActivity2 that ignores scanned barcodes and works only through its
 * list and dialogs.
 */
class ProductionStagesActivity : BaseScanActivity2() {

    private lateinit var binding: ActivityProductionStagesBinding
    /**
     * Set in onCreate before any load, so loadStages and the callbacks depend on onCreate having
     * finished without throwing.
     */
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient

    /**
     * Read by position in StageAdapter, and replaced as a whole on each load, so every replacement
     * needs a notifyDataSetChanged for the list to match.
     */
    private var stages: List<ProductionStageDto> = emptyList()
    private val adapter = StageAdapter()

    /**
     * True only while a getProductionStages call is running; both callbacks clear it so a later
     * onResume or retry can load again.
     */
    private var loading = false
    /**
     * Holds the row key of the item whose output is being sent; empty means no output request is in
     * flight.
     */
    var pendingRowKey = ""

    override fun processBarcode(barcode: String) {
        // Штрихкоды на этом экране не используются
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are looked up by hand; a missing one is reported by its resource name
        val root = layoutInflater.inflate(R.layout.activity_production_stages, null, false)
        // missingId always holds the ID being looked up, so the exception at the end names the
        // first view that was not found.
        var missingId = R.id.header
        val header = ViewBindings.findChildViewById<View>(root, missingId)
        if (header != null) {
            HeaderBinding.bind(header)
            missingId = R.id.list
            val list = ViewBindings.findChildViewById<ListView>(root, missingId)
            if (list != null) {
                missingId = R.id.stateView
                val stateView = ViewBindings.findChildViewById<TsdStateView>(root, missingId)
                if (stateView != null) {
                    missingId = R.id.title
                    val title = ViewBindings.findChildViewById<TextView>(root, missingId)
                    if (title != null) {
                        // The cast throws if the layout root is not a LinearLayout.
                        val layout = root as LinearLayout
                        binding = ActivityProductionStagesBinding(layout, list, stateView, title)
                        setContentView(layout)

                        prefs = AppPreferences(this)
                        apiClient = ApiClient(prefs)

                        binding.title.text = getString(R.string.stages_title)
                        updateHeaderViews()
                        binding.list.adapter = adapter

                        // Hides the list and shows a progress message until the first reply
                        // arrives.
                        setLoading(false)
                        binding.stateView.showProgress(getString(R.string.production_stages_loading))
                        // This call sets loading, so the onResume that follows onCreate skips a
                        // duplicate request.
                        loadStages()
                        return
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))
    }

    override fun onResume() {
        super.onResume()
        // Refreshes each time the screen comes back to the front, unless a request is still
        // running.
        if (!loading) loadStages()
    }

    private fun loadStages() {
        val warehouseGuid = prefs.warehouseGuid
        // With no warehouse, nothing is requested: the list is cleared and an empty message is
        // shown. This check comes before the loading guard, so it also runs while a request is
        // running.
        if (warehouseGuid.isEmpty()) {
            stages = emptyList()
            adapter.notifyDataSetChanged()
            setLoading(false)
            binding.stateView.showInfo(
                getString(R.string.state_empty_generic),
                getString(R.string.stage_status_empty)
            )
            return
        }
        // Allows only one request at a time; a reload asked for during a running one, such as from
        // SendOutputCallback, is dropped and not queued.
        if (loading) return
        loading = true

        val api = apiClient.createService()
        api.getProductionStages(prefs.getDecryptedPref("user_token"), warehouseGuid)
            .enqueue(object : Callback<ProductionStagesResponse> {
                override fun onResponse(
                    call: Call<ProductionStagesResponse>,
                    response: Response<ProductionStagesResponse>
                ) {
                    loading = false
                    val data = response.body()
                    // A success code with an empty body goes to the error branch, the same as an
                    // error code.
                    if (response.isSuccessful && data != null) {
                        stages = data.stages
                        adapter.notifyDataSetChanged()
                        if (stages.isEmpty()) {
                            setLoading(false)
                            binding.stateView.showInfo(
                                getString(R.string.state_empty_generic),
                                getString(R.string.stage_status_empty)
                            )
                        } else {
                            // Here true means data is ready: the state view is hidden and the list
                            // is shown.
                            setLoading(true)
                        }
                    } else {
                        stages = emptyList()
                        setLoading(false)
                        // The server's error body is turned into a message by DialogUtils, and the
                        // retry action calls loadStages again.
                        val msg = DialogUtils.serverErrorMessage(
                            this@ProductionStagesActivity,
                            response.errorBody()?.string()
                        )
                        binding.stateView.showError(msg) { loadStages() }
                    }
                }

                override fun onFailure(call: Call<ProductionStagesResponse>, t: Throwable) {
                    loading = false
                    setLoading(false)
                    binding.stateView.showError(
                        DialogUtils.errorMessage(this@ProductionStagesActivity, t)
                    ) { loadStages() }
                }
            })
    }

    /**
     * true hides the state view and shows the list; false only hides the list and leaves the state
     * view to the caller, which then shows progress, info or an error.
     */
    private fun setLoading(isLoading: Boolean) {
        if (isLoading) binding.stateView.hide()
        binding.list.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun showOutputDialog(stage: ProductionStageDto, item: ProductionStageItemDto) {
        // Opens no dialog while pendingRowKey is set, which its field doc ties to an output
        // request in flight.
        if (pendingRowKey.isNotEmpty()) return
        // The field accepts unsigned decimal numbers, starts with the item's quantity and puts the
        // cursor after it.
        val qtyEdit = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(formatQuantity(item.quantity))
            setSelection(text.length)
            requestFocus()
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(formatItemTitle(item))
            .setMessage(getString(R.string.stage_dialog_note, formatQuantity(item.quantity)))
            .setView(DialogUtils.wrapInScrollView(qtyEdit))
            .setPositiveButton(android.R.string.ok, InputConfirmListener(qtyEdit, item, this, stage, 0))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.window?.setSoftInputMode(5)
        dialog.show()
        DialogUtils.fitDialogWidth(dialog)
    }

    /** Result of an output sent by InputConfirmListener; the list is reloaded after either outcome. */
    inner class SendOutputCallback(private val stage: ProductionStageDto) : Callback<StageOutputResponse> {
            override fun onResponse(
                call: Call<StageOutputResponse>,
                response: Response<StageOutputResponse>
            ) {
                // Cleared first in both outcomes, so a new output dialog can open once this reply
                // has arrived.
                pendingRowKey = ""
                if (response.isSuccessful) {
                    // The toast names the stage number returned by the server, and falls back to
                    // the local stage number when the body is missing or its number is empty.
                    val number = response.body()?.stageNumber?.takeIf { it.isNotEmpty() } ?: stage.number
                    Toast.makeText(
                        this@ProductionStagesActivity,
                        getString(R.string.stage_output_saved, number),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val error = response.errorBody()?.string().orEmpty()
                    // A JSON error body gives error_text, or error when that is absent; a body
                    // that isn't JSON is shown as it is. For example, {"error":"x"} gives "x", and
                    // an empty body gives the generic toast.
                    val message = try {
                        val json = JSONObject(error)
                        json.optString("error_text", json.optString("error", ""))
                    } catch (_: Exception) {
                        error
                    }
                    Toast.makeText(
                        this@ProductionStagesActivity,
                        if (message.isBlank()) getString(R.string.production_stages_error_toast)
                        else getString(R.string.production_stages_error_detail_toast, message),
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Reloads so the new actual quantities appear; loadStages drops this call if a
                // load is already running.
                loadStages()
            }

            override fun onFailure(call: Call<StageOutputResponse>, t: Throwable) {
                pendingRowKey = ""
                Toast.makeText(
                    this@ProductionStagesActivity,
                    DialogUtils.errorMessage(this@ProductionStagesActivity, t),
                    Toast.LENGTH_LONG
                ).show()
                loadStages()
            }
    }

    /**
     * Draws one row per stage from the activity's stages list and uses the position as the item
     * ID.
     */
    private inner class StageAdapter : BaseAdapter() {

        override fun getCount(): Int = stages.size
        override fun getItem(position: Int): ProductionStageDto = stages[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row is reused as it is; every field below is written again, so no text
            // from an earlier stage remains.
            val view = convertView ?: LayoutInflater.from(this@ProductionStagesActivity)
                .inflate(R.layout.list_item_production_stage, parent, false)
            val stage = stages[position]

            view.findViewById<TextView>(R.id.number).text =
                stage.number + "  " + formatStageDate(stage.date)
            view.findViewById<TextView>(R.id.stage_name).text = stage.stageName
            view.findViewById<TextView>(R.id.quantity).text = getString(
                R.string.stage_quantity_format,
                formatQuantity(stage.quantityPlan),
                formatQuantity(stage.quantityFact)
            )

            // Each stage row gets the accent color and the ready status text, whatever the stage
            // data holds.
            val accentColor = ContextCompat.getColor(this@ProductionStagesActivity, R.color.accent)
            ViewCompat.setBackgroundTintList(
                view.findViewById<View>(R.id.statusEdge),
                ColorStateList.valueOf(accentColor)
            )
            view.findViewById<TextView>(R.id.status).apply {
                text = getString(R.string.stage_status_ready)
                setTextColor(accentColor)
            }

            bindItemLines(view.findViewById(R.id.itemContainer), view.findViewById(R.id.lineHeader), stage)
            return view
        }

        /**
         * Merges items whose nomenclature, characteristic and series GUIDs match without regard to
         * case. quantity adds up all items in a group, amount adds up only the produced ones, and
         * sibling is the first unproduced item. For example, three items of 2 (produced), 3 (not
         * produced) and 1 (produced) show 6 planned and 3 actual, and the click goes to the 3
         * item.
         */
        private fun bindItemLines(container: LinearLayout, headerView: View, stage: ProductionStageDto) {
            // Cleared first because a recycled row can still hold the lines of another stage.
            container.removeAllViews()
            val grouped = stage.items.groupBy {
                "${it.nomenclatureGuid.lowercase()}|${it.characteristicGuid.lowercase()}|${it.seriesGuid.lowercase()}"
            }.map { (_, group) ->
                StageSummary(
                    representative = group.first(),
                    sibling = group.firstOrNull { !it.produced },
                    quantity = group.sumOf { it.quantity },
                    amount = group.filter { it.produced }.sumOf { it.quantity }
                )
            }

            // The column header is hidden when the stage has no items.
            headerView.visibility = if (grouped.isEmpty()) View.GONE else View.VISIBLE
            val inflater = LayoutInflater.from(this@ProductionStagesActivity)
            val activeColor = ContextCompat.getColor(this@ProductionStagesActivity, R.color.primary)
            val mutedColor = ContextCompat.getColor(this@ProductionStagesActivity, R.color.muted)

            grouped.forEach { row ->
                val line = inflater.inflate(R.layout.list_item_production_stage_item, container, false)
                line.findViewById<TextView>(R.id.item_title).text = formatItemTitle(row.representative)
                line.findViewById<TextView>(R.id.item_planned).text = formatQuantity(row.quantity)
                line.findViewById<TextView>(R.id.item_actual).apply {
                    text = formatQuantity(row.amount)
                    val sibling = row.sibling
                    // The actual value is clickable only while its group has an unproduced item,
                    // and the listener gets the stage and that item. Fully produced groups are
                    // shown muted and have no listener.
                    if (sibling != null) {
                        setTextColor(activeColor)
                        isClickable = true
                        setOnClickListener(ActionClickListener2(this@ProductionStagesActivity, stage, sibling, 0))
                    } else {
                        setTextColor(mutedColor)
                        isClickable = false
                        setOnClickListener(null)
                    }
                }
                container.addView(line)
            }
        }

        /**
         * Keeps the first 16 characters; a shorter string is shown whole.
         */
        private fun formatStageDate(date: String): String =
            if (date.length >= 16) date.substring(0, 16) else date
    }

    companion object {
        /**
         * Builds the nomenclature name followed by the characteristic and series in brackets,
         * dropping blank parts. For example, name Bolt, characteristic M6 and series number S1
         * with an empty expiration give "Bolt [M6, S1]". Adding expiration E gives "Bolt [M6, S1 ·
         * E]", and with no attributes the result is just "Bolt".
         */
        private fun formatItemTitle(item: ProductionStageItemDto): String {
            val parts = buildList {
                add(item.nomenclatureName)
                val attributes = listOf(
                    item.characteristic,
                    if (item.seriesNumber.isNotEmpty() && item.seriesExpiration.isNotEmpty())
                        "${item.seriesNumber} · ${item.seriesExpiration}"
                    else item.seriesNumber.ifEmpty { item.seriesExpiration }
                )
                    .filterNot { it.isBlank() }
                    .joinToString(", ")
                if (!attributes.isBlank()) add("[$attributes]")
            }
            // Drops a blank name, so the title doesn't start with a space.
            return parts.filter { it.isNotBlank() }.joinToString(" ")
        }

        /**
         * A whole number is shown without a decimal part: 5.0 gives "5" and 2.5 gives "2.5".
         * Values outside the Long range fail the comparison and print in Double form, so 1e20
         * gives "1.0E20".
         */
        private fun formatQuantity(value: Double): String =
            if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
    }
}
