package io.github.drametor.filament.compose

import androidx.compose.runtime.DisposableEffectResult

/**
 * Drops the manipulator's native resources when the composable
 * leaves composition.
 */
class MapCameraStateDisposable internal constructor(
    private val state: MapCameraState,
) : DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition or its keys change, which frees the
     * manipulator.
     */
    override fun dispose() {
        state.manipulator.destroy()
    }
}
