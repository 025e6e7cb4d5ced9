/*
 * Handles the reply to a series lookup by barcode and tries to land the scan on a picking line. It
 * first asks the activity for a line carrying that series number, then searches the loaded lines
 * directly. When nothing fits, it falls back to resolving the nomenclature, to offering a series
 * choice, or to a not-found message.
 */
package com.renvotro.tsd

import app.scan.input.SeriesEntry
import app.scan.input.TsdHelpers
import com.renvotro.tsd.net.SeriesDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Поиск серии по штрихкоду. */
class SeriesCallback(
    private val activity: PickingItemsActivity,
    private val nomCode: String,
    private val nomParsed: Pair<*, *>?,
    private val seriesCode: String
) : Callback<SeriesDto> {
        override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
            activity.setLoading(false)
            val found = response.body()
            val genericCode = found?.seriesNumber ?: ""
            // A non-empty nomCode always wins. For example, an empty nomCode with a reply naming
            // nomenclature G makes G the target.
            val genericTargetGuid = if (nomCode.isNotEmpty()) nomCode else found?.nomenclatureGuid ?: ""

            if (response.isSuccessful && found != null && genericCode.isNotEmpty() && genericTargetGuid.isNotEmpty()) {
                val existingMatch = activity.findLineWithSeries(genericTargetGuid, SeriesNumberMatcher(genericCode))
                if (existingMatch != null) {
                    activity.selectOrCreateSeriesLine(existingMatch.first, existingMatch.second)
                    return
                }

                // A matching line still short of its quantity is preferred; a matching line that
                // is already full is taken only when no such line exists.
                val empty = activity.lines.firstOrNull {
                    activity.matchesCode(it.dto.nomenclatureGuid, genericTargetGuid) &&
                            it.seriesNumber.equals(genericCode, ignoreCase = true) &&
                            it.picked < it.dto.quantity
                } ?: activity.lines.firstOrNull {
                    activity.matchesCode(it.dto.nomenclatureGuid, genericTargetGuid) &&
                            it.seriesNumber.equals(genericCode, ignoreCase = true)
                }
                if (empty != null) {
                    activity.onLinePicked(empty, empty.dto.nomenclatureName)
                    return
                }
            }

            // Reached on every miss, including a failed status, and a parsed nomenclature takes
            // priority over the series choice.
            if (nomParsed != null) {
                activity.resolveNomenclatureByGuid(nomCode, seriesCode)
            } else if (genericTargetGuid.isNotEmpty()) {
                activity.resolveSeriesChoice(
                    genericTargetGuid,
                    "",
                    activity.getString(2131690029, seriesCode),
                    found?.let { SeriesEntry(it.seriesGuid, it.seriesNumber, it.seriesExpiration) }
                )
            } else {
                activity.showMessage(activity.getString(2131690029, seriesCode))
            }
        }

        override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
            activity.setLoading(false)
            // On a network failure with a parsed nomenclature, the nomenclature is still resolved
            // rather than the error being shown.
            if (nomParsed != null) {
                activity.resolveNomenclatureByGuid(nomCode, seriesCode)
            } else {
                activity.showMessage(TsdHelpers.errorMessage(activity, t))
            }
        }
    }
