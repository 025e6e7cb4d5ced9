/*
 * Handles the reply to a request for the assembly order list, made to refresh the current order's
 * comment. The pending flag is cleared before the lifecycle check, so it resets even if the screen
 * is closing. The current order is searched in both the addressed and the unaddressed warehouse
 * lists, with the GUID compared case-insensitively. A match stores its comment on the owner and
 * opens OrderCommentActivity; otherwise an error toast is shown. Both paths then restore the scan
 * hint.
 */
package com.renvotro.tsd

import app.scan.input.DialogUtils
import com.renvotro.tsd.net.AssemblyOrdersResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Перечитывает заказы на сборку и открывает комментарий текущего заказа.
 */
class OpenOrderCommentCallback(
    private val owner: AssemblyItemsActivity,
) : Callback<AssemblyOrdersResponse> {

    override fun onResponse(
        call: Call<AssemblyOrdersResponse>,
        response: Response<AssemblyOrdersResponse>,
    ) {
        owner.commentRequestPending = false
        if (owner.isFinishing || owner.isDestroyed) return

        val body = response.body()
        val fresh = if (response.isSuccessful && body != null) {
            (body.addressedWarehouses + body.unaddressedWarehouses)
                .firstOrNull { it.orderGuid.equals(owner.orderGuid, ignoreCase = true) }
        } else null

        if (fresh != null) {
            // Запоминаем актуальный комментарий локально.
            owner.orderComment = fresh.comment
            OrderCommentActivity.start(owner, owner.orderTitle, fresh.comment)
        } else {
            // A successful reply without the order gives a not-found message, while an HTTP error
            // is reported with its error body.
            val message = if (response.isSuccessful)
                owner.getString(R.string.order_comment_not_found)
            else
                DialogUtils.serverErrorMessage(owner, response.errorBody()?.string())
            AssemblyItemsActivity.showCommentError(owner, message)
        }
        owner.showInfoState(owner.getString(R.string.scan_hint))
    }

    override fun onFailure(call: Call<AssemblyOrdersResponse>, t: Throwable) {
        owner.commentRequestPending = false
        if (owner.isFinishing || owner.isDestroyed) return

        AssemblyItemsActivity.showCommentError(owner, DialogUtils.errorMessage(owner, t))
        owner.showInfoState(owner.getString(R.string.scan_hint))
    }

}
