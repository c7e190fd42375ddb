package io.github.drametor.filament.compose.scene

import io.github.drametor.filament.ToneMapper

/**
 * Color-grading settings.
 *
 * @param exposure Exposure compensation in EV. 0 = no change; positive brightens, negative darkens.
 * @param contrast Contrast. 1 = neutral.
 * @param vibrance Boost for less-saturated colours. 1 = neutral.
 * @param saturation Global saturation. 1 = neutral.
 * @param whiteBalanceTemperature Warm/cool shift. 0 = neutral.
 * @param whiteBalanceTint Green/magenta shift. 0 = neutral.
 * @param toneMapper Curve mapping scene-linear HDR to display range.
 */
data class ColorGrade(
    val exposure: Float = 0f,
    val contrast: Float = 1f,
    val vibrance: Float = 1f,
    val saturation: Float = 1f,
    val whiteBalanceTemperature: Float = 0f,
    val whiteBalanceTint: Float = 0f,
    val toneMapper: ToneMapper = ToneMapper.ACES(),
)
