/*
 * Shows a searchable offline list of nomenclature items imported from a JSON file and kept in
 * app-private storage. loadFromStream validates and stores the imported text, then setItems keeps
 * the items with a parallel list of lowercase search keys. applyFilter matches the query against
 * those keys and hands the result to ReferenceAdapter. Typing is debounced by 250 ms through
 * uiHandler, and lastFilterKey skips rescheduling when the trimmed query has not changed.
 */
package com.renvotro.tsd

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import app.prefs.TsdPrefs
import com.google.gson.Gson
import com.renvotro.tsd.net.NomenclatureRefDto
import com.renvotro.tsd.net.NomenclatureReferenceFile
import com.renvotro.tsd.scan.BaseScanActivity2
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import kotlin.math.floor

/** Offline nomenclature reference. */
class NomenclatureReferenceActivity : BaseScanActivity2() {
    lateinit var binding: ActivityNomenclatureReferenceBinding
    lateinit var prefs: TsdPrefs

    // Set while an item label is being printed.
    var printing = false

    var refreshing = false

    lateinit var adapter: ReferenceAdapter
    /**
     * allItems and searchKeys are parallel lists: searchKeys[i] is the lowercased index string for
     * allItems[i], and setItems rebuilds both together.
     */
    var allItems: List<NomenclatureRefDto> = emptyList()
    var searchKeys: List<String> = emptyList()
    val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Trimmed query last seen by applyFilter; setItems resets it to empty so any non-empty query
     * after a reload reschedules filtering.
     */
    var lastFilterKey = ""
    /**
     * Posted with a 250 ms delay after typing and removed in onDestroy, so rapid keystrokes
     * collapse into one pending run.
     */
    val applyFilterRunnable = ReferenceSyncTask(this, 0)
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    val importLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), ReferenceFilePickCallback(this))

    /**
     * Queries shorter than two characters show every item; longer ones match as lowercase
     * substrings, so 'ca' matches an article 'CAB-7'. The empty view follows allItems, not the
     * filtered result.
     */
    fun applyFilter() {
        val q = binding.searchField.text?.toString()?.trim().orEmpty()
        lastFilterKey = q
        val filtered = if (q.length < 2) allItems else {
            val needle = q.lowercase()
            allItems.filterIndexed { i, _ -> searchKeys[i].contains(needle) }
        }
        adapter.replace(filtered)
        binding.emptyView.visibility = if (allItems.isEmpty()) View.VISIBLE else View.GONE
        binding.listView.visibility = if (allItems.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNomenclatureReferenceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = TsdPrefs(this)
        updateHeaderViews()

        adapter = ReferenceAdapter(emptyList())
        binding.listView.adapter = adapter

        binding.buttonPrimary.setOnClickListener(ReferenceImportClickListener(this, 0))
        binding.buttonSecondary.setOnClickListener(ReferenceImportClickListener(this, 1))
        binding.buttonPrimary.setOnLongClickListener(NomenclatureImportClickListener(this))

        binding.searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = binding.searchField.text?.toString()?.trim().orEmpty()
                // Because the query is trimmed, typing a trailing space leaves it equal to
                // lastFilterKey and nothing is scheduled.
                if (q == lastFilterKey) return
                // Cancelling the pending run first means only the last keystroke within 250 ms
                // triggers a filter pass.
                uiHandler.removeCallbacks(applyFilterRunnable)
                uiHandler.postDelayed(applyFilterRunnable, 250)
            }
        })

        binding.listView.setOnItemClickListener(ItemClickRouter(this, 2))

        val ref = referenceFile()
        // Without a stored reference the list starts empty at once; otherwise MultiTaskRunnable
        // runs with the file on a new background thread.
        if (!ref.exists()) {
            setItems(emptyList())
        } else {
            Thread(MultiTaskRunnable(ref, 2, this)).start()
        }
    }

    override fun onDestroy() {
        uiHandler.removeCallbacks(applyFilterRunnable)
        super.onDestroy()
    }

    /**
     * Rebuilds the search index together with the items, hides the search field when there is
     * nothing to search, then reapplies the query already in the field.
     */
    fun setItems(items: List<NomenclatureRefDto>) {
        allItems = items
        searchKeys = buildSearchKeys(items)
        lastFilterKey = ""
        binding.emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        binding.listView.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        binding.searchField.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        applyFilter()
    }

    // Writes the active file (with its checksum next to it) and loads it into the list.
    fun loadFromStream(stream: InputStream) {
        // A read failure here, like blank text or unparsable JSON below, ends with the same
        // bad-file message and leaves the stored reference untouched.
        val text = try {
            stream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            showError(getString(R.string.reference_bad_file)); return
        }
        if (text.isBlank()) { showError(getString(R.string.reference_bad_file)); return }
        val file: NomenclatureReferenceFile = try {
            Gson().fromJson(text, NomenclatureReferenceFile::class.java)
        } catch (_: Exception) {
            showError(getString(R.string.reference_bad_file)); return
        }
        // Strict: schemaVersion must be present (>0), in the supported range, and
        // the file must not be empty. On any problem nothing is written.
        if (file.schemaVersion <= 0 || file.schemaVersion > 1) {
            showError(getString(R.string.reference_bad_schema)); return
        }
        // Only schemaVersion 1 passes the check above, and an empty items list is rejected too, so
        // an import with no rows never replaces the stored reference.
        if (file.items.isEmpty()) { showError(getString(R.string.reference_empty_file)); return }

        try {
            // Text goes to a .tmp sibling first, and the old file is deleted and replaced by
            // rename only after that write succeeds. If writing the digest of the same UTF-8 text
            // fails, the .sha file is deleted rather than keeping the previous import's digest.
            val tmp = File(referenceFile().absolutePath + ".tmp")
            tmp.writeText(text, Charsets.UTF_8)
            if (referenceFile().exists()) referenceFile().delete()
            tmp.renameTo(referenceFile())
            // Record the SHA-256 of the stored text.
            try { checksumFile().writeText(sha256Hex(text.toByteArray(Charsets.UTF_8)), Charsets.UTF_8) }
            catch (_: Exception) { checksumFile().delete() }
        } catch (_: Exception) {
            showError(getString(R.string.reference_bad_file)); return
        }

        setItems(file.items)
        Toast.makeText(this, getString(R.string.reference_imported, "${file.items.size}"), Toast.LENGTH_LONG).show()
    }

    fun referenceFile() = File(applicationContext.filesDir, "nomenclature_reference.json")

    fun checksumFile() = File(applicationContext.filesDir, "nomenclature_reference.json.sha")

    fun showError(msg: String) {
        Toast.makeText(this, getString(R.string.reference_import_error, msg), Toast.LENGTH_LONG).show()
    }

    /**
     * Copies the given rows into its own mutable list, which replace clears and refills before
     * notifying the ListView.
     */
    inner class ReferenceAdapter(items: List<NomenclatureRefDto>) : BaseAdapter() {
        private val rows = items.toMutableList()
        fun replace(items: List<NomenclatureRefDto>) { rows.clear(); rows.addAll(items); notifyDataSetChanged() }
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows.getOrNull(position)
        override fun getItemId(position: Int) = position.toLong()
        inner class RowHolder(view: View) {
            val textName: TextView = view.findViewById(R.id.textName)
            val textSub: TextView = view.findViewById(R.id.textSub)
            val textStock: TextView = view.findViewById(R.id.textStock)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(this@NomenclatureReferenceActivity)
                .inflate(R.layout.list_item_reference_nomenclature, parent, false)
            // The RowHolder is cached in the view's tag so recycled rows skip the findViewById
            // lookups.
            val holder = view.tag as? RowHolder ?: RowHolder(view).also { view.tag = it }
            val row = rows[position]
            holder.textName.text = displayName(row.nomenclatureName, row.nomenclatureFullName)
            val sub = mutableListOf<String>()
            if (row.article.isNotEmpty()) sub += row.article
            if (row.series) sub += getString(R.string.reference_badge_series)
            if (row.characteristics.isNotEmpty()) sub += getString(R.string.reference_badge_chars)
            // For article 'A-12' with series set and no characteristics, this is 'A-12 · '
            // followed by the series badge; with none of the three the line is empty.
            holder.textSub.text = sub.joinToString(" · ")
            // A null stock shows a dash; otherwise formatQty drops a whole number's '.0'.
            holder.textStock.text = row.stock?.let { formatQty(it) } ?: "—"
            return view
        }
    }

    companion object {
        fun displayName(name: String, fullName: String): String =
            if (fullName.isNotBlank()) fullName else name

        // One search index string per row (name \u0000 fullName \u0000 article, lowercased) so a
        // keystroke is a single contains() per row instead of recomputing fields + lowercase.
        internal fun buildSearchKeys(items: List<NomenclatureRefDto>): List<String> =
            items.map { "${it.nomenclatureName}\u0000${it.nomenclatureFullName}\u0000${it.article}".lowercase() }

        // Whole-number quantities print without a trailing ".0", e.g. 4 not 4.0.
        fun formatQty(value: Double): String =
            if (value == floor(value) && !value.isInfinite()) value.toLong().toString() else value.toString()

        // Lowercase-hex SHA-256 of the given bytes.
        fun sha256Hex(data: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(data)
            val sb = StringBuilder()
            // Formatter renders a negative byte as its unsigned value, so each byte yields exactly
            // two digits and a 32-byte digest becomes 64 characters.
            for (b in digest) sb.append(String.format("%02x", b))
            return sb.toString()
        }
    }
}
