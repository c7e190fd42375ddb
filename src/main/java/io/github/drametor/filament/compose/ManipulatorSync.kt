package io.github.drametor.filament.compose

import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.utils.Float3
import io.github.drametor.filament.utils.Manipulator

/** Reads the [manipulator]'s pose into the [cameraState]'s eye, target and up. */
internal fun syncTo(manipulator: Manipulator, cameraState: CameraState) {
    // getLookAt fills these three arrays in place, with x, y and z in each.
    val eye = FloatArray(3)
    val target = FloatArray(3)
    val up = FloatArray(3)
    manipulator.getLookAt(eye, target, up)
    // Each assignment is a setter that re-aims any attached camera, so the camera is pointed three
    // times. The first two use a half-updated pose.
    cameraState.eye = Float3(eye[0], eye[1], eye[2])
    cameraState.target = Float3(target[0], target[1], target[2])
    cameraState.up = Float3(up[0], up[1], up[2])
}

/** A manipulator of [mode] starting from this pose: ORBIT and MAP orbit the target from the eye, FREE_FLIGHT starts at the eye. */
internal fun CameraState.buildManipulator(mode: Manipulator.Mode): Manipulator = Manipulator.Builder()
    .targetPosition(target.x, target.y, target.z)
    .orbitHomePosition(eye.x, eye.y, eye.z)
    .flightStartPosition(eye.x, eye.y, eye.z)
    .upVector(up.x, up.y, up.z)
    .build(mode)
