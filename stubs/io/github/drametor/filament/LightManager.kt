// Stand-in for the renderer package, which no registry serves: it draws nothing and only keeps
// what it is told, so the library's effects can be seen.
package io.github.drametor.filament

/** Component instances are the entity ids themselves; 0 means no light. */
class LightManager internal constructor() {
    enum class Type { SUN, DIRECTIONAL, POINT, FOCUSED_SPOT, SPOT }

    private class Light(val type: Type) {
        var color = floatArrayOf(1f, 1f, 1f)
        var intensity = 100_000f
        var direction = floatArrayOf(0f, -1f, 0f)
        var position = floatArrayOf(0f, 0f, 0f)
        var falloff = 1f
        var castShadows = false
        var cone = floatArrayOf((Math.PI / 4).toFloat(), (Math.PI / 4).toFloat())
        var sunAngularRadius = 0.545f
        var sunHaloSize = 10f
        var sunHaloFalloff = 80f
    }

    private val lights = HashMap<Int, Light>()

    class Builder(type: Type) {
        private val light = Light(type)

        fun color(r: Float, g: Float, b: Float) = apply { light.color = floatArrayOf(r, g, b) }
        fun intensity(intensity: Float) = apply { light.intensity = intensity }
        fun direction(x: Float, y: Float, z: Float) = apply { light.direction = floatArrayOf(x, y, z) }
        fun position(x: Float, y: Float, z: Float) = apply { light.position = floatArrayOf(x, y, z) }
        fun falloff(radius: Float) = apply { light.falloff = radius }
        fun castShadows(enable: Boolean) = apply { light.castShadows = enable }
        fun spotLightCone(inner: Float, outer: Float) = apply { light.cone = floatArrayOf(inner, outer) }
        fun sunAngularRadius(angularRadius: Float) = apply { light.sunAngularRadius = angularRadius }
        fun sunHaloSize(haloSize: Float) = apply { light.sunHaloSize = haloSize }
        fun sunHaloFalloff(haloFalloff: Float) = apply { light.sunHaloFalloff = haloFalloff }
        fun build(engine: Engine, entity: Int) { engine.lightManager.lights[entity] = light }
    }

    fun getInstance(entity: Int) = if (entity in lights) entity else 0
    fun destroy(entity: Int) { lights -= entity }

    private fun light(instance: Int) = lights.getValue(instance)

    fun getType(i: Int) = light(i).type
    fun setColor(i: Int, r: Float, g: Float, b: Float) { light(i).color = floatArrayOf(r, g, b) }
    fun getColor(i: Int) = light(i).color.copyOf()
    fun setIntensity(i: Int, intensity: Float) { light(i).intensity = intensity }
    fun getIntensity(i: Int) = light(i).intensity
    fun setDirection(i: Int, x: Float, y: Float, z: Float) { light(i).direction = floatArrayOf(x, y, z) }
    fun getDirection(i: Int) = light(i).direction.copyOf()
    fun setFalloff(i: Int, radius: Float) { light(i).falloff = radius }
    fun getFalloff(i: Int) = light(i).falloff
    fun setShadowCaster(i: Int, enable: Boolean) { light(i).castShadows = enable }
    fun isShadowCaster(i: Int) = light(i).castShadows
    /**
     * Both angles are stored as given here, whereas the renderer clamps them so that the outer
     * angle stays within a right angle and the inner angle is no wider than the outer.
     */
    fun setSpotLightCone(i: Int, inner: Float, outer: Float) { light(i).cone = floatArrayOf(inner, outer) }
    fun getInnerConeAngle(i: Int) = light(i).cone[0]
    fun getOuterConeAngle(i: Int) = light(i).cone[1]
    fun setSunAngularRadius(i: Int, angularRadius: Float) { light(i).sunAngularRadius = angularRadius }
    fun getSunAngularRadius(i: Int) = light(i).sunAngularRadius
    fun setSunHaloSize(i: Int, haloSize: Float) { light(i).sunHaloSize = haloSize }
    fun getSunHaloSize(i: Int) = light(i).sunHaloSize
    fun setSunHaloFalloff(i: Int, haloFalloff: Float) { light(i).sunHaloFalloff = haloFalloff }
    fun getSunHaloFalloff(i: Int) = light(i).sunHaloFalloff
}
