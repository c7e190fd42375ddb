package io.github.drametor.filament.compose.scene

import io.github.drametor.filament.Engine
import io.github.drametor.filament.LightManager
import io.github.drametor.filament.utils.Float3

/** Inner and outer cone angles of a spot light, in radians; inner below outer. */
data class SpotCone(
    val innerAngle: Float = (Math.PI / 8).toFloat(),
    val outerAngle: Float = (Math.PI / 4).toFloat(),
)

/** The sun disk: angular radius in degrees, halo size and halo falloff. */
data class SunParams(
    val angularRadius: Float = 0.545f,
    val haloSize: Float = 10f,
    val haloFalloff: Float = 80f,
)

/** The values a [Light] is built from. */
internal data class LightSnapshot(
    val type: LightManager.Type,
    val direction: Float3,
    val position: Float3,
    val color: Float3,
    val intensity: Float,
    val castShadows: Boolean,
    val falloff: Float,
    val cone: SpotCone,
    val sun: SunParams,
) {
    /** Builds a light of [type] with every value on [entity]. */
    fun buildInto(engine: Engine, entity: Int) {
        // Every value is set whatever the type, so switching type keeps color, intensity, falloff,
        // cone and sun values.
        LightManager.Builder(type)
            .color(color.x, color.y, color.z)
            .intensity(intensity)
            .direction(direction.x, direction.y, direction.z)
            .position(position.x, position.y, position.z)
            .falloff(falloff)
            .castShadows(castShadows)
            .spotLightCone(cone.innerAngle, cone.outerAngle)
            .sunAngularRadius(sun.angularRadius)
            .sunHaloSize(sun.haloSize)
            .sunHaloFalloff(sun.haloFalloff)
            .build(engine, entity)
    }
}
