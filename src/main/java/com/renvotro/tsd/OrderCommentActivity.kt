/*
 * Shows one order's comment on its own screen with a header, and closes on a button tap or a swipe
 * in from the right edge. Callers open it through start, which puts the order title and comment
 * into intent extras. onCreate reads them back, binds views by ID, fills the header from
 * AppPreferences and shows a fallback text when the comment is blank. dispatchTouchEvent saves the
 * touch-down point in two fields and checks it on release, whichever child view handles the touch.
 */
package com.renvotro.tsd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import androidx.appcompat.app.AppCompatActivity
import databinding.ActivityOrderCommentBinding
import widgets.HeaderBinding
import app.prefs.AppPreferences
import tasks.CallbackTask
import app.scan.input.TripleTapClickHandler
import app.scan.input.DialogUtils
import app.scan.input.HeaderLogo
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class OrderCommentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOrderCommentBinding

    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared on ACTION_UP to measure the
     * gesture.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        DialogUtils.applyDensityFix(newBase)
    }

    // A swipe to the left that starts at the right screen edge closes the screen
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val density = resources.displayMetrics.density
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.rawX
                touchDownY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.rawX - touchDownX
                val dy = event.rawY - touchDownY
                val startedFromRightEdge = touchDownX >= resources.displayMetrics.widthPixels - (24 * density)
                // Thresholds scale with density. On a 1080 px wide screen at density 3, the touch
                // must start at x >= 1008, end at least 144 px further left, and drift no more
                // than 72 px vertically.
                if (startedFromRightEdge && dx <= -48 * density && abs(dy) <= 24 * density) {
                    finish()
                }
            }
        }
        // The event always goes on to super, so child views still get the touch even when the
        // swipe finishes the activity.
        return super.dispatchTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DialogUtils.applyDensityFix(this)
        super.onCreate(savedInstanceState)
        val inflatedRoot = layoutInflater.inflate(2131427370, null, false)
        // Builds the exception for an absent view and names the resource, so a layout mismatch
        // fails at once with a readable message.
        val missingView = { id: Int ->
            NullPointerException("Missing required view with ID: " + inflatedRoot.resources.getResourceName(id))
        }
        val button = ViewBindings.findChildViewById<Button>(inflatedRoot, 2131230827)
            ?: throw missingView(2131230827)
        val headerView = ViewBindings.findChildViewById<View>(inflatedRoot, 2131230974)
            ?: throw missingView(2131230974)
        val header = HeaderBinding.bind(headerView)
        val commentText = ViewBindings.findChildViewById<TextView>(inflatedRoot, 2131231260)
            ?: throw missingView(2131231260)
        val titleText = ViewBindings.findChildViewById<TextView>(inflatedRoot, 2131231297)
            ?: throw missingView(2131231297)
        // The cast throws ClassCastException if the inflated root is not a LinearLayout.
        binding = ActivityOrderCommentBinding(inflatedRoot as LinearLayout, button, header, commentText, titleText)
        setContentView(binding.root)

        val prefs = AppPreferences(this)

        DialogUtils.applyUpdateStatusColor(binding.root)

        HeaderLogo.attachLogo(binding.root)

        // Bind header controls; the header icon opens feedback with a debounced click
        val handler = Handler(Looper.getMainLooper())
        // The same IntRef is handed to unlockTask and to the click handler, so both work on one
        // shared value.
        val clickLocked = Ref.IntRef()
        val unlockTask = CallbackTask(8, clickLocked)
        binding.header.monthNames.setOnClickListener(TripleTapClickHandler(clickLocked, handler, unlockTask) {
            startActivity(Intent(this, FeedbackActivity::class.java))
        })
        binding.header.monthPicker.text = prefs.userName
        binding.header.yearPicker.text = prefs.userRole
        // An empty role hides the line instead of leaving a blank row.
        binding.header.yearPicker.visibility = if (prefs.userRole.isEmpty()) View.GONE else View.VISIBLE
        val addrText = if (prefs.isWarehouseAddressed)
            getString(2131690342, prefs.warehouseName)
        else
            prefs.warehouseName
        binding.header.textSub.text = addrText
        // Highlight the "(адресный)" suffix in a separate color
        run {
            val full = binding.header.textSub.text?.toString().orEmpty()
            val adrTag = " (адресный)"
            // Example: for "W1 (адресный)", start is 2, which points at the space. The span then
            // runs from 3 to 13, coloring only "(адресный)" and leaving the space uncolored.
            val start = full.indexOf(adrTag)
            if (start >= 0) {
                val ss = SpannableString(full)
                val color = ContextCompat.getColor(this, 2131034203)
                ss.setSpan(ForegroundColorSpan(color), start + 1, full.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.header.textSub.text = ss
            }
        }
        // Checked after the span is set; the line is hidden only when the final text is empty.
        binding.header.textSub.visibility = if (binding.header.textSub.text.isNullOrEmpty()) View.GONE else View.VISIBLE

        // A missing extra becomes an empty string, so the title format still gets an argument.
        val orderName = intent.getStringExtra(EXTRA_ORDER_TITLE).orEmpty()
        binding.titleText.text = getString(2131689955, orderName)
        DialogUtils.applyUpscaledTextStyle(binding.root)
        // textSize is in pixels, so the size is set back with COMPLEX_UNIT_PX to avoid scaling by
        // density twice. It runs after applyUpscaledTextStyle and multiplies whatever size that
        // leaves, e.g. 20 px becomes 30 px.
        binding.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, binding.titleText.textSize * 1.5f)
        val comment = intent.getStringExtra(EXTRA_ORDER_COMMENT)
        binding.commentText.text = displayComment(comment, getString(2131689951))

        binding.button.setOnClickListener {
            finish()
        }
    }

    companion object {
        private const val EXTRA_ORDER_TITLE = "order_title"
        private const val EXTRA_ORDER_COMMENT = "order_comment"

        /**
         * Both extras are stored as strings. onCreate still allows a null comment because
         * getStringExtra returns null when the key is absent.
         */
        fun start(context: Context, orderTitle: String, comment: String) {
            val intent = Intent(context, OrderCommentActivity::class.java).apply {
                putExtra(EXTRA_ORDER_TITLE, orderTitle)
                putExtra(EXTRA_ORDER_COMMENT, comment)
            }
            context.startActivity(intent)
        }

        /**
         * Null, empty or whitespace-only comments yield emptyText. For example, "  " gives
         * emptyText, while " ok " is returned unchanged, spaces included.
         */
        fun displayComment(comment: String?, emptyText: String): String {
            return if (comment.isNullOrBlank()) emptyText else comment
        }
    }
}
