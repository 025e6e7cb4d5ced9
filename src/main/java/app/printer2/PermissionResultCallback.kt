/*
 * Forwards the answer from a one-shot permission launcher. It unregisters the launcher first, so
 * the registry key is released whether access was granted or not.
 */
package app.printer2

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import kotlin.jvm.internal.Ref

class PermissionResultCallback(
    private val launcherRef: Ref.ObjectRef<ActivityResultLauncher<String>>,
    private val callback: (Boolean) -> Unit,
) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(granted: Boolean) {
        launcherRef.element?.unregister()
        callback.invoke(granted)
    }
}
