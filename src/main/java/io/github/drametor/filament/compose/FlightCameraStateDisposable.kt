/*
 * Destroys the wrapped FlightCameraState's manipulator when the Compose effect that returned this
 * result is disposed.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.DisposableEffectResult

class FlightCameraStateDisposable internal constructor(
    private val state: FlightCameraState,
) : DisposableEffectResult {
    override fun dispose() {
        state.manipulator.destroy()
    }
}
