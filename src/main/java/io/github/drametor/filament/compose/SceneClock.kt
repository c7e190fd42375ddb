package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.isActive

/**
 * Returns a [State] that ticks once per frame with the elapsed time
 * (in seconds) since the first frame after this clock was created.
 *
 * The clock starts at 0 when the composable enters composition and
 * does not pause.
 */
@Composable
fun rememberSceneClock(): State<Float> {
    // Remembered so recomposition keeps the running time instead of restarting from zero.
    val state = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(state) {
        // Taking the first frame time as the origin makes the first reported value 0.
        val start = withFrameNanos { it }
        // Ticks every frame until the effect is cancelled when the composable leaves composition.
        while (isActive) {
            withFrameNanos { nanos ->
                state.floatValue = (nanos - start) / 1_000_000_000f
            }
        }
    }
    // Reading the value inside composition causes a recomposition every frame.
    return state
}
