package tasks

import com.renvotro.tsd.license.LicenseActivity
import kotlin.jvm.internal.Ref

/** A deferred step chosen by kind: 3 leaves the licence screen for the start routing, 8 resets a tap counter. */
class CallbackTask(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            3 -> {
                val activity = target as LicenseActivity
                if (activity.isFinishing) return
                activity.startActivity(activity.packageManager.getLaunchIntentForPackage(activity.packageName))
                activity.finish()
            }
            else -> (target as Ref.IntRef).element = 0
        }
    }
}
