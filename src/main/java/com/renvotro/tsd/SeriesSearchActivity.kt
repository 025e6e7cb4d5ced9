/*
 * Looks up label series by a typed or scanned value and prints a label for the chosen series.
 * Input from processBarcode or onSearchSubmitted goes to search, which sends it down one of two
 * request chains: runSearch for a plain query, or runDupRedirect and then requestRealSeries for a
 * GUID holding a listed segment. Either chain may fall back to requestUnboundByNumber and, when a
 * nomenclature GUID is known, resolveNomAndRender. All results end in showMatches, which fills the
 * shared matches list read by MatchAdapter and printMatch. The busy flag blocks new searches until
 * the active chain clears it, and the printing flag blocks a second print while one is running.
 */
package com.renvotro.tsd

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.ApiService
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.scan.BaseScanActivity2
import com.google.gson.JsonObject as JsonNode
import app.printer2.ConnectionError
import app.printer2.LabelData
import app.printer2.PrintCallback
import app.scan.input.ByCode
import app.scan.input.DialogUtils
import app.scan.input.GuidSeriesUtils
import app.scan.input.LookupParser
import app.scan.input.StepKind
import app.scan.input.Matches
import app.prefs.AppPreferences
import app.printer.PrintErrorDialog
import app.printer.PrinterCompat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import widgets.ActivitySeriesSearchBinding

/**
 * Series search by series number or series GUID; the chosen match is
 * printed as a label.
 *
 * - A series GUID starting with one of the listed prefixes is first
 *   resolved to its series number, and the other series with that number
 *   are shown instead of the scanned one.
 * - 0 matches → try an unbound lookup by number, else reject
 * - 1 match   → print directly (no selection screen)
 * - N>1 matches → present selection list; tap to print
 */
class SeriesSearchActivity : BaseScanActivity2() {

    /**
     * Set in onCreate before any other method touches the views, so no handler may run before
     * that.
     */
    private lateinit var binding: ActivitySeriesSearchBinding
    private lateinit var prefs: AppPreferences
    /**
     * Built from prefs, so onCreate must create prefs first.
     */
    private lateinit var apiClient: ApiClient

    /**
     * Reads the matches field directly, so any change to matches must be followed by
     * notifyDataSetChanged.
     */
    private val adapter = MatchAdapter()
    /**
     * Replaced as a whole by showMatches; printMatch and the adapter both index into it.
     */
    private var matches: List<SeriesDto> = emptyList()
    /**
     * True while a request chain is in flight; search returns at once while it is set, and every
     * terminal callback resets it.
     */
    private var busy = false
    /**
     * Blocks printMatch while a print job that could start is running; PrintCallback clears it on
     * success or error.
     */
    private var printing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySeriesSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        binding.headerText.text = getString(R.string.title_series_search)
        updateHeaderViews()

        binding.resultList.adapter = adapter
        binding.resultList.onItemClickListener = ItemClickRouter(this, 21)

        binding.searchButton.setOnClickListener(ButtonClickListener(this, 8))
        binding.searchInput.setOnEditorActionListener(EditorActionListener(this, 1))
        binding.stateView.showInlineMessage(1, getString(R.string.series_search_idle))
    }

    /**
     * When sendBarcode returns true, the barcode is not parsed here. ByCode carries both the
     * series value and a nomenclature GUID, which only the duplicate redirect path uses.
     */
    override fun processBarcode(barcode: String) {
        if (sendBarcode(barcode)) return
        when (val parsed = LookupParser.parseLookup(barcode)) {
            is ByCode -> search(parsed.value, parsed.nomGuid)
            StepKind.tertiary -> showError(getString(R.string.series_search_not_series_label))
            StepKind.secondary -> showError(getString(R.string.series_search_input_empty))
            else -> showError(getString(R.string.series_search_not_series_code))
        }
    }

    /**
     * Typed input never carries a nomenclature GUID, so a redirected GUID that yields no other
     * series ends in an error instead of the unbound fallback.
     */
    internal fun onSearchSubmitted() {
        val input = binding.searchInput.text?.toString()?.trim() ?: ""
        if (input.isEmpty()) {
            showError(getString(R.string.series_search_input_empty))
            return
        }
        search(input, "")
    }

    /**
     * If createService throws, an error is shown and busy stays false, so the user can retry.
     * runSearch gets number as passed, not the trimmed copy.
     */
    private fun search(number: String, uidnom: String) {
        if (busy) return
        val service = try {
            apiClient.createService()
        } catch (e: Throwable) {
            showError(getString(R.string.err_network))
            return
        }
        // A series GUID holding one of the listed segments is resolved through
        // its series number instead of being searched directly.
        val input = number.trim()

        if (GuidSeriesUtils.isGuid(input)) {
            val guid = input.lowercase()
            // The check runs on the lowercased input, so a segment matches only if it is listed in
            // lowercase. The request below still sends the trimmed input in its original case.
            if (GuidSeriesUtils.legacySuffixes.any { guid.contains(it) }) {
                runDupRedirect(service, number.trim(), uidnom.trim())
                return
            }
        }

        runSearch(service, number)
    }

    /**
     * busy stays true on success so that the follow-up request in requestRealSeries keeps new
     * searches blocked. Each error branch resets busy itself. Example: the scanned series reports
     * number " A12 ", which is trimmed to "A12" and passed on.
     */
    private fun runDupRedirect(service: ApiService, seriesGuid: String, uidnom: String) {
        busy = true
        binding.stateView.showProgress(getString(R.string.series_search_loading))
        // 1. Fetch the scanned series to read its series number …
        service.getSeries(prefs.getDecryptedPref("user_token"), seriesGuid, "").enqueue(object : Callback<SeriesDto> {
            override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                if (!response.isSuccessful) {
                    busy = false
                    showError(DialogUtils.serverErrorMessage(this@SeriesSearchActivity, response.errorBody()?.string()))
                } else {
                    val num = response.body()?.seriesNumber?.trim() ?: ""
                    Log.e("WHS_SeriesSearch", "dup-redirect step1 guid=$seriesGuid number=\"$num\" numberFound=${num.isNotEmpty()}")
                    if (num.isEmpty()) {
                        busy = false
                        showError(getString(R.string.series_search_dup_not_found))
                    } else {
                        // 2. … then look up all series with that number.
                        requestRealSeries(service, num, uidnom, seriesGuid)
                    }
                }
            }

            override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                busy = false
                showError(getString(R.string.err_network))
            }
        })
    }

    /**
     * Example: the lookup for "A12" returns three series, one of them the scanned GUID in another
     * case. Dropping it leaves two, which are shown for selection. If only the scanned one comes
     * back, the list is empty and the unbound lookup runs when uidnom is known.
     */
    private fun requestRealSeries(service: ApiService, num: String, uidnom: String, seriesGuid: String) {
        service.getSeriesAll(prefs.getDecryptedPref("user_token"), num, "1").enqueue(object : Callback<JsonNode?> {
            override fun onFailure(call: Call<JsonNode?>, t: Throwable) {
                busy = false
                showError(getString(R.string.err_network))
            }

            override fun onResponse(call: Call<JsonNode?>, response: Response<JsonNode?>) {
                if (!response.isSuccessful) {
                    busy = false
                    Log.e("WHS_SeriesSearch", "dup-redirect step2 http=${response.code()} number=\"$num\"")
                    // A 404 is treated like an empty result, so it takes the same unbound fallback
                    // as an empty filtered list. Other HTTP errors show the server's message.
                    if (response.code() == 404) {
                        if (uidnom.isEmpty()) {
                            showError(getString(R.string.series_search_dup_not_found))
                        } else {
                            requestUnboundByNumber(
                                number = num,
                                uidnom = uidnom,
                                excludeGuid = seriesGuid,
                                rejectMessage = getString(R.string.series_search_dup_not_found),
                                service = service
                            )
                        }
                    } else {
                        showError(
                            DialogUtils.serverErrorMessage(
                                this@SeriesSearchActivity,
                                response.errorBody()?.string()
                            )
                        )
                    }
                } else {
                    when (val parsed = DialogUtils.parseSeriesResponse(response.body())) {
                        is Matches -> {
                            // Drop the entry that is the scanned series itself.
                            val scanned = seriesGuid.trim().lowercase()
                            val real = parsed.list.filter { it.seriesGuid.trim().lowercase() != scanned }
                            Log.e("WHS_SeriesSearch", "dup-redirect step2 matches=${parsed.list.size} real=${real.size}")
                            busy = false
                            if (real.isEmpty()) {
                                if (uidnom.isEmpty()) {
                                    showError(getString(R.string.series_search_dup_not_found))
                                } else {
                                    requestUnboundByNumber(
                                        number = num,
                                        uidnom = uidnom,
                                        excludeGuid = seriesGuid,
                                        rejectMessage = getString(R.string.series_search_dup_not_found),
                                        service = service
                                    )
                                }
                            } else {
                                showMatches(real)
                            }
                        }

                        StepKind.primary -> {
                            busy = false
                            showError(getString(R.string.series_search_response_invalid))
                        }
                    }
                }
            }
        })
    }

    /**
     * busy is cleared at the start of onResponse so that both the error and success paths release
     * it. requestUnboundByNumber sets busy again when a fallback runs.
     */
    private fun runSearch(service: ApiService, number: String) {
        busy = true
        binding.stateView.showProgress(getString(R.string.series_search_loading))
        service.getSeriesAll(prefs.getDecryptedPref("user_token"), number, "1").enqueue(object : Callback<JsonNode?> {
            override fun onResponse(call: Call<JsonNode?>, response: Response<JsonNode?>) {
                busy = false
                if (!response.isSuccessful) {
                    // A GUID query that gets a 404 does not fall back. It shows the server error
                    // message from the body, since a GUID cannot be looked up as a number.
                    if (response.code() == 404
                        && !GuidSeriesUtils.isGuid(number)) {
                        requestUnboundByNumber(
                            number = number.trim(),
                            uidnom = "",
                            excludeGuid = null,
                            rejectMessage = getString(R.string.series_search_not_found),
                            service = service
                        )
                    } else {
                        showError(DialogUtils.serverErrorMessage(this@SeriesSearchActivity, response.errorBody()?.string()))
                    }
                    return
                }

                when (val parsed = DialogUtils.parseSeriesResponse(response.body())) {
                    is Matches -> {
                        // Logs whether the body came wrapped as `{"matches":[...]}`
                        // or as the legacy bare object.
                        val wrapped = response.body()?.has("matches") == true
                        Log.e("WHS_SeriesSearch", "resp http=${response.code()} matches=${parsed.list.size} shape=${if (wrapped) "list" else "legacy"}")
                        if (parsed.list.isEmpty()) {
                            // A query that is not a GUID is retried as an
                            // unbound series lookup by number.
                            if (!GuidSeriesUtils.isGuid(number)) {
                                requestUnboundByNumber(
                                    number = number.trim(),
                                    uidnom = "",
                                    excludeGuid = null,
                                    rejectMessage = getString(R.string.series_search_not_found),
                                    service = service
                                )
                            } else {
                                showError(getString(R.string.series_search_not_found))
                            }
                        } else {
                            showMatches(parsed.list)
                        }
                    }
                    // A successful response whose body could not be parsed.
                    StepKind.primary -> {
                        Log.e("WHS_SeriesSearch", "resp http=${response.code()} INVALID body=${response.body()}")
                        showError(getString(R.string.series_search_response_invalid))
                    }
                }
            }

            override fun onFailure(call: Call<JsonNode?>, t: Throwable) {
                busy = false
                showError(getString(R.string.err_network))
            }
        })
    }

    /**
     * Each call here passes at least one entry, so the else branch covers two or more. matches is
     * assigned before printMatch reads it. Example: number "A12", no expiration, characteristic
     * "Red" gives "Name [Red] · A12"; with an empty number and no expiration, the GUID is shown
     * instead.
     */
    private fun showMatches(list: List<SeriesDto>) {
        matches = list
        adapter.notifyDataSetChanged()
        if (list.size == 1) {
            binding.resultList.visibility  = View.GONE
            binding.summaryText.visibility = View.VISIBLE
            val m = list[0]
            val nom = m.nomenclatureName + if (m.characteristic.isNotEmpty()) " [${m.characteristic}]" else ""
            // The number falls back to the GUID, and the expiration is joined with " · " only when
            // both parts are present, the same way MatchAdapter builds its line.
            val series = m.seriesNumber.ifEmpty { m.seriesGuid }
                .let {
                    val exposd = m.seriesExpiration
                    when {
                        it.isNotEmpty() && exposd.isNotEmpty() -> "$it · $exposd"
                        it.isNotEmpty() -> it
                        else -> exposd
                    }
                }
            binding.summaryText.text =
                getString(R.string.msg_series_one_match, if(!series.isEmpty()) "${nom} · ${series}" else nom)
            binding.stateView.showInlineMessage(1, getString(R.string.series_search_idle))

            // A single match is printed right away; several matches stay in
            // the list for selection.
            printMatch(FIRST_POSITION)
        } else {
            binding.summaryText.visibility = View.GONE
            binding.stateView.showInlineMessage(1, getString(R.string.series_search_result_many, list.size))
            binding.resultList.visibility = View.VISIBLE
        }
    }

    /**
     * Uses the same getSeries endpoint that runDupRedirect calls with a GUID, here with the number
     * as the key. excludeGuid is null for plain searches, so only a missing record or a blank GUID
     * rejects those.
     */
    private fun requestUnboundByNumber(
        number : String, uidnom : String, excludeGuid: String?, rejectMessage: String,
        service: ApiService) {

        // Looks the number up as a single series record; a record that is
        // the scanned series itself is rejected.
        busy = true
        service.getSeries(prefs.getDecryptedPref("user_token"), number, "").enqueue(object: Callback<SeriesDto?> {
            override fun onResponse(call: Call<SeriesDto?>, response: Response<SeriesDto?>) {
                val dto = if (response.isSuccessful) response.body() else null
                val foundGuid = dto?.seriesGuid?.trim().orEmpty()
                // Example: excludeGuid "G-1" and a returned GUID " g-1 " match after trimming and
                // ignoring case, so the record is rejected as the scanned series itself.
                val isNewDuplicate = excludeGuid != null && foundGuid.isNotEmpty()
                    && foundGuid.equals(excludeGuid.trim(), ignoreCase = true)
                if (dto == null || foundGuid.isEmpty() || isNewDuplicate) {
                    Log.e("WHS_SeriesSearch", "step2b unbound reject http=${response.code()} number=\"$number\" sameAsScanned=$isNewDuplicate")
                    busy = false
                    showError(rejectMessage)
                } else {
                    Log.e("WHS_SeriesSearch", "step2b unbound hit number=\"$number\" series=$foundGuid uidnom=\"$uidnom\" nomInRecord=${dto.nomenclatureGuid.isNotEmpty()}")
                    // When uidnom is set, busy stays true until resolveNomAndRender finishes.
                    if(uidnom.isEmpty()){
                        busy = false
                        showMatches(listOf(dto))
                    }else {
                        resolveNomAndRender(service, dto, uidnom)
                    }
                }
            }
            override fun onFailure(call: Call<SeriesDto?>, t: Throwable) {
                busy = false
                showError(getString(R.string.err_network))
            }
        })
    }

    /**
     * Both failure and an unsuccessful response still show the found series, merged with a null
     * nomenclature, so the match is never dropped at this step.
     */
    private fun resolveNomAndRender(service: ApiService, match: SeriesDto, uidnom: String) {
        service.getNomenclatureByGuid(prefs.getDecryptedPref("user_token"), uidnom).enqueue(object : Callback<NomenclatureDto?> {
            override fun onResponse(call: Call<NomenclatureDto?>, response: Response<NomenclatureDto?>) {
                busy = false
                showMatches(listOf(GuidSeriesUtils.mergeSeries(match, uidnom, if(response.isSuccessful) response.body() else null)))
            }
            override fun onFailure(call: Call<NomenclatureDto?>, t: Throwable) {
                busy = false
                showMatches(listOf(GuidSeriesUtils.mergeSeries(match, uidnom, null)))
            }
        })
    }

    // Shows the message as an error in the state view and signals it.
    private fun showError(message: String) {
        // signalScanFeedback is called on every error, including network errors and print errors
        // from printMatch.
        binding.stateView.showInlineMessage(3, message)
        signalScanFeedback()
    }

    // Builds the label for the chosen match and prints it, asking for the
    // number of copies first when that preference is on.
    internal fun printMatch(index: Int) {
        // An index outside matches returns silently through getOrNull.
        if (printing) return
        val m = matches.getOrNull(index) ?: return
        val shift = prefs.isPrintArticleOnLabel
        val item: LabelData = DialogUtils.buildSeriesItem(m, shift, prefs.isPortraitLabel)
        // printing is set to the printer-configured result, so when no printer is set up the flag
        // stays false and later taps are not blocked.
        val doPrint: (Int) -> Unit = { copies ->
            val ready = PrinterCompat.isPrinterConfigured(this)
            Log.e("WHS_SeriesSearch", "print: nom=${item.nomenclatureGuid} series=${item.seriesGuid} number=${item.seriesNumber} copies=$copies canStart=${ready}")
            printing = ready
            PrinterCompat.showLabelSizeDialog(this, item, copies, object : PrintCallback {
                override fun onSuccess() {
                    printing = false
                    Toast.makeText(this@SeriesSearchActivity, R.string.msg_print_success, Toast.LENGTH_SHORT).show()
                }
                override fun onError(kind: ConnectionError, message: String) {
                    printing = false; PrintErrorDialog.show(this@SeriesSearchActivity, kind, message); signalScanFeedback()
                }
            })
        }
        // The second lambda given to the copies dialog is empty, so that path leaves printing
        // untouched. Without the preference, exactly one copy is printed.
        if (prefs.isAskCopiesBeforePrint) DialogUtils.showCopiesDialog(this, doPrint) {} else doPrint(1)
    }

    /**
     * Rows are indexed by position into matches, and getItemId returns that same position.
     */
    private inner class MatchAdapter : BaseAdapter() {
        override fun getCount(): Int = matches.size
        override fun getItem(p0: Int): SeriesDto = matches[p0]
        override fun getItemId(p0: Int): Long = p0.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled convertView is reused as is, so both text views are overwritten on every
            // call.
            val view = convertView
                ?: LayoutInflater.from(this@SeriesSearchActivity)
                    .inflate(R.layout.item_series_match, parent, false)
            val m = matches[position]
            view.findViewById<TextView>(R.id.itemNomenclature).text =
                m.nomenclatureName + if (m.characteristic.isNotEmpty()) " [${m.characteristic}]" else ""
            val serialDate = view.findViewById<TextView>(R.id.itemSerialDate)
            val series = m.seriesNumber.ifEmpty { m.seriesGuid }
            val exposd = m.seriesExpiration
            serialDate.text = when {
                series.isNotEmpty() && exposd.isNotEmpty() -> "$series · $exposd"
                series.isNotEmpty() -> series
                else -> exposd
            }
            return view
        }
    }

    private companion object {
        /**
         * Index of the only entry when showMatches prints a single match directly.
         */
        const val FIRST_POSITION = 0
    }
}
