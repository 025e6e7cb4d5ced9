/*
 * Shows the user's submitted feedback entries as a list of cards and keeps that list current from
 * two sources: a load started by loadItems on a background thread, and lists pushed by
 * FeedbackWsHub to hubListener. Incoming lists reach showItems, which rebuilds every card and
 * switches the state view between the list and an empty message. The loadStarted flag gates
 * loading, so onCreate and onResume together start at most one load while it stays set. The hub
 * listener is registered in onCreate and removed in onDestroy, and barcode scans are ignored.
 */
package com.renvotro.tsd

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import bindings.FeedbackBinding
import com.google.android.material.button.MaterialButton
import com.renvotro.tsd.net.FeedbackItemDto
import com.renvotro.tsd.net.FeedbackState
import com.renvotro.tsd.net.FeedbackWsHub
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.TsdStateView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import widgets.ToolbarBinding

class FeedbackActivity : BaseScanActivity2() {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: FeedbackBinding

    /**
     * Set by loadItems before the worker thread starts; while it is true, further loadItems calls
     * and the onResume check do nothing.
     */
    var loadStarted = false
    /**
     * The last list shown, written both by showItems and by hubListener.
     */
    var items: List<FeedbackItemDto> = emptyList()
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Formats each card's createdAt as day.month.year hour:minute using the device locale.
     */
    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    override fun onCreate(inst: Bundle?) {
        super.onCreate(inst)
        val view = layoutInflater.inflate(R.layout.activity_feedback, null, false)

        // Fails fast with the resource name of a missing view, so a layout that lacks an expected
        // id breaks at startup rather than later.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val reloadButton = ViewBindings.findChildViewById<MaterialButton>(view, R.id.reloadButton)
            ?: missingView(R.id.reloadButton)
        val toolbarView = ViewBindings.findChildViewById<View>(view, R.id.toolbar)
            ?: missingView(R.id.toolbar)
        ToolbarBinding.bind(toolbarView)
        val itemList = ViewBindings.findChildViewById<LinearLayout>(view, R.id.itemList)
            ?: missingView(R.id.itemList)
        val stateView = ViewBindings.findChildViewById<TsdStateView>(view, R.id.stateView)
            ?: missingView(R.id.stateView)
        // Looked up only to check that the title exists; the result is discarded.
        ViewBindings.findChildViewById<TextView>(view, R.id.titleText)
            ?: missingView(R.id.titleText)

        // The inflated root must be a LinearLayout, otherwise this cast throws ClassCastException.
        val root = view as LinearLayout
        binding = FeedbackBinding(root, reloadButton, itemList, stateView)
        setContentView(root)
        updateHeaderViews()

        FeedbackState.acknowledge(this, null)

        binding.reloadButton.setOnClickListener { loadItems() }
        // findViewById on the activity finds this button only because setContentView has already
        // run above.
        findViewById<View>(R.id.submitButton).setOnClickListener(ButtonClickListener(this, 4))

        // hubListener is a property initialized during construction, before onCreate runs, so it
        // is already set here even though it is declared further down.
        FeedbackWsHub.addListener(hubListener)

        // Progress is shown before the load starts, so the user sees it until showItems hides it
        // or replaces it with the empty message.
        binding.stateView.showProgress(getString(R.string.feedback_loading))
        loadItems()
    }

    override fun onDestroy() {
        super.onDestroy()
        FeedbackWsHub.removeListener(hubListener)
    }

    override fun onResume() {
        super.onResume()
        // On first launch onCreate has already set the flag, so this call is skipped; it loads
        // only if no load has been started.
        if (!loadStarted) {
            loadItems()
        }
    }

    override fun processBarcode(barcode: String) = Unit

    val hubListener = object : FeedbackWsHub.Listener {
        // A pushed list replaces the screen content the same way a load does, and only then are
        // the received items acknowledged.
        override fun onFeedbackItems(items: List<FeedbackItemDto>) {
            this@FeedbackActivity.items = items
            showItems(items)
            FeedbackState.acknowledge(this@FeedbackActivity, items)
        }
    }

    fun loadItems() {
        if (loadStarted) return
        loadStarted = true
        // The list is fetched off the main thread.
        Thread(ScanActivityRunnable(this, 1)).start()
    }

    /**
     * Old cards are removed first, so repeated calls from loads and hub pushes never duplicate
     * entries; it changes views, so it must run on the main thread.
     */
    fun showItems(items: List<FeedbackItemDto>) {
        this.items = items
        binding.itemList.removeAllViews()
        items.forEach { item ->
            val itemView = LayoutInflater.from(this).inflate(R.layout.feedback_item, binding.itemList, false)
            // Any type other than improvement gets the bug label; the meta line is that label, a
            // middle dot, then createdAt read as epoch milliseconds.
            itemView.findViewById<TextView>(R.id.itemMeta).text =
                (if (item.type == "improvement") getString(R.string.feedback_type_label_improvement) else getString(
                    R.string.feedback_type_label_bug
                )) +
                    " · " +
                    dateFormat.format(Date(item.createdAt))
            itemView.findViewById<TextView>(R.id.itemText).text = item.text

            val itemComment = itemView.findViewById<TextView>(R.id.itemComment)
            // An empty comment hides the row with GONE, so it takes no space in the card.
            if (item.comment.isNotEmpty()) {
                itemComment.text = getString(R.string.feedback_comment_response, item.comment)
                itemComment.visibility = View.VISIBLE
            } else {
                itemComment.visibility = View.GONE
            }

            // Status label and its color resource.
            val statusRes = when (item.status) {
                "in_progress" -> Pair(getString(R.string.feedback_status_in_progress), R.color.status_in_progress)
                "resolved" -> Pair(getString(R.string.feedback_status_resolved), R.color.status_resolved)
                "rejected" -> Pair(getString(R.string.feedback_status_rejected), R.color.status_rejected)
                else -> Pair(getString(R.string.feedback_status_new), R.color.status_new)
            }
            // Any status not matched above falls back to the new label and color; the one resolved
            // color tints both the status text and the edge stripe.
            val color = ContextCompat.getColor(this, statusRes.second)
            itemView.findViewById<TextView>(R.id.itemStatus).apply {
                // Capitalizes only the first character, e.g. a label resolved becomes Resolved.
                text = statusRes.first.replaceFirstChar { it.titlecase() }
                setTextColor(color)
            }
            itemView.findViewById<View>(R.id.statusEdge).apply {
                ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
            }

            binding.itemList.addView(itemView)
        }

        // For an empty list no cards were added, so the state view shows the empty message instead
        // of being hidden.
        if (items.isEmpty()) {
            binding.stateView.showInfo(
                getString(R.string.feedback_title),
                getString(R.string.feedback_empty_message)
            )
        } else {
            binding.stateView.hide()
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
