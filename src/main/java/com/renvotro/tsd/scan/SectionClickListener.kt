/*
 * Click handler for a menu section. Inside MenuActivity it switches the section in place; from any
 * other screen it starts MenuActivity and passes the section as an extra.
 */
package com.renvotro.tsd.scan

import android.content.Intent
import android.view.View
import com.renvotro.tsd.MenuActivity

class SectionClickListener(private val activity: BaseScanActivity2, private val section: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (activity) {
            is MenuActivity -> activity.showSection(section)
            else ->activity.startActivity(Intent(activity, MenuActivity::class.java).apply {
                // If MenuActivity is already in the task, the screens above it are closed, so a
                // second copy is not stacked.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("section", section)
            })
        }
    }
}
