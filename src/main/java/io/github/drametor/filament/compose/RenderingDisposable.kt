/*
 * Ties a renderer, view and camera to a Compose disposable effect, so leaving composition has the
 * engine destroy all three.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.DisposableEffectResult

import io.github.drametor.filament.Camera
import io.github.drametor.filament.Engine
import io.github.drametor.filament.Renderer
import io.github.drametor.filament.View

internal class RenderingDisposable(
    private val engine: Engine,
    private val renderer: Renderer,
    private val view: View,
    private val camera: Camera,
) : DisposableEffectResult {
    override fun dispose() {
        // Each object is destroyed through the engine passed at construction, in the order
        // renderer, view, camera.
        engine.destroyRenderer(renderer)
        engine.destroyView(view)
        engine.destroyCamera(camera)
    }
}
