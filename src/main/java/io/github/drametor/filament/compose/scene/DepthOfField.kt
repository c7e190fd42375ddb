package io.github.drametor.filament.compose.scene

import io.github.drametor.filament.View

/**
 * Depth of Field. Blurs parts of the scene outside a focal range.
 *
 * @param cocScale Scale factor on circle-of-confusion. >1 blurrier, <1 sharper.
 * @param maxApertureDiameter Maximum aperture diameter.
 * @param filter Blur filter (default MEDIAN).
 * @param nativeResolution Run at native resolution instead of scaled.
 */
data class DepthOfField(
    val cocScale: Float = 1f,
    val maxApertureDiameter: Float = 0.01f,
    val filter: View.DepthOfFieldOptions.Filter = View.DepthOfFieldOptions.Filter.MEDIAN,
    val nativeResolution: Boolean = false,
)
