package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.mutableStateOf

import io.github.drametor.filament.Camera
import io.github.drametor.filament.utils.Float3

/**
 * A camera pose. [eye], [target] and [up] are Compose state; while a camera is attached, it is
 * pointed at the pose on attach and whenever the pose is set.
 */
class CameraState(
    eye: Float3 = Float3(0f, 0f, 4f),
    target: Float3 = Float3(0f),
    up: Float3 = Float3(0f, 1f, 0f),
) {
    /**
     * These are snapshot state, so composables that read eye, target or up recompose when they
     * change.
     */
    private val eyeState = mutableStateOf(eye)
    private val targetState = mutableStateOf(target)
    private val upState = mutableStateOf(up)

    var eye: Float3
        get() = eyeState.value
        set(value) {
            eyeState.value = value
            // Every setter re-aims the attached camera immediately; with none attached, only the
            // state changes.
            lookAt()
        }

    var target: Float3
        get() = targetState.value
        set(value) {
            targetState.value = value
            lookAt()
        }

    var up: Float3
        get() = upState.value
        set(value) {
            upState.value = value
            lookAt()
        }

    /**
     * FilamentView sets this while composed. Any assignment, including null, runs lookAt with the
     * current pose.
     */
    internal var attachedCamera: Camera? = null
        set(value) {
            field = value
            lookAt()
        }

    private fun lookAt() {
        // lookAt takes doubles: eye, then target, then up.
        attachedCamera?.lookAt(
            eye.x.toDouble(), eye.y.toDouble(), eye.z.toDouble(),
            target.x.toDouble(), target.y.toDouble(), target.z.toDouble(),
            up.x.toDouble(), up.y.toDouble(), up.z.toDouble(),
        )
    }
}
