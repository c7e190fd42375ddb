package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.utils.Manipulator

/**
 * Holds an orbit manipulator and copies its pose into the camera state on sync.
 */
class OrbitCameraState internal constructor(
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
        // Only the manipulator is resized, so the camera state does not change until it is synced
        // again.
        manipulator.setViewport(width, height)
    }

    /**
     * Snap the camera back to the manipulator's home bookmark.
     */
    fun resetToHome() {
        // The jump must come before sync, or the camera would keep the old pose.
        manipulator.jumpToBookmark(manipulator.homeBookmark)
        sync()
    }

    /**
     * Capture the current camera pose that can be restored later with
     * [jumpToBookmark]. Read it back after an interaction or resync.
     */
    fun saveBookmark(): Manipulator.Bookmark = manipulator.currentBookmark

    /** Snap the camera to a previously saved [bookmark]. */
    fun jumpToBookmark(bookmark: Manipulator.Bookmark) {
        // Sync follows the jump so the camera state matches the restored bookmark.
        manipulator.jumpToBookmark(bookmark)
        sync()
    }

    /** Copy the manipulator's current camera pose into the [CameraState]. */
    internal fun sync() = syncTo(manipulator, cameraState)
}

/**
 * Remembers a [OrbitCameraState] for [cameraState], starting from its pose, which it then syncs
 * into it once; the manipulator is destroyed when this leaves composition.
 */
@Composable
fun rememberOrbitCameraState(cameraState: CameraState): OrbitCameraState {
    val state = remember(cameraState) {
        OrbitCameraState(cameraState.buildManipulator(Manipulator.Mode.ORBIT), cameraState)
    }
    DisposableEffect(state) {
        state.sync()
        OrbitCameraStateDisposable(state)
    }
    return state
}
