package io.github.drametor.filament.compose.scene

import io.github.drametor.filament.utils.Float3

/**
 * Global fog settings.
 */
data class Fog(
    val distance: Float = 0f,
    val density: Float = 0.1f,
    val height: Float = 0f,
    val heightFalloff: Float = 1f,
    val color: Float3 = Float3(0f, 0f, 0f),
)
