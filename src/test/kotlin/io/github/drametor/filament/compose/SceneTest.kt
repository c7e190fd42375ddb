/*
 * Tests the scene composables inside a FilamentView: Group transforms and parenting, Light
 * building, updating and rebuilding, glTF loading from bytes or a load lambda with error
 * reporting, and GltfInstance placement, animation and removal. Content lambdas copy the engine
 * and scene from the locals into lateinit fields, and each test advances the clock frame by frame,
 * often flipping a flag to remove content.
 */
package io.github.drametor.filament.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import io.github.drametor.filament.Engine
import io.github.drametor.filament.LightManager
import io.github.drametor.filament.Scene
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.compose.scene.GltfAsset
import io.github.drametor.filament.compose.scene.GltfInstance
import io.github.drametor.filament.compose.scene.Group
import io.github.drametor.filament.compose.scene.Light
import io.github.drametor.filament.compose.scene.SpotCone
import io.github.drametor.filament.compose.scene.SunParams
import io.github.drametor.filament.compose.scene.rememberGltfAsset
import io.github.drametor.filament.gltfio.FilamentInstance
import io.github.drametor.filament.utils.Float3
import io.github.drametor.filament.utils.Quaternion
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A glb of two nodes and one animation, with its JSON chunk padded to four bytes. */
private val GLB = """{"asset":{"version":"2.0"},"nodes":[{},{}],"animations":[{}]}""".let { json ->
    val text = json.padEnd((json.length + 3) / 4 * 4).toByteArray()
    // Header and chunk fields are little-endian ints: a magic value, version 2, the total length
    // 20 + text.size, the JSON chunk length and a chunk type, followed by the text. The JSON is
    // padded with spaces up to a multiple of four, e.g. 61 becomes 64 and 64 stays 64.
    ByteBuffer.allocate(20 + text.size).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x46546C67).putInt(2).putInt(20 + text.size).putInt(text.size).putInt(0x4E4F534A).put(text).array()
}

@OptIn(ExperimentalTestApi::class)
class SceneTest {
    private lateinit var engine: Engine
    private lateinit var scene: Scene

    @Test
    fun groupTransformsAndParentsItsEntityAndDestroysItOnLeaving() = runComposeUiTest {
        mainClock.autoAdvance = false
        var shown by mutableStateOf(true)
        var outer = 0
        var inner = 0
        // A unit quaternion, since 0.6² + 0.8² = 1, turning about the y axis.
        val rotation = Quaternion(0f, 0.6f, 0f, 0.8f)
        setContent {
            FilamentView {
                engine = LocalFilamentEngine.current
                if (shown) Group(Float3(1f, 2f, 3f), rotation, Float3(2f), Float3(1f, 0f, 0f), onCreate = { outer = it }) {
                    Group(onCreate = { inner = it }) {}
                }
            }
        }
        mainClock.advanceTimeByFrame()
        val tm = engine.transformManager
        // The Group's transform must equal transformMatrix of the same position, rotation, scale 2
        // and pivot (1,0,0).
        assertArrayEquals(transformMatrix(Float3(1f, 2f, 3f), rotation, Float3(2f), Float3(1f, 0f, 0f)), tm.getTransform(outer), 0f)
        // The inner Group is parented to the outer one's entity.
        assertEquals(outer, tm.getParent(inner))

        shown = false
        mainClock.advanceTimeByFrame()
        // Removing the outer Group destroys both its entity and its child's.
        assertFalse(engine.entityManager.isAlive(outer) || engine.entityManager.isAlive(inner))
    }

    @Test
    fun lightIsBuiltUpdatedRebuiltParentedAndRemoved() = runComposeUiTest {
        mainClock.autoAdvance = false
        var shown by mutableStateOf(true)
        var type by mutableStateOf(LightManager.Type.SPOT)
        var intensity by mutableStateOf(5f)
        var group = 0
        setContent {
            FilamentView {
                engine = LocalFilamentEngine.current
                scene = LocalFilamentScene.current
                Group(onCreate = { group = it }) {
                    if (shown) Light(type, Float3(1f, 0.5f, 0.25f), intensity, true, Float3(0f, -1f, 0f), falloff = 4f, cone = SpotCone(0.1f, 0.2f), sun = SunParams(1f, 2f, 3f))
                }
            }
        }
        mainClock.advanceTimeByFrame()
        val lm = engine.lightManager
        val tm = engine.transformManager
        // The scene must hold exactly one entity, the light, after one frame.
        val light = scene.entities.single()
        fun values() = lm.getInstance(light).let {
            listOf(lm.getType(it), lm.getColor(it).toList(), lm.getIntensity(it), lm.isShadowCaster(it), lm.getDirection(it).toList(), lm.getFalloff(it), lm.getInnerConeAngle(it),
                lm.getOuterConeAngle(it), lm.getSunAngularRadius(it), lm.getSunHaloSize(it), lm.getSunHaloFalloff(it))
        }
        // Every argument reads back: the spot cone 0.1 and 0.2 and the sun parameters 1, 2, 3 are
        // kept even for a spot light.
        assertEquals(listOf(LightManager.Type.SPOT, listOf(1f, 0.5f, 0.25f), 5f, true, listOf(0f, -1f, 0f), 4f, 0.1f, 0.2f, 1f, 2f, 3f), values())
        assertEquals(group, tm.getParent(light))

        intensity = 7f
        mainClock.advanceTimeByFrame()
        // An intensity change updates the same entity in place.
        assertEquals(7f, lm.getIntensity(lm.getInstance(light)))

        type = LightManager.Type.POINT
        mainClock.advanceTimeByFrame()
        // A type change rebuilds the light on the same entity, keeping every other value and the
        // parent.
        assertEquals(listOf(LightManager.Type.POINT, listOf(1f, 0.5f, 0.25f), 7f, true, listOf(0f, -1f, 0f), 4f, 0.1f, 0.2f, 1f, 2f, 3f), values())
        assertEquals(group, tm.getParent(light))

        shown = false
        mainClock.advanceTimeByFrame()
        assertTrue(scene.entities.isEmpty())
        // The entity no longer has a light component, so its instance is 0.
        assertEquals(0, lm.getInstance(light))
    }

    @Test
    fun gltfAssetLoadsFromBytesOrLoadAndReportsBadInput() = runComposeUiTest {
        mainClock.autoAdvance = false
        var fromBytes: GltfAsset? = null
        var fromLoad: GltfAsset? = null
        var fromBadBytes: GltfAsset? = null
        val errors = mutableListOf<Throwable>()
        setContent {
            FilamentView {
                fromBytes = rememberGltfAsset(LocalFilamentEngine.current, GLB)
                fromLoad = rememberGltfAsset { GLB }
                fromBadBytes = rememberGltfAsset(LocalFilamentEngine.current, "not a glb".toByteArray(), onError = { errors += it })
                // Four loads: bytes given directly, bytes from a load lambda, bytes that are not a
                // glb, and a lambda that throws.
                rememberGltfAsset(onError = { errors += it }) { throw IOException("unreadable") }
            }
        }
        // Four frames leave time for the asset loads to finish before readiness is checked.
        repeat(4) { mainClock.advanceTimeByFrame() }
        assertTrue(fromBytes!!.isReady && fromLoad!!.isReady)
        // Bad bytes yield no asset.
        assertNull(fromBadBytes)
        // Bad bytes are reported as IllegalArgumentException and the throwing lambda's IOException
        // as itself.
        assertEquals(setOf(IllegalArgumentException::class, IOException::class), errors.map { it::class }.toSet())
    }

    @Test
    fun gltfInstanceJoinsTheSceneTransformsParentsAnimatesAndLeaves() = runComposeUiTest {
        mainClock.autoAdvance = false
        var shown by mutableStateOf(true)
        var x by mutableStateOf(1f)
        var animationIndex by mutableStateOf<Int?>(0)
        var animationTime by mutableStateOf(1.5f)
        var group = 0
        var created = 0
        var updated = 0
        lateinit var instance: FilamentInstance
        setContent {
            FilamentView {
                engine = LocalFilamentEngine.current
                scene = LocalFilamentScene.current
                val asset = rememberGltfAsset(engine, GLB)
                Group(onCreate = { group = it }) {
                    if (shown) {
                        GltfInstance(asset, Float3(x, 0f, 0f), animationIndex = animationIndex, animationTime = animationTime,
                            onCreate = { created++; instance = this.instance }, onUpdate = { updated++ })
                    }
                }
            }
        }
        repeat(4) { mainClock.advanceTimeByFrame() }
        val tm = engine.transformManager
        // The glb's two nodes become two entities, all added to the scene.
        assertTrue(instance.entities.size == 2 && scene.entities.containsAll(instance.entities.toList()))
        // With only position given, rotation defaults to Quaternion(), scale to 1 and pivot to
        // zero.
        assertArrayEquals(transformMatrix(Float3(1f, 0f, 0f), Quaternion(), Float3(1f), Float3(0f)), tm.getTransform(instance.root), 0f)
        assertEquals(group, tm.getParent(instance.root))
        // The animator last applied animation 0 at time 1.5.
        assertEquals(0 to 1.5f, instance.animator.lastApplied)

        for (outOfRange in listOf(1, -1)) {
            animationIndex = outOfRange
            animationTime += 1f
            mainClock.advanceTimeByFrame()
            // With one animation, indices 1 and −1 are out of range, so nothing is applied despite
            // the new time.
            assertEquals(0 to 1.5f, instance.animator.lastApplied)
        }

        val updates = updated
        x = 2f
        mainClock.advanceTimeByFrame()
        // Moving the instance calls onUpdate again but never recreates it.
        assertEquals(1, created)
        assertTrue(updated > updates)

        shown = false
        mainClock.advanceTimeByFrame()
        // Removing the instance takes all its entities out of the scene.
        assertTrue(scene.entities.isEmpty())
    }
}
