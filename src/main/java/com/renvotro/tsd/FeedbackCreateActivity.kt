/*
 * Collects a new feedback message with its type, phone and email, and hands the submit click to a
 * ButtonClickListener. onCreate binds the views, preselects the complaint type, attaches the two
 * input watchers and then prefills phone and email from TsdPrefs. PhoneMaskWatcher rewrites the
 * phone field into a fixed mask, using digitsOf to pull the bare number back out of text that may
 * already be masked. LowercaseWatcher lowercases the email field. Each watcher guards against the
 * setText it issues itself calling it again.
 */
package com.renvotro.tsd

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renvotro.tsd.scan.BaseScanActivity2
import java.util.Locale
import kotlin.math.min
import app.prefs.TsdPrefs
import widgets.FeedbackCreateBinding
import widgets.ToolbarBinding

class FeedbackCreateActivity : BaseScanActivity2() {
    lateinit var binding: FeedbackCreateBinding
    /**
     * Created in onCreate and read there for the stored phone and email.
     */
    lateinit var prefs: TsdPrefs
    val mainHandler = Handler(Looper.getMainLooper())
    var submitting = false

    override fun onCreate(inst: Bundle?) {
        super.onCreate(inst)
        val view = layoutInflater.inflate(R.layout.activity_feedback_create, null, false)

        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Both type buttons are only checked for presence; the code selects a type through
        // typeGroup.
        ViewBindings.findChildViewById<MaterialButton>(view, R.id.typeImprovement)
            ?: missingView(R.id.typeImprovement)
        ViewBindings.findChildViewById<MaterialButton>(view, R.id.typeComplaint)
            ?: missingView(R.id.typeComplaint)
        val submitButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.submitButton)
            ?: missingView(R.id.submitButton)
        val toolbarView = ViewBindings.findChildViewById<View>(view, R.id.toolbar)
            ?: missingView(R.id.toolbar)
        ToolbarBinding.bind(toolbarView)
        val emailInput = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.emailInput)
            ?: missingView(R.id.emailInput)
        val textInput = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.textInput)
            ?: missingView(R.id.textInput)
        val phoneInput = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.phoneInput)
            ?: missingView(R.id.phoneInput)
        ViewBindings.findChildViewById<TextView>(view, R.id.titleText)
            ?: missingView(R.id.titleText)
        val emailLayout = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.emailLayout)
            ?: missingView(R.id.emailLayout)
        val textLayout = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.textLayout)
            ?: missingView(R.id.textLayout)
        val phoneLayout = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.phoneLayout)
            ?: missingView(R.id.phoneLayout)
        val typeGroup = ViewBindings.findChildViewById<MaterialButtonToggleGroup>(view, R.id.typeGroup)
            ?: missingView(R.id.typeGroup)

        // The inflated root must be a LinearLayout, otherwise this cast throws ClassCastException.
        val root = view as LinearLayout
        binding = FeedbackCreateBinding(
            root, submitButton, emailInput, textInput, phoneInput,
            emailLayout, textLayout, phoneLayout, typeGroup
        )
        setContentView(root)
        updateHeaderViews()

        prefs = TsdPrefs(this)

        // Preselects the complaint type.
        binding.typeGroup.check(R.id.typeComplaint)

        // The watchers are attached before the setText calls below, so prefilled values also pass
        // through the mask and the lowercasing.
        binding.phoneInput.addTextChangedListener(PhoneMaskWatcher(binding.phoneInput))
        binding.emailInput.addTextChangedListener(LowercaseWatcher(binding.emailInput))

        binding.phoneInput.setText(prefs.getDecryptedPref("feedback_phone"))
        binding.emailInput.setText(prefs.getDecryptedPref("feedback_email"))

        binding.submitButton.setOnClickListener(ButtonClickListener(this, 5))
    }

    override fun processBarcode(barcode: String) = Unit

    // Formats the input as +7 (XXX) XXX-XX-XX.
    class PhoneMaskWatcher(private val editText: EditText) : TextWatcher {
        /**
         * True while afterTextChanged runs its own setText, which fires the watcher again; that
         * nested call returns at once.
         */
        private var editing = false
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            if (editing || s == null) return
            editing = true
            // The whole field is reparsed each time, including its own +7 prefix: +7 (916) 1
            // yields 79161, the 7 is dropped, leaving 9161. Digits past the tenth are cut off.
            val digits = digitsOf(s.toString()).take(10)
            val formatted = buildString {
                // With no digits the field becomes empty; because a leading 7 or 8 is taken as the
                // prefix, typing only 8 also leaves it empty.
                if (digits.isEmpty()) return@buildString
                append("+7 (")
                append(digits.take(3))
                // The closing parenthesis appears only with a fourth digit: 916 shows +7 (916,
                // 9161 shows +7 (916) 1, and 9161234567 shows +7 (916) 123-45-67.
                if (digits.length > 3) append(")")
                if (digits.length > 3) {
                    append(" ")
                    append(digits.substring(3, min(6, digits.length)))
                }
                if (digits.length > 6) {
                    append("-")
                    append(digits.substring(6, min(8, digits.length)))
                }
                if (digits.length > 8) {
                    append("-")
                    append(digits.substring(8, min(10, digits.length)))
                }
            }
            // Replacing the text would move the cursor, so it is always put at the end, even after
            // an edit in the middle.
            editText.setText(formatted)
            editText.setSelection(formatted.length)
            editing = false
        }
    }

    class LowercaseWatcher(private val editText: EditText) : TextWatcher {
        private var editing = false
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            if (editing || s == null) return
            // Locale.ROOT keeps the result independent of the device language.
            val lowercase = s.toString().lowercase(Locale.ROOT)
            // Text that is already lowercase returns before setText, which also ends the second
            // pass caused by this watcher's own change.
            if (lowercase == s.toString()) return
            editing = true
            val selectionEnd = editText.selectionEnd
            editText.setText(lowercase)
            // Keeps the cursor where it was, clamped to the new length; e.g. Ab with the cursor at
            // 2 becomes ab with the cursor at 2.
            editText.setSelection(min(selectionEnd, lowercase.length))
            editing = false
        }
    }

    companion object {
        val EMAIL_PATTERN = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        // Keeps only the digits and drops a leading 8 or 7 country prefix.
        internal fun digitsOf(value: String): String {
            var out = buildString {
                for (ch in value) {
                    if (ch.isDigit()) {
                        append(ch)
                    }
                }
            }
            // A leading 8 becomes 7, so the next check strips either prefix: 89161234567 ends as
            // 9161234567.
            if (out.startsWith("8")) {
                out = "7" + out.substring(1)
            }
            if (out.startsWith("7")) {
                out = out.substring(1)
            }
            return out
        }
    }
}
