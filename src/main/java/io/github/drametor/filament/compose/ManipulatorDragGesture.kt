package io.github.drametor.filament.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import io.github.drametor.filament.utils.Manipulator

/**
 * Routes scroll wheel events to the manipulator.
 *
 * Each scroll event is passed to [Manipulator.scroll] at the pointer
 * position, [onSync] is invoked and all changes of the event are consumed.
 */
internal suspend fun AwaitPointerEventScope.manipulatorDragGesture(
    manipulator: Manipulator,
    onSync: () -> Unit,
) {
    // Runs until the pointer input coroutine is cancelled, since the loop never breaks on its own.
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Scroll -> {
                // Only the first change supplies the position and delta, so an event with no
                // changes is ignored.
                event.changes.firstOrNull()?.let { change ->
                    manipulator.scroll(
                        change.position.x.toInt(),
                        change.position.y.toInt(),
                        change.scrollDelta.y * 0.1f,
                    )
                    onSync()
                    // Consuming every change keeps outer scroll handlers from acting on the same
                    // wheel event.
                    event.changes.forEach { it.consume() }
                }
            }

            else -> Unit
        }
    }
}

/** The mouse wheel over this element zooms the orbit camera of [state]. */
fun Modifier.cameraGestures(state: OrbitCameraState): Modifier = pointerInput(state) {
    awaitPointerEventScope { manipulatorDragGesture(state.manipulator) { state.sync() } }
}

/** The mouse wheel over this element zooms the map camera of [state]. */
fun Modifier.cameraGestures(state: MapCameraState): Modifier = pointerInput(state) {
    awaitPointerEventScope { manipulatorDragGesture(state.manipulator) { state.sync() } }
}
