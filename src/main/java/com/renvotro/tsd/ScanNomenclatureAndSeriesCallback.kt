/*
 * Handles the server's nomenclature lookup for a scan that carried both a nomenclature guid and a
 * series guid. On success it looks in activity.balances for a row matching that series and the
 * resolved nomenclature. On a hit it finds or creates the matching CountPosition and opens the
 * quantity dialog. On a miss it sends a getSeries request handled by ResolveSeriesByGuidCallback,
 * leaving loading on. Failures and empty answers clear loading and show a message.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

/**
 * Сканирование номенклатуры с серией: ищет строку остатка ячейки по номенклатуре и серии
 * и открывает диалог количества. Если строки в [activity.balances] нет — запрашивает серию.
 */
class ScanNomenclatureAndSeriesCallback(
    private val activity: CellInventoryActivity,
    private val nomGuid: String,
    private val seriesGuid: String
) : Callback<NomenclatureDto> {

    override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
        val nom = response.body()
        // A successful reply whose nomenclatureGuid is empty is treated as not found, the same as
        // a null body or an error status.
        if (response.isSuccessful && nom != null && nom.nomenclatureGuid.isNotEmpty()) {
            // Both guids are compared ignoring case, so "AB" matches "ab"; the first matching row
            // wins.
            val balance = activity.balances.firstOrNull {
                it.seriesGuid.equals(seriesGuid, ignoreCase = true) &&
                    it.nomenclatureGuid.equals(nom.nomenclatureGuid, ignoreCase = true)
            }
            if (balance != null) {
                activity.setLoading(false)
                // Positions are keyed by nomenclature plus characteristic with exact comparison,
                // and the series is not part of the key, so several series of one item share a
                // position.
                val pos = activity.positions.firstOrNull {
                    it.nomenclatureGuid == balance.nomenclatureGuid &&
                        it.characteristicGuid == balance.characteristicGuid
                } ?: run {
                    // A new position starts with accounted set to the row's quantity, and
                    // refreshList runs before the dialog opens so the list already shows it.
                    val newPos = CellInventoryActivity.CountPosition(
                        nomenclatureGuid = balance.nomenclatureGuid,
                        characteristicGuid = balance.characteristicGuid,
                        name = balance.nomenclatureName,
                        characteristic = balance.characteristic,
                        series = balance.series,
                        accounted = balance.quantity
                    )
                    activity.positions.add(newPos)
                    activity.refreshList()
                    newPos
                }
                // The series guid and label come from the balance row, and balanceFor supplies the
                // quantity recorded for that series.
                activity.showQtyDialog(
                    pos, balance.seriesGuid, CellInventoryActivity.seriesLabelOf(balance),
                    activity.balanceFor(pos.nomenclatureGuid, pos.characteristicGuid, balance.seriesGuid),
                    null
                )
            } else {
                // Остатка по этой серии среди загруженных нет — запрашиваем серию с сервера.
                activity.apiClient.createService().getSeries(
                    activity.prefs.getDecryptedPref("user_token"),
                    seriesGuid,
                    nom.nomenclatureGuid
                ).enqueue(ResolveSeriesByGuidCallback(activity, seriesGuid, nom))
                // Returns with loading still on. ResolveSeriesByGuidCallback receives the
                // scanned seriesGuid and the resolved nomenclature.
                return
            }
        } else {
            // The message shows nomGuid, the scanned value, because no usable nomenclature came
            // back.
            activity.setLoading(false)
            val msg = activity.getString(R.string.scan_not_found, nomGuid)
            activity.showMessage(msg)
        }
    }

    override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showMessage(DialogUtils.errorMessage(activity, t))
    }
}
