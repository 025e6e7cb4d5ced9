package bindings

import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.renvotro.tsd.ui.TsdStateView

/** Views of the feedback list screen (layout activity_feedback). */
class FeedbackBinding(
    val root: LinearLayout,
    val reloadButton: MaterialButton,
    val itemList: LinearLayout,
    val stateView: TsdStateView,
)
