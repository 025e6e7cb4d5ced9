package com.renvotro.tsd.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.prefs.TsdPrefs

/**
 * Feedback "unread manager reply" state.
 *
 * Decides whether a manager reply has appeared in the operator's feedback list, entirely
 * on the device:
 * - [applyItems] compares items against the "last seen on this device" state;
 * - diff logic is in [FeedbackReplyDiff];
 * - the flag [pendingReply] is global (process-wide).
 *
 * Policy:
 * - **first run** (no stored state) — seed quietly, no animation;
 * - **manager replied** — `applyItems` sets [pendingReply] = true and [onPendingChanged]
 *   notifies the subscriber;
 * - **operator saw the list** — [acknowledge] saves the current items' signature and clears
 *   [pendingReply].
 */
object FeedbackState {

    private const val TAG = "FeedbackState"

    /** Prefs key for the persisted signature of the last seen items. */
    private const val KEY_SEEN_STATE = "feedback_seen_state"
    private const val KEY_PENDING = "feedback_reply_pending"
    private const val KEY_LAST_CHECK_MS = "feedback_last_check_ms"

    /** Minimum interval between checks started by [checkNow] unless forced. */
    const val CHECK_THROTTLE_MS: Long = 60_000L

    /** Current reply state. Set and cleared only by [FeedbackState]. */
    @Volatile var pendingReply = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Restores [pendingReply] from prefs. */
    fun init(appContext: Context) {
        val prefs = TsdPrefs(appContext).prefs
        pendingReply = prefs.getBoolean(KEY_PENDING, false)
    }

    /**
     * Subscriber, called on the main thread when the pending state changes.
     */
    var onPendingChanged: (() -> Unit)? = null

    /** Does nothing if the pending flag is unchanged. */
    @Synchronized
    fun setPending(context: Context, value: Boolean) {
        if (pendingReply == value) return
        pendingReply = value
        TsdPrefs(context.applicationContext).prefs.edit().putBoolean(KEY_PENDING, value).apply()
        Log.i(TAG, "pendingReply=$value")
        mainHandler.post { runPendingCallback() }
    }

    /**
     * Compares server items against the persisted per-item signature (status + comment
     * hash). On first run saves the signature and doesn't animate.
     */
    @Synchronized
    fun applyItems(context: Context, items: List<FeedbackItemDto>) {
        val prefs = TsdPrefs(context.applicationContext)
        val raw = prefs.getDecryptedPref(KEY_SEEN_STATE)
        val seen: Map<String, FeedbackSeen>? = if (raw.isEmpty()) null else FeedbackReplyDiff.decode(raw)
        when (FeedbackReplyDiff.decide(seen, items)) {
            ReplyAction.SEED -> {
                prefs.setEncryptedPref(KEY_SEEN_STATE, FeedbackReplyDiff.encode(FeedbackReplyDiff.snapshot(items)))
                Log.i(TAG, "seen state seeded (${items.size} items), no animation")
            }

            ReplyAction.PENDING -> setPending(context, true)
            ReplyAction.QUIET -> Unit
        }
    }

    /**
     * Operator opened the feedback list. Saves the signature of the given items (if any)
     * so they won't be reported as a new reply next time, and clears [pendingReply].
     */
    @Synchronized
    fun acknowledge(context: Context, items: List<FeedbackItemDto>?) {
        val prefs = TsdPrefs(context.applicationContext)
        if (items != null) {
            prefs.setEncryptedPref(KEY_SEEN_STATE, FeedbackReplyDiff.encode(FeedbackReplyDiff.snapshot(items)))
        }
        setPending(context, false)
    }

    /** Fetches the feedback list on a background thread; throttled by [CHECK_THROTTLE_MS]
     *  unless [force] is set.
     */
    fun checkNow(context: Context, force: Boolean) {
        val ctx = context.applicationContext
        val prefs = TsdPrefs(ctx).prefs
        val now = System.currentTimeMillis()
        if (!shouldCheck(prefs.getLong(KEY_LAST_CHECK_MS, 0L), now, force)) return
        prefs.edit().putLong(KEY_LAST_CHECK_MS, now).apply()
        Thread { fetchAndApplyNow(ctx) }.start()
    }

    /**
     * Throttle decision extracted from [checkNow]: run a check if forced, or if
     * [CHECK_THROTTLE_MS] have elapsed since [lastCheckMs].
     */
    fun shouldCheck(lastCheckMs: Long, nowMs: Long, force: Boolean): Boolean =
        force || nowMs - lastCheckMs >= CHECK_THROTTLE_MS

    /** Fetches current feedback from server and applies manager-reply policy (seed or flip). */
    private fun fetchAndApplyNow(context: Context) {
        try {
            val app = context
            val (items, error) = FeedbackApi.list(app)
            // On error the stored state stays unchanged.
            if (error.isEmpty()) applyItems(app, items)
        } catch (e: Exception) {
            Log.w(TAG, "check: ${e.message}")
        }
    }

    fun runPendingCallback() {
        onPendingChanged?.invoke()
    }
}
