package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.utils.Manipulator

/**
 * State holder for a map camera. Backed by a [Manipulator] and bound
 * to a [CameraState], which is updated from the manipulator on [sync].
 *
 * @property manipulator The underlying filament manipulator.
 */
class MapCameraState internal constructor(
    internal val manipulator: Manipulator,
    private val cameraState: CameraState,
) {

    /**
     * Update the manipulator viewport.
     *
     * @param width Surface width in physical pixels.
     * @param height Surface height in physical pixels.
     */
    fun setViewport(width: Int, height: Int) {
        // Only the manipulator is updated, so the camera state stays unchanged until the next
        // sync.
        manipulator.setViewport(width, height)
    }

    /**
     * Snap the camera back to the manipulator's home bookmark.
     */
    fun resetToHome() {
        // The manipulator moves first, so sync reads the home pose rather than the previous one.
        manipulator.jumpToBookmark(manipulator.homeBookmark)
        sync()
    }

    /**
     * Capture the current camera pose that can be restored later with
     * [jumpToBookmark]. Not Compose state itself — re-read it after an
     * interaction or [sync].
     */
    fun saveBookmark(): Manipulator.Bookmark = manipulator.currentBookmark

    /** Snap the camera to a previously saved [bookmark]. */
    fun jumpToBookmark(bookmark: Manipulator.Bookmark) {
        // The manipulator changes here, but the camera state only sees the new pose after the sync
        // that follows.
        manipulator.jumpToBookmark(bookmark)
        sync()
    }

    /**
     * This is the only path that pushes manipulator changes into the camera state, so every pose
     * change must call it.
     */
    internal fun sync() = syncTo(manipulator, cameraState)
}

/**
 * Remembers a [MapCameraState] for [cameraState], starting from its pose, which it then syncs
 * into it once; the manipulator is destroyed when this leaves composition.
 */
@Composable
fun rememberMapCameraState(cameraState: CameraState): MapCameraState {
    val state = remember(cameraState) {
        MapCameraState(cameraState.buildManipulator(Manipulator.Mode.MAP), cameraState)
    }
    DisposableEffect(state) {
        state.sync()
        MapCameraStateDisposable(state)
    }
    return state
}
