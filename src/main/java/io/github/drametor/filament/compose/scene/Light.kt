package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.LocalFilamentScene
import io.github.drametor.filament.LightManager
import io.github.drametor.filament.compose.FilamentSceneScope
import io.github.drametor.filament.utils.Float3

/**
 * Adds a light source to the Filament scene.
 *
 * @param type The type of light: [LightManager.Type] (e.g. SUN, DIRECTIONAL, POINT, SPOT).
 * @param color RGB color of the light. Default: white.
 * @param intensity Intensity of the light. Default: 100,000.
 * @param castShadows Whether this light casts shadows. Default: `false`.
 * @param direction Direction vector for directional and spot lights. Default: `Float3(0.3f, -1f, -0.5f)`.
 * @param position World position for point and spot lights. Default: `Float3(0f, 2f, 0f)`.
 * @param falloff Distance at which the light intensity reaches zero. Default: 10.
 * @param cone Inner/outer cone angles for spot lights. Default: `SpotCone()`.
 * @param sun Sun disk parameters. Default: `SunParams()`.
 */
@Composable
fun FilamentSceneScope.Light(
    type: LightManager.Type,
    color: Float3 = Float3(1f, 1f, 1f),
    intensity: Float = 100_000f,
    castShadows: Boolean = false,
    direction: Float3 = Float3(0.3f, -1f, -0.5f),
    position: Float3 = Float3(0f, 2f, 0f),
    falloff: Float = 10f,
    cone: SpotCone = SpotCone(),
    sun: SunParams = SunParams()
) {
    val engine = LocalFilamentEngine.current
    val scene  = LocalFilamentScene.current
    val parent = LocalParentEntity.current

    val rootEntity = remember { engine.entityManager.create() }

    // Declared before the light effect so it is disposed after it, and the entity is destroyed
    // only once its components are gone.
    DisposableEffect(rootEntity) {
        onDispose { engine.entityManager.destroy(rootEntity) }
    }

    // Creation/Scene registration — only runs when [type] changes.
    // All other properties are mutated via SideEffect.
    DisposableEffect(rootEntity, type) {
        // Builds the light from the values of this composition; later changes to any argument
        // except type reach the light only through the SideEffect below.
        LightSnapshot(
            type        = type,
            direction   = direction,
            position    = position,
            color       = color,
            intensity   = intensity,
            castShadows = castShadows,
            falloff     = falloff,
            cone        = cone,
            sun         = sun
        ).buildInto(engine, rootEntity)

        val tm = engine.transformManager
        // The entity may already carry a transform component, so one is created only when absent.
        if (!tm.hasComponent(rootEntity)) {
            tm.create(rootEntity)
        }

        scene.addEntity(rootEntity)
        // Teardown mirrors setup in reverse, so the entity leaves the scene before its light and
        // transform components are destroyed.
        onDispose {
            scene.removeEntity(rootEntity)
            engine.lightManager.destroy(rootEntity)
            tm.destroy(rootEntity)
        }
    }

    // Mutate all properties after each successful composition.
    SideEffect {
        val lm = engine.lightManager
        // Runs after the light effect has built the component for the current type, so the lookup
        // finds an instance.
        val instance = lm.getInstance(rootEntity)

        lm.setColor(instance, color.x, color.y, color.z)
        lm.setIntensity(instance, intensity)
        lm.setDirection(instance, direction.x, direction.y, direction.z)
        lm.setFalloff(instance, falloff)
        lm.setSpotLightCone(instance, cone.innerAngle, cone.outerAngle)
        lm.setSunAngularRadius(instance, sun.angularRadius)
        lm.setSunHaloSize(instance, sun.haloSize)
        lm.setSunHaloFalloff(instance, sun.haloFalloff)
        lm.setShadowCaster(instance, castShadows)

        // Position → transform
        val tm = engine.transformManager
        // Column-major matrix with identity rotation and scale; the last four values put the
        // translation in place, e.g. position (0, 2, 0) gives 0, 2, 0, 1.
        tm.setTransform(
            tm.getInstance(rootEntity),
            floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                position.x, position.y, position.z, 1f
            )
        )
    }

    // Parent-child hierarchy, re-applied when the parent entity changes or a new type rebuilds the
    // transform component.
    DisposableEffect(rootEntity, parent, type) {
        // With no parent the entity keeps its current parent.
        if (parent != null) {
            val tm = engine.transformManager
            // Setting the parent on the transform means a parent transform moves the light with
            // it.
            tm.setParent(tm.getInstance(rootEntity), tm.getInstance(parent))
        }
        onDispose {
            // Nothing to clean up here.
        }
    }
}
