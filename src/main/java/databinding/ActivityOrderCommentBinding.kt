package databinding

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import widgets.HeaderBinding

/** Views of activity_order_comment: the close button, the header, the comment and the order title. */
class ActivityOrderCommentBinding(
    val root: LinearLayout,
    val button: Button,
    val header: HeaderBinding,
    val commentText: TextView,
    val titleText: TextView,
)
