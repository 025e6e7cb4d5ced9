/*
 * Builds the chip text for one team picker as the name, a dash and the formatted quantity. When
 * the entry has no name and belongs to the current user, a string resource takes the name's place.
 */
package com.renvotro.tsd

import android.content.Context
import com.renvotro.tsd.net.PickedByDto

/** Один чип командного сборщика: "Имя — количество". */
internal class PickingLineTeamLabel(
    private val myGuid: String,
    private val context: Context
) : (PickedByDto) -> CharSequence {
    override fun invoke(c: PickedByDto): CharSequence {
        return buildString {
            // GUIDs are compared ignoring case, and an empty name belonging to another user stays
            // empty.
            val baseName = if (c.userName.isEmpty() && c.userGuid.equals(myGuid, ignoreCase = true)) {
                context.getString(2131690010)
            } else {
                c.userName
            }
            append(baseName)
            append(" — ").append(PickingItemsActivity.PickingLine.formatQty(c.quantity))
        }
    }
}
