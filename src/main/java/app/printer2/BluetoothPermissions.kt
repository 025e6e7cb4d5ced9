/*
 * Checks and requests the BLUETOOTH_CONNECT runtime permission and answers through a Boolean
 * callback, either at once or after the system dialog. Each request registers with the activity's
 * result registry under a fresh key, and PermissionResultCallback unregisters the launcher once
 * the answer arrives.
 */
package app.printer2

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicInteger

object BluetoothPermissions {
    private val requestCounter = AtomicInteger()

    fun requestBluetoothConnectPermission(activity: Activity, callback: (Boolean) -> Unit) {
        if (hasBluetoothConnectPermission(activity)) {
            callback.invoke(true)
            return
        }
        val registry = (activity as? ComponentActivity)?.activityResultRegistry
        if (registry == null) {
            callback.invoke(false)
            return
        }
        // Уникальный ключ на каждый запрос; лаунчер снимается с регистрации после ответа
        val key = "tsd_bt_connect_" + requestCounter.incrementAndGet()
        // The callback needs the launcher so it can unregister it, but the launcher exists only
        // after register returns, so it goes through this holder, which is filled before launch.
        val ref = Ref.ObjectRef<ActivityResultLauncher<String>>()
        val launcher = registry.register(
            key,
            ActivityResultContracts.RequestPermission(),
            PermissionResultCallback(ref, callback),
        )
        ref.element = launcher
        launcher.launch("android.permission.BLUETOOTH_CONNECT")
    }

    fun hasBluetoothConnectPermission(context: Context): Boolean {
        // Below API 31 there is no runtime grant to check, so the permission counts as granted.
        if (Build.VERSION.SDK_INT < 31) return true
        return ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0
    }
}
