/*
 * Lists the inventory documents of the warehouse stored in AppPreferences and reloads them each
 * time the screen returns to the foreground. loadDocuments is the single entry point: it checks
 * for a warehouse, sets the loading flag and enqueues the request. The callback clears the flag,
 * then switches between the list and the state view through setListVisible. The loading flag is
 * what stops onCreate and the onResume that follows it from issuing two overlapping requests. Rows
 * are rendered by the inner DocumentAdapter, which reads the documents field live.
 */
package com.renvotro.tsd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.prefs.AppPreferences
import app.scan.input.DialogUtils
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.InventoryDocumentDto
import com.renvotro.tsd.net.InventoryDocumentsResponse
import com.renvotro.tsd.scan.BaseScanActivity2
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import widgets.ActivityInventoryDocumentsBinding

class InventoryDocumentsActivity : BaseScanActivity2() {

    lateinit var binding: ActivityInventoryDocumentsBinding
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient
    /**
     * Set just before a request is enqueued and cleared first thing in both callbacks, so neither
     * a failed nor a successful call leaves it stuck.
     */
    var loading = false
    var documents: List<InventoryDocumentDto> = emptyList()
    val adapter = DocumentAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInventoryDocumentsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        binding.title.text = getString(R.string.title_inventory_docs)
        updateHeaderViews()

        binding.list.adapter = adapter
        binding.list.onItemClickListener = ItemClickRouter(this, 10)

        // The list stays hidden behind the progress state until the first response decides what to
        // show.
        setListVisible(false)
        binding.state.showProgress(getString(R.string.inventory_documents_loading))

        loadDocuments()
    }

    override fun onResume() {
        super.onResume()
        // Refresh only when not already loading
        if (!loading) loadDocuments()
    }

    fun loadDocuments() {
        val warehouseGuid = prefs.warehouseGuid
        // Without a selected warehouse no request is made and the hint is shown instead; this
        // check comes before the loading guard, so the hint appears even while an earlier request
        // is pending.
        if (warehouseGuid.isEmpty()) {
            setListVisible(false)
            binding.state.showInfo(getString(R.string.state_empty_generic), getString(R.string.hint_inventory_docs))
            return
        }

        // Also stops the retry action of the error view from starting a second request while one
        // is in flight.
        if (loading) return
        loading = true

        apiClient.createService()
            .getInventoryDocuments(prefs.getDecryptedPref("user_token"), warehouseGuid)
            .enqueue(object : Callback<InventoryDocumentsResponse> {
                override fun onResponse(
                    call: Call<InventoryDocumentsResponse>,
                    response: Response<InventoryDocumentsResponse>
                ) {
                    loading = false
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        documents = body.documents
                        adapter.notifyDataSetChanged()
                        // A successful but empty result shows the same empty state and hint as the
                        // no-warehouse case.
                        if (documents.isEmpty()) {
                            setListVisible(false)
                            binding.state.showInfo(getString(R.string.state_empty_generic), getString(R.string.hint_inventory_docs))
                        } else {
                            setListVisible(true)
                        }
                    } else {
                        setListVisible(false)
                        // The retry action calls loadDocuments again, which rechecks the warehouse
                        // before requesting.
                        binding.state.showError(
                            DialogUtils.serverErrorMessage(this@InventoryDocumentsActivity, response.errorBody()?.string())
                        ) { loadDocuments() }
                    }
                }

                override fun onFailure(call: Call<InventoryDocumentsResponse>, t: Throwable) {
                    loading = false
                    setListVisible(false)
                    binding.state.showError(DialogUtils.errorMessage(this@InventoryDocumentsActivity, t)) { loadDocuments() }
                }
            })
    }

    /**
     * Only showing the list hides the state view; every caller that passes false then shows a
     * progress, info or error state itself.
     */
    fun setListVisible(visible: Boolean) {
        if (visible) binding.state.hide()
        binding.list.visibility = if (visible) View.VISIBLE else View.GONE
    }

    inner class DocumentAdapter : BaseAdapter() {
        override fun getCount() = documents.size
        override fun getItem(position: Int) = documents[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(this@InventoryDocumentsActivity)
                .inflate(R.layout.list_item_inventory_document, parent, false)
            val doc = documents[position]
            view.findViewById<TextView>(R.id.number).text = doc.number
            view.findViewById<TextView>(R.id.date).text = formatDocDate(doc.date)
            val tvRoom = view.findViewById<TextView>(R.id.room)
            // Visibility is set in both branches because a recycled row may still carry the
            // visibility of the document it showed before.
            if (doc.room.isNotEmpty()) { tvRoom.text = doc.room; tvRoom.visibility = View.VISIBLE }
            else tvRoom.visibility = View.GONE
            view.findViewById<TextView>(R.id.status).apply {
                text = doc.status
                // Only the first colour of the pair is applied, as the status text colour.
                setTextColor(ContextCompat.getColor(this@InventoryDocumentsActivity, statusColors(doc.status).first))
            }
            return view
        }

        /**
         * The same 16-character cut as on the details screen: longer strings are truncated and
         * shorter ones are kept as they are.
         */
        private fun formatDocDate(iso: String) = if (iso.length >= 16) iso.substring(0, 16) else iso

        /**
         * Three exact status labels get their own colours; any other text, including an empty one,
         * falls back to ink_bright and palette_coastal_mist.
         */
        private fun statusColors(status: String): Pair<Int, Int> = when (status) {
            "В работе"         -> Pair(R.color.accent_teal, R.color.palette_onyx_soft)
            "Подготовлено"     -> Pair(R.color.status_prepared, R.color.palette_time_bud)
            "Отменен"          -> Pair(R.color.palette_tel_yellow, R.color.status_cancelled_bg)
            else               -> Pair(R.color.ink_bright,      R.color.palette_coastal_mist)
        }
    }
}
