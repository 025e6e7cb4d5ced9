/*
 * Turns a left swipe on a receipt line into a prompt to clear that line. ACTION_DOWN stores the
 * start point and the touched list position in Ref holders that persist between events. ACTION_UP
 * measures the movement and maps the position to an adapter item. A line with any received
 * quantity or series data gets a confirmation dialog whose positive button runs
 * ReceiptLineClickListener; an already empty line only gets a toast.
 */
package com.renvotro.tsd

import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref

class ReceiptItemsSwipeListener(
    val startX: Ref.FloatRef,
    val startY: Ref.FloatRef,
    val touchedPosition: Ref.IntRef,
    val activity: ReceiptItemsActivity
) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.rawX
                startY.element = event.rawY
                // The list position uses view-relative coordinates, while the swipe distance below
                // uses raw screen coordinates.
                touchedPosition.element = (activity.binding.listView as ListView).pointToPosition(
                    event.x.toInt(), event.y.toInt())
            }
            MotionEvent.ACTION_UP -> {
                // A negative diffX means the finger moved left. For example, a touch from x 400 to
                // x 250 gives -150, which passes the -100 threshold if the vertical drift stays
                // under 80.
                val diffX = event.rawX - startX.element
                val diffY = Math.abs(event.rawY - startY.element)
                // A left swipe on a line offers to clear its series data
                if (diffX < -100f && diffY < 80f && touchedPosition.element != ListView.INVALID_POSITION) {
                    // ListView positions include header rows, so the header count is subtracted.
                    // getOrNull yields null for positions beyond the adapter's items, and those
                    // touches are ignored.
                    val item = activity.adapter.items.getOrNull(
                        touchedPosition.element - (activity.binding.listView as ListView).headerViewsCount
                    )
                    if (item != null) {
                        if (item.seriesNumbers.isNotEmpty() || item.expirationEntries.isNotEmpty() ||
                            !(item.received <= 0.0) || item.seriesGuid.isNotEmpty() ||
                            item.seriesNumber.isNotEmpty() || item.seriesExpiration.isNotEmpty()
                        ) {
                            // The message includes the count when series numbers exist. The other
                            // two branches currently use the same string.
                            val msg = when {
                                item.seriesNumbers.isNotEmpty() ->
                                    activity.getString(2131689591,
                                        item.dto.nomenclatureName, item.seriesNumbers.size)
                                item.expirationEntries.isNotEmpty() ->
                                    activity.getString(2131689590, item.dto.nomenclatureName)
                                else ->
                                    activity.getString(2131689590, item.dto.nomenclatureName)
                            }
                            MaterialAlertDialogBuilder(activity)
                                .setTitle(2131689592)
                                .setMessage(msg)
                                .setPositiveButton(2131689593,
                                    ReceiptLineClickListener(item, activity))
                                .setNegativeButton(android.R.string.cancel, null)
                                .show()
                        } else {
                            activity.showToast("Строка уже пустая")
                        }
                    }
                }
            }
        }
        // Returning false leaves the event unconsumed, so the list still scrolls and handles its
        // own clicks.
        return false
    }
}
