/*
 * Tests FilamentView against its contract: resources live only while composed, picks are answered
 * a frame later and only while attached, every setting reaches the view or camera and null
 * disables it, the CameraState pose reaches the camera only while attached, and the scene clock
 * starts at zero. Each test advances the clock frame by frame.
 */
package io.github.drametor.filament.compose

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import io.github.drametor.filament.Engine
import io.github.drametor.filament.View
import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.compose.scene.ColorGrade
import io.github.drametor.filament.compose.scene.DepthOfField
import io.github.drametor.filament.compose.scene.Dithering
import io.github.drametor.filament.compose.scene.DynamicResolution
import io.github.drametor.filament.compose.scene.Exposure
import io.github.drametor.filament.compose.scene.Fog
import io.github.drametor.filament.utils.Float3
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class FilamentViewTest {
    @Test
    fun rendersWhileComposedAndFreesAllOnLeaving() = runComposeUiTest {
        mainClock.autoAdvance = false
        val viewState = FilamentViewState()
        var shown by mutableStateOf(true)
        lateinit var engine: Engine
        setContent {
            // The content lambda records the engine from the local so validity can be checked
            // after leaving.
            if (shown) FilamentView(Modifier.size(40.dp, 20.dp), viewState = viewState) { engine = LocalFilamentEngine.current }
        }
        repeat(3) { mainClock.advanceTimeByFrame() }
        val view = viewState.view!!
        val renderer = viewState.renderer!!
        // Three frames with a sized view must have rendered at least one frame.
        assertTrue(renderer.frameCount > 0)
        // The 40 by 20 box gives the aspect 2.0 handed to setProjection; that value is expected at
        // projection[1].
        assertEquals(2.0, view.camera!!.projection[1], 1e-6)

        shown = false
        mainClock.advanceTimeByFrame()
        assertNull(viewState.view)
        assertNull(viewState.renderer)
        // The view and camera objects are still read after leaving; each must now be invalid in
        // the destroyed engine.
        assertFalse(engine.isValidRenderer(renderer) || engine.isValidView(view) || engine.isValidCamera(view.camera!!))
        assertFalse(engine.isValid)
    }

    @Test
    fun pickIsAnsweredAfterTheNextFrameOnlyWhileAttached() = runComposeUiTest {
        mainClock.autoAdvance = false
        val viewState = FilamentViewState()
        var shown by mutableStateOf(true)
        setContent { if (shown) FilamentView(viewState = viewState) }
        mainClock.advanceTimeByFrame()
        var result: View.PickingQueryResult? = null
        viewState.pick(3, 5) { result = it }
        // No answer before a frame has rendered.
        assertNull(result)
        mainClock.advanceTimeByFrame()
        // The result's first two fragment coordinates echo the picked x and y.
        assertArrayEquals(floatArrayOf(3f, 5f), result!!.fragCoords.copyOf(2), 0f)

        shown = false
        mainClock.advanceTimeByFrame()
        var late = false
        viewState.pick(1, 1) { late = true }
        mainClock.advanceTimeByFrame()
        // Once detached, a pick is never answered, even after a further frame.
        assertFalse(late)
    }

    @Test
    fun settingsReachTheViewAndCameraAndNullDisables() = runComposeUiTest {
        mainClock.autoAdvance = false
        val viewState = FilamentViewState()
        var on by mutableStateOf(true)
        setContent {
            // One flag switches every nullable setting between a value and null in a single
            // recomposition.
            FilamentView(
                viewState = viewState,
                colorGrade = if (on) ColorGrade(exposure = 1f, contrast = 2f, vibrance = 3f, saturation = 4f, whiteBalanceTemperature = 5f, whiteBalanceTint = 6f) else null,
                depthOfField = if (on) DepthOfField(2f, 0.5f, View.DepthOfFieldOptions.Filter.NONE, true) else null,
                dithering = Dithering(View.Dithering.NONE),
                dynamicResolution = if (on) DynamicResolution(0.25f, 0.75f, 0.5f, View.Quality.HIGH, true) else null,
                exposure = Exposure(8f, 0.5f, 200f),
                fog = if (on) Fog(1f, 2f, 3f, 4f, Float3(0.5f, 0.6f, 0.7f)) else null,
            )
        }
        mainClock.advanceTimeByFrame()
        val view = viewState.view!!
        val grading = view.colorGrading!!
        assertEquals(listOf(1f, 2f, 3f, 4f), listOf(grading.exposure, grading.contrast, grading.vibrance, grading.saturation))
        // White balance is stored as temperature then tint.
        assertArrayEquals(floatArrayOf(5f, 6f), grading.whiteBalance, 0f)
        with(view.depthOfFieldOptions) {
            assertEquals(listOf(true, 2f, 0.5f, View.DepthOfFieldOptions.Filter.NONE, true), listOf(enabled, cocScale, maxApertureDiameter, filter, nativeResolution))
        }
        assertEquals(View.Dithering.NONE, view.dithering)
        with(view.dynamicResolutionOptions) {
            assertEquals(listOf(true, 0.25f, 0.75f, 0.5f, View.Quality.HIGH, true), listOf(enabled, minScale, maxScale, sharpness, quality, homogeneousScaling))
        }
        // Exposure lands on the camera as aperture, shutter speed and sensitivity.
        with(view.camera!!) { assertEquals(listOf(8f, 0.5f, 200f), listOf(aperture, shutterSpeed, sensitivity)) }
        with(view.fogOptions) {
            assertEquals(listOf(true, 1f, 2f, 3f, 4f), listOf(enabled, distance, density, height, heightFalloff))
            assertArrayEquals(floatArrayOf(0.5f, 0.6f, 0.7f), color, 0f)
        }

        on = false
        mainClock.advanceTimeByFrame()
        // Turning colorGrade null disposes the old effect and leaves the view with no grading.
        assertNull(view.colorGrading)
        // Each nulled option is rewritten with enabled false rather than left as it was.
        assertFalse(view.depthOfFieldOptions.enabled || view.dynamicResolutionOptions.enabled || view.fogOptions.enabled)
    }

    @Test
    fun cameraStatePoseReachesTheViewCameraOnlyWhileAttached() = runComposeUiTest {
        mainClock.autoAdvance = false
        val viewState = FilamentViewState()
        val cameraState = CameraState(eye = Float3(1f, 2f, 3f))
        var shown by mutableStateOf(true)
        setContent { if (shown) FilamentView(cameraState = cameraState, viewState = viewState) }
        mainClock.advanceTimeByFrame()
        val camera = viewState.view!!.camera!!
        // lastLookAt holds eye, target and up in order: the given eye, the default target at the
        // origin and up (0,1,0), applied on attach.
        assertArrayEquals(doubleArrayOf(1.0, 2.0, 3.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0), camera.lastLookAt, 1e-6)
        cameraState.target = Float3(0f, 1f, 0f)
        // Setting the target re-aims the camera at once, with no frame; index 4 is target.y.
        assertEquals(1.0, camera.lastLookAt[4], 1e-6)

        shown = false
        mainClock.advanceTimeByFrame()
        cameraState.eye = Float3(9f)
        // After leaving, pose changes no longer reach the camera, so eye.x stays 1.
        assertEquals(1.0, camera.lastLookAt[0], 1e-6)
    }

    @Test
    fun sceneClockStartsAtZeroAndGrowsWithFrames() = runComposeUiTest {
        mainClock.autoAdvance = false
        val times = mutableListOf<Float>()
        // Reading the clock's value in content makes each advancing frame recompose and append a
        // time.
        setContent { FilamentView { times += rememberSceneClock().value } }
        repeat(4) { mainClock.advanceTimeByFrame() }
        // The first composition sees 0, before any frame has ticked.
        assertEquals(0f, times.first())
        assertTrue(times.last() > 0f)
    }
}
