package io.github.drametor.filament.compose.scene

import io.github.drametor.filament.View

/**
 * Dithering settings.
 *
 * @param mode the dithering pass mode (default [View.Dithering.TEMPORAL]).
 */
data class Dithering(
    val mode: View.Dithering = View.Dithering.TEMPORAL,
)
