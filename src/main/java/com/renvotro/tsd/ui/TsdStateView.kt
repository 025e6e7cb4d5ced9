/*
 * Shows one of three states inside a frame that starts hidden: a progress row with a label, a
 * colored inline message, or a full block with icon, title, message and an optional retry button.
 * The show methods make the view visible and set its height. Progress, inline messages and
 * showFullBlock use wrap-content, while showState, showInfo and showError use match-parent. Each
 * one then hides the sections it does not use. All full-block variants fill their content through
 * bindState, which decides from its arguments whether each child of the block is shown.
 */
package com.renvotro.tsd.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.google.android.material.button.MaterialButton
import com.renvotro.tsd.R

/**
 * Reusable loading / empty / error presentation for async screens.
 *
 * Use [showProgress], [showInfo], [showFullBlock], [showInlineMessage], [showError], or [hide].
 */
class TsdStateView(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs, 0) {

    /**
     * All child views are looked up once in init, so their ids must exist in the inflated layout.
     */
    private val progressRow: View
    private val progressLabel: TextView
    private val inlineMessage: TextView
    private val fullBlock: View
    private val stateIcon: ImageView
    private val stateTitle: TextView
    private val stateMessage: TextView
    private val retryButton: MaterialButton

    init {
        // With attachToRoot set to true, the layout's views go directly under this frame, which is
        // why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.include_tsd_state_view, this, true)
        progressRow = findViewById(R.id.progressRow)
        progressLabel = findViewById(R.id.textProgressLabel)
        inlineMessage = findViewById(R.id.textInlineMessage)
        fullBlock = findViewById(R.id.fullBlock)
        stateIcon = findViewById(R.id.imageStateIcon)
        stateTitle = findViewById(R.id.textStateTitle)
        stateMessage = findViewById(R.id.textStateMessage)
        retryButton = findViewById(R.id.buttonRetry)
        // The view stays hidden until one of the show methods runs.
        visibility = View.GONE
    }

    fun showWrapContent() {
        visibility = View.VISIBLE
        // The layoutParams are null until the view has a parent, and then only the visibility
        // changes; requestLayout applies the new height.
        layoutParams?.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        requestLayout()
    }

    fun hide() {
        visibility = View.GONE
    }

    /** Full-height informational state without a retry button. */
    fun showInfo(title: String, message: CharSequence?) {
        showState(R.drawable.ic_tsd_state_info, title, message, onRetry = null)
    }

    /** Informational block at wrap-content height (no progress row or inline message). */
    fun showFullBlock(title: String, message: CharSequence?) {
        showWrapContent()
        progressRow.visibility = View.GONE
        inlineMessage.visibility = View.GONE
        bindState(R.drawable.ic_tsd_state_info, title, message, onRetry = null)
    }

    /** Full-height load failure; shows a retry button when [onRetry] is given. */
    fun showError(message: CharSequence, onRetry: (() -> Unit)?) {
        val title = context.getString(R.string.state_error_title)
        showState(R.drawable.ic_tsd_state_error, title, message, onRetry)
    }

    fun showState(
        icon: Int,
        title: String,
        message: CharSequence?,
        onRetry: (() -> Unit)?,
    ) {
        visibility = View.VISIBLE
        // Match-parent height lets the block fill the screen area, unlike the wrap-content height
        // used by showWrapContent.
        layoutParams?.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        requestLayout()
        progressRow.visibility = View.GONE
        inlineMessage.visibility = View.GONE
        // Progress and inline message are hidden first, so only the full block remains visible.
        bindState(icon, title, message, onRetry)
    }

    fun bindState(
        icon: Int,
        title: String,
        message: CharSequence?,
        onRetry: (() -> Unit)?,
    ) {
        fullBlock.visibility = View.VISIBLE
        stateIcon.setImageResource(icon)
        stateIcon.setColorFilter(ContextCompat.getColor(context, R.color.tsd_text_tertiary))
        stateTitle.text = title
        // An empty title hides the title view instead of leaving a blank gap above the message.
        stateTitle.isVisible = title.isNotEmpty()
        // A null message is bound as empty text and hidden, so an earlier message never stays on
        // screen.
        val body = message ?: ""
        stateMessage.text = body
        stateMessage.isVisible = message != null && message.isNotEmpty()
        if (onRetry != null) {
            retryButton.visibility = View.VISIBLE
            // Each call replaces the listener, so only the latest callback runs; a null onRetry
            // also clears the old listener from the hidden button.
            retryButton.setOnClickListener { onRetry() }
        } else {
            retryButton.visibility = View.GONE
            retryButton.setOnClickListener(null)
        }
    }

    /** Shows the progress row with [label]; hides the inline message and the full block. */
    fun showProgress(label: String) {
        showWrapContent()
        progressRow.visibility = View.VISIBLE
        progressLabel.text = label
        inlineMessage.visibility = View.GONE
        fullBlock.visibility = View.GONE
    }

    /** Inline message colored by [kind]; hides progress and full block. Empty text hides the view. */
    fun showInlineMessage(kind: Int, text: String) {
        // Empty text hides the whole view, including any progress row or full block shown earlier.
        if (text.isEmpty()) {
            hide()
            return
        }
        showWrapContent()
        progressRow.visibility = View.GONE
        fullBlock.visibility = View.GONE
        inlineMessage.visibility = View.VISIBLE
        inlineMessage.text = text
        // INFO maps to tsd_primary and SUCCESS to tsd_success; any other value falls back to
        // tsd_error.
        val color = when (kind) {
            InlineStateKind.INFO -> R.color.tsd_primary
            InlineStateKind.SUCCESS -> R.color.tsd_success
            else -> R.color.tsd_error
        }
        inlineMessage.setTextColor(ContextCompat.getColor(context, color))
    }
}
