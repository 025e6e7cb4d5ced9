/*
 * Retrofit callback for the cell-balances request. On a successful response with a body, it makes
 * the found cell current on the activity and rebuilds the activity's balance, position and
 * counted-line lists from the returned rows. It then switches to the COUNT state and re-renders.
 * An HTTP error, an empty body or a transport failure clears the loading flag and shows a message,
 * and the previous cell data stays as it was.
 */
package com.renvotro.tsd

import app.scan.input.DialogUtils
import com.renvotro.tsd.net.CellBalanceDto
import com.renvotro.tsd.net.CellDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadBalancesCallback(
    private val activity: CellInventoryActivity,
    private val foundCell: CellDto,
) : Callback<List<CellBalanceDto>> {
    override fun onResponse(call: Call<List<CellBalanceDto>>, response: Response<List<CellBalanceDto>>) {
        activity.setLoading(false)
        val list = response.body()
        // A successful status with a null body is treated like an error and goes to the message
        // branch.
        if (response.isSuccessful && list != null) {
            activity.cell = foundCell
            activity.balances.clear()
            activity.balances.addAll(list)
            activity.countedLines.clear()
            // lastSeriesGuid is reset together with the lists, so no series selection carries over
            // from the previous cell.
            activity.lastSeriesGuid = null
            activity.positions.clear()
            activity.countedLines.clear()
            // остатки одной позиции по разным сериям суммируются в учётное количество
            activity.balances.forEach { b ->
                val pos = activity.positions.find {
                    // Positions are matched by nomenclature plus characteristic only, so rows that
                    // differ only by series merge into one position. The search is linear, so the
                    // cost grows with the square of the row count.
                    it.nomenclatureGuid == b.nomenclatureGuid && it.characteristicGuid == b.characteristicGuid
                }
                if (pos == null) {
                    activity.positions.add(
                        CellInventoryActivity.CountPosition(
                            b.nomenclatureGuid, b.characteristicGuid, b.nomenclatureName,
                            b.characteristic, b.series, b.quantity,
                        ),
                    )
                } else {
                    // Example: rows of 3.0 and 2.0 for the same item in two series give one
                    // position with accounted 5.0.
                    pos.accounted += b.quantity
                    // A position becomes serial if any merged row is serial, and this flag is
                    // never cleared back.
                    if (b.series) pos.series = true
                }
                // Each serial row with a non-empty series GUID also gets its own counted line,
                // carrying the row quantity followed by 0.0. A serial row with an empty series
                // GUID only adds to the position total.
                if (b.series && b.seriesGuid.isNotEmpty()) {
                    activity.countedLines.add(
                        CellInventoryActivity.CountedLine(
                            b.nomenclatureGuid, b.characteristicGuid, b.nomenclatureName,
                            b.characteristic, b.seriesGuid, CellInventoryActivity.seriesLabelOf(b), b.quantity, 0.0,
                        ),
                    )
                }
            }
            // The state changes only after all lists are filled, so renderState draws the complete
            // data.
            activity.state = CellInventoryActivity.State.COUNT
            activity.renderState()
        } else {
            activity.showMessage(
                DialogUtils.serverErrorMessage(activity, response.errorBody()?.string())
            )
        }
    }

    override fun onFailure(call: Call<List<CellBalanceDto>>, t: Throwable) {
        activity.setLoading(false)
        activity.showMessage(DialogUtils.errorMessage(activity, t))
    }
}
