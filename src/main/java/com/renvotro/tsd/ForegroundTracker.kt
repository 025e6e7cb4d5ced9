/*
 * Counts started activities to tell when the app becomes visible or moves to the background. The
 * first start launches FeedbackWsHub and forces a feedback check, and later starts run an unforced
 * check. When the count falls to zero, the socket is closed after a delay.
 */
package com.renvotro.tsd

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renvotro.tsd.net.FeedbackState
import com.renvotro.tsd.net.FeedbackWsHub
import java.util.concurrent.atomic.AtomicInteger

class ForegroundTracker(private val app: TsdApplication) : Application.ActivityLifecycleCallbacks {
    private val startedCount = AtomicInteger(0)

    override fun onActivityStarted(activity: Activity) {
        val n = startedCount.incrementAndGet()
        if (n == 1) {
            // Приложение стало видимым: гарантируем WS и проверку фидбеков
            FeedbackWsHub.start(app)
            FeedbackState.checkNow(app, force = true)
        } else {
            FeedbackState.checkNow(app, force = false)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val n = startedCount.decrementAndGet()
        if (n <= 0) {
            // Clamping to zero stops an unmatched stop from leaving a negative count, which would
            // keep the next start from being seen as the first.
            startedCount.set(0)
            // Ушли в background: закрываем WS с задержкой
            FeedbackWsHub.stopDelayed()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
