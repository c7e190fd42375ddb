/*
 * Checks transformMatrix against hand-worked results: scale and rotation act about the pivot
 * before the position is added, and a zero pivot gives the plain translate, rotate, scale matrix
 * in column order.
 */
package io.github.drametor.filament.compose

import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.utils.Float3
import io.github.drametor.filament.utils.Quaternion
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class TransformMatrixTest {
    private val quarterTurnAboutZ = Quaternion(0f, 0f, sqrt(0.5f), sqrt(0.5f))

    /**
     * Maps the point (x, y, z, 1) through the array, read as a column-major 4x4 matrix, and drops
     * w.
     */
    private fun FloatArray.apply(x: Float, y: Float, z: Float) = FloatArray(3) { this[it] * x + this[4 + it] * y + this[8 + it] * z + this[12 + it] }

    @Test
    fun rotationAndScaleActAboutThePivotAndPositionStillTranslates() {
        val m = transformMatrix(Float3(10f, 0f, 0f), quarterTurnAboutZ, Float3(2f), Float3(1f, 0f, 0f))
        assertArrayEquals(floatArrayOf(11f, 0f, 0f), m.apply(1f, 0f, 0f), 1e-5f)
        // The point (2, 0, 0) lies 1 from the pivot: scaling makes that 2, the quarter turn
        // carries it onto +Y, and adding the pivot and the position gives (11, 2, 0).
        assertArrayEquals(floatArrayOf(11f, 2f, 0f), m.apply(2f, 0f, 0f), 1e-5f)
    }

    @Test
    fun zeroPivotIsPlainTranslateRotateScale() {
        val m = transformMatrix(Float3(10f, 0f, 0f), quarterTurnAboutZ, Float3(2f, 3f, 4f), Float3(0f))
        assertArrayEquals(floatArrayOf(0f, 2f, 0f, 0f, -3f, 0f, 0f, 0f, 0f, 0f, 4f, 0f, 10f, 0f, 0f, 1f), m, 1e-5f)
    }
}
