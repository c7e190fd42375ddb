/*
 * Destroys the manipulator when rememberOrbitCameraState's DisposableEffect leaves composition or
 * is restarted because its state key changed.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.DisposableEffectResult

class OrbitCameraStateDisposable internal constructor(
    private val state: OrbitCameraState,
) : DisposableEffectResult {
    override fun dispose() {
        state.manipulator.destroy()
    }
}
