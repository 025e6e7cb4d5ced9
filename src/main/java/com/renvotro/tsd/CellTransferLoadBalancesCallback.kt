/*
 * Handles the server reply with the source cell's balances. On success it makes the cell the
 * source, stores the raw rows, merges them into list positions and moves the activity to
 * SELECT_ITEMS. A failed reply or an empty cell only shows a message and leaves the activity's
 * selection and step as they were.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.CellBalanceDto
import com.renvotro.tsd.net.CellDto
import app.scan.input.errorMessage
import app.scan.input.serverErrorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Carries the scanned cell so that it becomes selectedCell only once its balances are confirmed.
 */
class CellTransferLoadBalancesCallback(
    private val activity: CellTransferActivity,
    private val cell: CellDto
) : Callback<List<CellBalanceDto>> {
    override fun onResponse(
        call: Call<List<CellBalanceDto>>,
        response: Response<List<CellBalanceDto>>
    ) {
        activity.setLoading(false)
        val list = response.body()
        // Shows the server's error text taken from the error body, and nothing else changes.
        if (!response.isSuccessful || list == null) {
            activity.showMessage(
                serverErrorMessage(activity, response.errorBody()?.string())
            )
            return
        }
        if (list.isEmpty()) {
            activity.showMessage(activity.getString(R.string.cell_transfer_cell_empty))
            return
        }

        // A new source clears the target and every chosen line, since those referred to the
        // previous cell's stock.
        activity.selectedCell = cell
        activity.targetCell = null
        activity.sourceBalances.clear()
        activity.sourceBalances += list
        activity.selectedLines.clear()

        // Собираем позиции исходной ячейки: одинаковые номенклатура,
        // характеристика и серия складываются в одну строку.
        val positions = activity.positions
        positions.clear()
        // For example, two rows with the same nomenclature, characteristic and series holding 3
        // and 2 become one position with 5 available. The name and series fields come from the
        // first row.
        for (b in activity.sourceBalances) {
            val existing = positions.firstOrNull {
                it.nomenclatureGuid == b.nomenclatureGuid &&
                    it.characteristicGuid == b.characteristicGuid &&
                    it.seriesGuid.equals(b.seriesGuid, ignoreCase = true)
            }
            if (existing == null) {
                positions += CellTransferActivity.SourcePosition(
                    nomenclatureGuid = b.nomenclatureGuid,
                    characteristicGuid = b.characteristicGuid,
                    name = b.nomenclatureName,
                    characteristic = b.characteristic,
                    series = b.series,
                    seriesGuid = b.seriesGuid,
                    seriesNumber = b.seriesNumber,
                    seriesExpiration = b.seriesExpiration,
                    seriesNumberRequired = b.seriesNumberRequired,
                    available = b.quantity
                )
            } else {
                existing.available += b.quantity
                // The series flag stays set once any merged row has it, so the adapter still shows
                // the series label.
                if (b.series) existing.series = true
            }
        }

        activity.state = CellTransferActivity.State.SELECT_ITEMS
        activity.render()
    }

    override fun onFailure(call: Call<List<CellBalanceDto>>, t: Throwable) {
        activity.setLoading(false)
        activity.showMessage(errorMessage(activity, t))
    }
}
