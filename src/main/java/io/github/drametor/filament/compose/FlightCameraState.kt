package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.utils.Manipulator

/**
 * Wraps a [Manipulator] and keeps its state synced into a [CameraState].
 */
class FlightCameraState(
    @property:PublishedApi internal val manipulator: Manipulator,
    private val cameraState: CameraState,
) {
    /** Updates the viewport size of the [manipulator]. */
    fun setViewport(width: Int, height: Int) = manipulator.setViewport(width, height)

    /**
     * Advances the [manipulator] by [deltaTime] and syncs the result to the
     * [cameraState].
     */
    fun update(deltaTime: Float) {
        // The manipulator must advance before syncing, or the camera state would get the previous
        // frame's values.
        manipulator.update(deltaTime)
        sync()
    }

    /** Syncs the [manipulator]'s state into the [cameraState]. */
    internal fun sync() = syncTo(manipulator, cameraState)
}

/**
 * Remembers a [FlightCameraState] for [cameraState], starting from its pose, which it then syncs
 * into it once; the manipulator is destroyed when this leaves composition.
 */
@Composable
fun rememberFlightCameraState(cameraState: CameraState): FlightCameraState {
    val state = remember(cameraState) {
        FlightCameraState(cameraState.buildManipulator(Manipulator.Mode.FREE_FLIGHT), cameraState)
    }
    DisposableEffect(state) {
        state.sync()
        FlightCameraStateDisposable(state)
    }
    return state
}
