package widgets

import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** Views of the feedback form (layout activity_feedback_create). */
class FeedbackCreateBinding(
    val root: LinearLayout,
    val submitButton: MaterialButton,
    val emailInput: TextInputEditText,
    val textInput: TextInputEditText,
    val phoneInput: TextInputEditText,
    val emailLayout: TextInputLayout,
    val textLayout: TextInputLayout,
    val phoneLayout: TextInputLayout,
    val typeGroup: MaterialButtonToggleGroup,
)
