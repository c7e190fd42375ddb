/*
 * Builds the column-major local transform: the quaternion's rotation columns are scaled per axis,
 * and the pivot is folded into the translation column.
 */
package io.github.drametor.filament.compose.internal

import io.github.drametor.filament.utils.Float3
import io.github.drametor.filament.utils.Quaternion

/**
 * Column-major 4x4 of translate([position]) * translate([pivot]) * rotate([rotation]) *
 * scale([scale]) * translate(-[pivot]), so rotation and scale turn about the pivot.
 */
internal fun transformMatrix(position: Float3, rotation: Quaternion, scale: Float3, pivot: Float3): FloatArray {
    val (x, y, z, w) = rotation
    // The rotation's columns, one after another.
    val r = floatArrayOf(
        1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w),
        2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w),
        2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y),
    )
    val s = floatArrayOf(scale.x, scale.y, scale.z)
    val p = floatArrayOf(pivot.x, pivot.y, pivot.z)
    val t = floatArrayOf(position.x + pivot.x, position.y + pivot.y, position.z + pivot.z)
    val m = FloatArray(16)
    for (column in 0..2) for (row in 0..2) {
        m[column * 4 + row] = r[column * 3 + row] * s[column]
        // t ends as position + pivot − R·S·pivot; e.g. identity rotation, scale 2 and pivot
        // (1,0,0) give t.x = position.x + 1 − 2.
        t[row] -= m[column * 4 + row] * p[column]
    }
    t.copyInto(m, 12)
    m[15] = 1f
    return m
}
