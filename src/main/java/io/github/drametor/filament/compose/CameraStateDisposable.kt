/*
 * When a Compose disposable effect ends, dispose sets the given CameraState's attached camera to
 * null.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.DisposableEffectResult

import io.github.drametor.filament.compose.scene.CameraState

internal class CameraStateDisposable(private val cameraState: CameraState) : DisposableEffectResult {
    override fun dispose() {
        cameraState.attachedCamera = null
    }
}
