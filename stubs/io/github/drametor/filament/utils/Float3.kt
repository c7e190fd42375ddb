// Stand-in for the renderer package's vector types, which no registry serves.
package io.github.drametor.filament.utils

data class Float3(val x: Float, val y: Float, val z: Float) {
    constructor(v: Float) : this(v, v, v)
}

/** Identity by default. */
data class Quaternion(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 1f)
