/*
 * Tests the orbit, map and flight camera states over one shared CameraState: wheel turns over a
 * 100 dp FilamentView move the eye, home and bookmarks restore poses, and flight keeps its start
 * eye. Each test steps the clock by hand and ends by hiding the content, after which the camera
 * state must throw IllegalStateException.
 */
package io.github.drametor.filament.compose

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.utils.Float3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class CameraStatesTest {
    /**
     * JUnit makes a new test instance per method, so each test starts from the default pose: eye
     * (0,0,4), target at the origin.
     */
    private val cameraState = CameraState()
    private var shown by mutableStateOf(true)

    /** The eye's distance from the target after a wheel turn of [amount] over the view. */
    private fun ComposeUiTest.wheel(amount: Float): Float {
        onNodeWithTag("view").performMouseInput { scroll(amount) }
        mainClock.advanceTimeByFrame()
        // Measured along z only; from the default pose it reads 4.
        return cameraState.eye.z - cameraState.target.z
    }

    @Test
    fun orbitWheelZoomsBookmarksRestoreAndLeavingDestroys() = runComposeUiTest {
        mainClock.autoAdvance = false
        lateinit var orbit: OrbitCameraState
        setContent {
            if (shown) {
                orbit = rememberOrbitCameraState(cameraState)
                FilamentView(Modifier.testTag("view").size(100.dp).cameraGestures(orbit), cameraState)
            }
        }
        mainClock.advanceTimeByFrame()
        val away = wheel(3f)
        // A positive wheel amount moves the eye away, past the starting 4.
        assertTrue(away > 4f)
        val bookmark = orbit.saveBookmark()
        orbit.resetToHome()
        // Home is the pose the orbit was built from.
        assertEquals(Float3(0f, 0f, 4f), cameraState.eye)
        assertTrue(wheel(-3f) < 4f)
        orbit.jumpToBookmark(bookmark)
        // The bookmark brings back the zoomed-out eye despite the reset and the inward zoom.
        assertEquals(away, cameraState.eye.z, 1e-5f)

        shown = false
        mainClock.advanceTimeByFrame()
        assertThrows(IllegalStateException::class.java) { orbit.saveBookmark() }
    }

    @Test
    fun mapWheelChangesTheDistanceAndLeavingDestroys() = runComposeUiTest {
        mainClock.autoAdvance = false
        lateinit var map: MapCameraState
        setContent {
            if (shown) {
                map = rememberMapCameraState(cameraState)
                FilamentView(Modifier.testTag("view").size(100.dp).cameraGestures(map), cameraState)
            }
        }
        mainClock.advanceTimeByFrame()
        // In map mode a negative turn brings the eye nearer than 4.
        assertTrue(wheel(-3f) < 4f)

        shown = false
        mainClock.advanceTimeByFrame()
        assertThrows(IllegalStateException::class.java) { map.saveBookmark() }
    }

    @Test
    fun flightStartsAtTheEyeAndUpdateRestoresItsPose() = runComposeUiTest {
        mainClock.autoAdvance = false
        val start = Float3(1f, 2f, 3f)
        // Set before composition, so the flight manipulator starts from this eye.
        cameraState.eye = start
        lateinit var flight: FlightCameraState
        setContent {
            if (shown) {
                flight = rememberFlightCameraState(cameraState)
                FilamentView(cameraState = cameraState)
            }
        }
        mainClock.advanceTimeByFrame()
        // The target is expected one unit ahead along −z, at (1,2,2), not at the origin.
        assertEquals(listOf(start, Float3(1f, 2f, 2f)), listOf(cameraState.eye, cameraState.target))
        cameraState.eye = Float3(9f)
        flight.update(0.016f)
        // update writes the flight pose back over the eye set directly on cameraState.
        assertEquals(start, cameraState.eye)

        shown = false
        mainClock.advanceTimeByFrame()
        assertThrows(IllegalStateException::class.java) { flight.update(0.016f) }
    }
}
