/*
 * Shows one inventory document fetched from the server by the guid passed in the launching intent.
 * onCreate sets up the binding and the ApiClient, shows a progress state, and enqueues a single
 * request authorised with the decrypted user_token preference. Its callback either fills the
 * number, date and item list or closes the screen with a toast. The inner ItemAdapter reads the
 * activity's items field directly, so the callback only has to swap that list and call
 * notifyDataSetChanged. Each row's name line is built as styled text that can end with a coloured
 * series note and a coloured signed diff value.
 */
package com.renvotro.tsd

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.prefs.AppPreferences
import app.scan.input.DialogUtils
import bindings.ActivityInventoryDocumentDetailsBinding
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.InventoryDocumentDetailsDto
import com.renvotro.tsd.net.InventoryDocumentItemDto
import com.renvotro.tsd.scan.BaseScanActivity2
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InventoryDocumentDetailsActivity : BaseScanActivity2() {

    lateinit var binding: ActivityInventoryDocumentDetailsBinding
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient
    /**
     * Replaced wholesale by the request callback; it starts empty so the adapter reports zero rows
     * until the response arrives.
     */
    var items: List<InventoryDocumentItemDto> = emptyList()
    /**
     * Created at construction so it exists before onCreate attaches it; as an inner class it reads
     * items on every call rather than holding a copy.
     */
    val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInventoryDocumentDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        binding.title.text = getString(R.string.title_inventory_doc_details)
        updateHeaderViews()

        // Without a guid there is nothing to request, so the screen reports the document as not
        // found and closes before the adapter or the request are set up.
        val guid = intent.getStringExtra("guid")
        if (guid == null) {
            Toast.makeText(this, getString(R.string.inventory_document_not_found), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        binding.list.adapter = adapter

        binding.state.showProgress(getString(R.string.loading))

        // Retrofit on Android delivers these callbacks on the main thread, which is why they
        // update views directly.
        apiClient.createService()
            .getInventoryDocument(prefs.getDecryptedPref("user_token"), guid)
            .enqueue(object : Callback<InventoryDocumentDetailsDto> {
                override fun onResponse(
                    call: Call<InventoryDocumentDetailsDto>,
                    response: Response<InventoryDocumentDetailsDto>
                ) {
                    val dto = response.body()
                    if (response.isSuccessful && dto != null) {
                        binding.number.text = dto.number
                        // Keeps at most the first 16 characters: a 19-character value is cut to
                        // 16, while a 10-character one is shown unchanged.
                        binding.date.text = dto.date.let { if (it.length >= 16) it.substring(0, 16) else it }
                        items = dto.items
                        adapter.notifyDataSetChanged()
                        binding.state.hide()
                        // With no items the list is hidden, and the state view that was just
                        // hidden is reused to show the generic empty message.
                        binding.list.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
                        if (items.isEmpty()) binding.state.showInfo(getString(R.string.state_empty_generic), null)
                    } else if (response.code() == 404) {
                        Toast.makeText(this@InventoryDocumentDetailsActivity, getString(R.string.inventory_document_not_found), Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this@InventoryDocumentDetailsActivity, DialogUtils.serverErrorMessage(this@InventoryDocumentDetailsActivity, response.errorBody()?.string()), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }

                // Network or conversion failures also close the screen, so every error path ends
                // in finish rather than an on-screen error state.
                override fun onFailure(call: Call<InventoryDocumentDetailsDto>, t: Throwable) {
                    Toast.makeText(this@InventoryDocumentDetailsActivity, DialogUtils.errorMessage(this@InventoryDocumentDetailsActivity, t), Toast.LENGTH_SHORT).show()
                    finish()
                }
            })
    }

    inner class ItemAdapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        /**
         * Rows have no ids of their own, so the position doubles as the id.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows are reused as they are; all three text fields are overwritten below,
            // so no text from the previous item remains.
            val view = convertView ?: LayoutInflater.from(this@InventoryDocumentDetailsActivity)
                .inflate(R.layout.list_item_inventory_document_details, parent, false)
            val item = items[position]
            view.findViewById<TextView>(R.id.itemName).text = buildName(item)
            view.findViewById<TextView>(R.id.accountingQty).text = formatQty(item.accountingQty)
            view.findViewById<TextView>(R.id.factQty).text = formatQty(item.factQty)
            return view
        }

        /**
         * For example, name " Bolt ", characteristic "M6", cell "A1", series number "S1" with no
         * expiration, and diff 2.0 give "Bolt [M6]  A1 (S1) (+2)".
         */
        private fun buildName(item: InventoryDocumentItemDto): CharSequence {
            val sb = StringBuilder(item.nomenclatureName.trim())
            if (item.characteristic.isNotEmpty()) sb.append(" [").append(item.characteristic).append("]")
            if (item.cellName.isNotEmpty()) sb.append("  ").append(item.cellName)

            // Joins number and expiration with a middle dot when both exist, otherwise uses
            // whichever is present; with neither it is empty and no series note is added.
            val series = when {
                item.seriesNumber.isNotEmpty() && item.seriesExpiration.isNotEmpty() ->
                    "${item.seriesNumber} · ${item.seriesExpiration}"
                item.seriesNumber.isNotEmpty() -> item.seriesNumber
                else -> item.seriesExpiration
            }

            val spannable = SpannableStringBuilder(sb.toString())

            if (series.isNotEmpty()) {
                // start points at the leading space, so the span runs from the opening parenthesis
                // up to, but not including, the closing one.
                val start = spannable.length
                spannable.append(" (").append(series).append(")")
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this@InventoryDocumentDetailsActivity, R.color.status_prepared)),
                    start + 1, spannable.length - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // An exact zero adds nothing; negative values already carry their minus from
            // formatQty, so only positive values need an explicit plus.
            if (item.diff != 0.0) {
                val start = spannable.length
                val sign = if (item.diff > 0) "+" else ""
                spannable.append(" (").append("$sign${formatQty(item.diff)}").append(")")
                // The 0.0001 tolerance means a tiny nonzero diff such as 0.00005 is still printed
                // but coloured ink_bright instead of table_green or palette_market_sky.
                val color = when {
                    item.diff > 0.0001  -> R.color.table_green
                    item.diff < -0.0001 -> R.color.palette_market_sky
                    else                -> R.color.ink_bright
                }
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this@InventoryDocumentDetailsActivity, color)),
                    start + 1, spannable.length - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            return spannable
        }

        /**
         * Prints whole numbers without a fraction, so 3.0 gives "3" and 2.5 gives "2.5"; values
         * too large for Long fail the equality check and keep Double formatting.
         */
        private fun formatQty(qty: Double) =
            if (qty == qty.toLong().toDouble()) qty.toLong().toString() else qty.toString()
    }
}
