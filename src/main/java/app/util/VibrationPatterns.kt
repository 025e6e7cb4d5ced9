/*
 * Wraps VibrationEffect.createWaveform so callers pass only the timings, with the repeat index
 * fixed at -1.
 */
package app.util

import android.os.VibrationEffect

object VibrationPatterns {
    /** One-shot waveform: off/on durations in ms, starting with a pause; no repeat. */
    @JvmStatic
    fun waveform(timings: LongArray): VibrationEffect = VibrationEffect.createWaveform(timings, -1)
}
