/*
 * Abstract scanning screen that keeps a list of scanned lines, shows it in a list view and stores
 * it in preferences under a key chosen by the subclass. Barcodes enter through processBarcode. A
 * barcode is first offered to sendBarcode. Otherwise, a barcode carrying a nomenclature GUID is
 * resolved on the server by GUID, a barcode already seen raises the quantity of its line locally,
 * and any other barcode is looked up on the server. New items go through addScannedItem, which
 * merges, refreshes, announces, scrolls and saves. Both loading methods set a shared isLoading
 * flag, and scans are dropped while it is set.
 */
package com.renvotro.tsd.scan

import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import app.printer2.TsplBuilder
import app.prefs.TsdPrefs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import com.renvotro.tsd.R
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.NomenclatureDto
import databinding.BaseScanActivityBinding

abstract class BaseScanActivity : BaseScanActivity2() {

    lateinit var binding: BaseScanActivityBinding
    lateinit var scanPrefs: TsdPrefs
    lateinit var apiClient: ApiClient
    lateinit var adapter: ArrayAdapter<ScannedLine>

    val scannedLines = ArrayList<ScannedLine>()

    /**
     * Filled by addScannedItem together with barcodeToCharGuid so that a repeat scan can find its
     * line without a server request; saveLines does not store either map.
     */
    val barcodeToGuid = LinkedHashMap<String, String>()
    private val barcodeToCharGuid = HashMap<String, String?>()
    /**
     * Set by both setLoading and setButtonLoading; while it is true, processBarcode ignores every
     * scan.
     */
    private var isLoading = false
    /**
     * Holds the button label from setButtonLoading(true) until setButtonLoading(false) puts it
     * back.
     */
    private var savedButtonText: CharSequence? = null

    /**
     * Returning null turns loadSavedLines, saveLines and clearSaved into no-ops.
     */
    abstract fun getPrefsKey(): String?

    abstract fun setupViews()
    abstract fun onLinesLoaded(lines: ArrayList<ScannedLine>)

    open fun handleNomenclature(item: NomenclatureDto): Boolean = false

    open fun createAdapter(): ArrayAdapter<ScannedLine> =
        ArrayAdapter(this, R.layout.item_scanned_line, scannedLines)

    /**
     * Final, so subclasses hook in through setupViews. Binding, prefs and apiClient are created
     * before createAdapter and setupViews so overrides can use them. Saved lines are loaded last
     * so they go into the adapter already attached to the list.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BaseScanActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        scanPrefs = TsdPrefs(this)
        apiClient = ApiClient(scanPrefs)

        adapter = createAdapter()
        binding.listView.adapter = adapter
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            showQuantityDialog(position)
        }
        // The action button hands the live list, not a copy, to the subclass.
        binding.actionButton.setOnClickListener { onLinesLoaded(scannedLines) }

        setupViews()
        loadSavedLines()
    }

    /**
     * A position outside the list returns without a dialog. OK passes the typed value to
     * QuantityInputListener, and the neutral button removes the line at this position through
     * RemoveLineListener.
     */
    fun showQuantityDialog(position: Int) {
        val line = scannedLines.getOrNull(position) ?: return

        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.title_size))
            setText(ScannedLine.formatNumber(line.quantity))
            // Places the cursor after the prefilled quantity.
            setSelection(text.length)
            requestFocus()
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(line.name)
            .setMessage(R.string.enter_quantity)
            .setView(input)
            .setPositiveButton(android.R.string.ok, QuantityInputListener(input, this, line))
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.delete, RemoveLineListener(this, position))
            .create().apply {
                // Opens the keyboard together with the dialog, so the quantity can be typed at
                // once.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }.show()
    }

    /**
     * The cache is a single JSON object whose members, one per prefs key, each hold an array of
     * lines. Loaded lines are appended to whatever scannedLines already holds. A missing key, an
     * empty array or any parse error leaves the list unchanged.
     */
    fun loadSavedLines() {
        val key = getPrefsKey() ?: return
        try {
            val all = apiClient.gson.fromJson(scanPrefs.scannedLinesCache, JsonObject::class.java)
            val raw = all?.get(key) ?: return
            val lines = apiClient.gson.fromJson(raw, Array<ScannedLine>::class.java)
            if (lines.isNullOrEmpty()) return
            scannedLines.addAll(lines)
            refreshAdapter()
        } catch (e: Exception) {}
    }

    /**
     * Reads the whole cache, replaces only this key's member and writes everything back, so
     * entries saved by other screens under other keys are kept.
     */
    fun saveLines() {
        val key = getPrefsKey() ?: return
        var all: JsonObject? = null
        try {
            all = apiClient.gson.fromJson(scanPrefs.scannedLinesCache, JsonObject::class.java)
        } catch (e: Exception) {}
        // Невалидный кэш заменяется новым объектом
        try {
            val obj = all ?: JsonObject()
            // The entire current list overwrites the stored array for this key.
            obj.add(key, apiClient.gson.toJsonTree(scannedLines))
            scanPrefs.scannedLinesCache = obj.toString()
        } catch (e: Exception) {}
    }

    /**
     * Merges only into a line with the same nomenclature and characteristic GUIDs and an empty
     * seriesGuid, so a line that has a series always gets a new line beside it. Scanning the same
     * plain item twice gives one line with quantity 2.0.
     */
    fun addScannedItem(item: NomenclatureDto) {
        val existing = scannedLines.find {
            it.nomenclatureGuid == item.nomenclatureGuid && it.characteristicGuid == item.characteristicGuid && it.seriesGuid.isEmpty()
        }
        if (existing != null) {
            existing.quantity += 1.0
        } else {
            scannedLines.add(ScannedLine(item.nomenclatureGuid, item.characteristicGuid, item.nomenclatureName, item.characteristic, 1.0))
        }
        barcodeToGuid[item.barcode] = item.nomenclatureGuid
        barcodeToCharGuid[item.barcode] = item.characteristicGuid
        refreshAdapter()
        announce(item.nomenclatureName)
        // When no line matched, the new line was just appended, so last() is that line.
        scrollToLine(existing ?: scannedLines.last())
        saveLines()
    }

    fun announce(text: String) {
        showInfoState(text)
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    fun refreshAdapter() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Removes only this screen's entry; entries under other keys stay in the cache.
     */
    fun clearSaved() {
        val key = getPrefsKey() ?: return
        var all: JsonObject? = null
        try {
            all = apiClient.gson.fromJson(scanPrefs.scannedLinesCache, JsonObject::class.java)
        } catch (e: Exception) {}
        try {
            val obj = all ?: JsonObject()
            obj.remove(key)
            scanPrefs.scannedLinesCache = obj.toString()
        } catch (e: Exception) {}
    }

    /**
     * Shows progress in stateView, while setButtonLoading swaps the button label instead; both
     * disable the action button.
     */
    fun setLoading(loading: Boolean) {
        isLoading = loading
        if (loading) binding.stateView.showProgress(getString(R.string.loading_lookup)) else binding.stateView.hide()
        binding.actionButton.isEnabled = !loading
    }

    fun setButtonLoading(loading: Boolean) {
        isLoading = loading
        if (loading) {
            savedButtonText = binding.actionButton.text
            binding.actionButton.text = getString(R.string.finish)
        } else {
            // The label is restored only if one was saved, so a second call with false leaves the
            // text as it is.
            savedButtonText?.let { binding.actionButton.text = it }
            savedButtonText = null
        }
        binding.actionButton.isEnabled = !loading
    }

    fun scrollToLine(line: ScannedLine?) {
        // Scrolling happens only when the ask-quantity-after-scan setting is on. post defers the
        // scroll until the list has handled the adapter change.
        if (!scanPrefs.isAskQtyAfterScan || line == null) return
        val index = scannedLines.indexOf(line)
        if (index >= 0) binding.listView.post { binding.listView.smoothScrollToPosition(index) }
    }

    override fun processBarcode(barcode: String) {
        if (isLoading) return
        // A true result means the barcode was consumed, and nothing below runs.
        if (sendBarcode(barcode)) return

        // Штрихкод с GUID номенклатуры запрашивается напрямую по GUID
        val composite = TsplBuilder.parseNomenclatureBarcode(barcode)
        // A parsed composite yields the nomenclature and characteristic GUIDs. The request carries
        // the user token from prefs, and scans stay blocked by setLoading(true) while it runs.
        if (composite != null) {
            val (nomGuid, charGuid) = composite
            setLoading(true)
            apiClient.createService()
                .getNomenclatureByGuid(scanPrefs.getDecryptedPref("user_token"), nomGuid)
                .enqueue(ResolveNomenclatureByGuidCallback(this, nomGuid))
            return
        }

        // Matches only a barcode whose GUIDs were recorded by addScannedItem, and only a line
        // without a series, the same rule addScannedItem uses.
        val existing = scannedLines.find {
            it.seriesGuid.isEmpty() && it.nomenclatureGuid == barcodeToGuid[barcode] && it.characteristicGuid == barcodeToCharGuid[barcode]
        }
        if (existing != null) {
            existing.quantity += 1.0
            refreshAdapter()
            announce("${existing.name} x ${ScannedLine.formatNumber(existing.quantity)}")
            scrollToLine(existing)
            saveLines()
            return
        }

        // An unknown barcode is looked up on the server by its own value, and the callback
        // receives that barcode.
        setLoading(true)
        apiClient.createService()
            .getNomenclature(scanPrefs.getDecryptedPref("user_token"), barcode)
            .enqueue(LookupNomenclatureCallback(this, barcode))
    }

}
