// Stand-in for the renderer package's camera manipulator, which no registry serves: small camera
// math for the pose only, with no pointer grabs and no key-driven flight.
package io.github.drametor.filament.utils

import kotlin.math.exp

class Manipulator private constructor(private val mode: Mode, eye: FloatArray, target: FloatArray, private val up: FloatArray) {
    enum class Mode { ORBIT, MAP, FREE_FLIGHT }

    class Bookmark internal constructor(internal val eye: FloatArray, internal val target: FloatArray)

    class Builder {
        private var target = floatArrayOf(0f, 0f, 0f)
        private var orbitHome = floatArrayOf(0f, 0f, 1f)
        private var flightStart = floatArrayOf(0f, 0f, 0f)
        private var up = floatArrayOf(0f, 1f, 0f)

        fun targetPosition(x: Float, y: Float, z: Float) = apply { target = floatArrayOf(x, y, z) }
        fun orbitHomePosition(x: Float, y: Float, z: Float) = apply { orbitHome = floatArrayOf(x, y, z) }
        fun flightStartPosition(x: Float, y: Float, z: Float) = apply { flightStart = floatArrayOf(x, y, z) }
        fun upVector(x: Float, y: Float, z: Float) = apply { up = floatArrayOf(x, y, z) }

        /** Free flight starts at its start position looking down -Z; the other modes at home looking at the target. */
        fun build(mode: Mode) =
            if (mode == Mode.FREE_FLIGHT) Manipulator(mode, flightStart, floatArrayOf(flightStart[0], flightStart[1], flightStart[2] - 1f), up)
            else Manipulator(mode, orbitHome, target, up)
    }

    private var eye = eye.copyOf()
    private var target = target.copyOf()
    private val home = Bookmark(eye.copyOf(), target.copyOf())
    private var flightSpeed = 1f
    private var destroyed = false

    private fun live() = check(!destroyed) { "Manipulator destroyed" }

    /**
     * The size is ignored; the library needs it to map pointer motion.
     */
    fun setViewport(width: Int, height: Int) = live()

    fun getLookAt(eyePosition: FloatArray, targetPosition: FloatArray, upward: FloatArray) {
        live()
        eye.copyInto(eyePosition)
        target.copyInto(targetPosition)
        up.copyInto(upward)
    }

    /**
     * ORBIT and MAP: a positive [delta] moves the eye away from the target and a negative one toward
     * it, in proportion to the distance, so it never reaches the target. FREE_FLIGHT: changes speed.
     */
    fun scroll(x: Int, y: Int, delta: Float) {
        live()
        val factor = exp(delta)
        if (mode == Mode.FREE_FLIGHT) flightSpeed *= factor
        else eye = FloatArray(3) { target[it] + (eye[it] - target[it]) * factor }
    }

    /** Free flight moves only with held keys, which nothing gives here, so the pose stays. */
    fun update(deltaTime: Float) = live()

    val currentBookmark: Bookmark
        get() = live().let { Bookmark(eye.copyOf(), target.copyOf()) }

    val homeBookmark: Bookmark
        get() = live().let { home }

    fun jumpToBookmark(bookmark: Bookmark) {
        live()
        eye = bookmark.eye.copyOf()
        target = bookmark.target.copyOf()
    }

    fun destroy() {
        live()
        destroyed = true
    }
}
