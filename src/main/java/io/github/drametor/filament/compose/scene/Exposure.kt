package io.github.drametor.filament.compose.scene

/**
 * Exposure settings for the scene camera.
 */
data class Exposure(
    val aperture: Float = 16f,
    val shutterSpeed: Float = 1f / 125f,
    val sensitivity: Float = 100f,
)
