package io.github.drametor.filament.compose.scene

import io.github.drametor.filament.View

/**
 * Dynamic resolution control for the `Filament` view.
 */
data class DynamicResolution(
    val minScale: Float = 0.5f,
    val maxScale: Float = 1f,
    val sharpness: Float = 0.9f,
    val quality: View.Quality = View.Quality.LOW,
    val homogeneousScaling: Boolean = false,
)
