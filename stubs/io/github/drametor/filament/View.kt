// Stand-in for the renderer package, which no registry serves: it draws nothing and only keeps
// what it is told, so the library's effects can be seen.
package io.github.drametor.filament

class View internal constructor() {
    enum class Dithering { NONE, TEMPORAL }
    enum class Quality { LOW, MEDIUM, HIGH, ULTRA }

    class Viewport(val left: Int, val bottom: Int, val width: Int, val height: Int)

    class DepthOfFieldOptions {
        enum class Filter { NONE, MEDIAN }

        var enabled = false
        var cocScale = 1f
        var maxApertureDiameter = 0.01f
        var filter = Filter.MEDIAN
        var nativeResolution = false
    }

    class DynamicResolutionOptions {
        var enabled = false
        var minScale = 0.5f
        var maxScale = 1f
        var sharpness = 0.9f
        var quality = Quality.LOW
        var homogeneousScaling = false
    }

    class FogOptions {
        var enabled = false
        var distance = 0f
        var density = 0.1f
        var height = 0f
        var heightFalloff = 1f
        var color = floatArrayOf(0f, 0f, 0f)
    }

    /** Nothing is drawn, so a pick finds no renderable (0); it reports the queried coordinates. */
    class PickingQueryResult(val renderable: Int, val fragCoords: FloatArray)

    var scene: Scene? = null
    var camera: Camera? = null
    var viewport = Viewport(0, 0, 0, 0)
    var colorGrading: ColorGrading? = null
    var depthOfFieldOptions = DepthOfFieldOptions()
    var dithering = Dithering.TEMPORAL
    var dynamicResolutionOptions = DynamicResolutionOptions()
    var fogOptions = FogOptions()

    private val picks = ArrayList<Pair<FloatArray, (PickingQueryResult) -> Unit>>()

    /** The request is answered by the next [Renderer.render] of this view. */
    fun pick(x: Int, y: Int, callback: (PickingQueryResult) -> Unit) {
        picks += floatArrayOf(x.toFloat(), y.toFloat(), 0f) to callback
    }

    /**
     * Callbacks run here, inside render on the calling thread, whereas the renderer answers picks
     * a few frames later through a handler.
     */
    internal fun answerPicks() {
        val answered = picks.toList()
        picks.clear()
        // The third coordinate is always 0 here, whereas the renderer fills it with the depth
        // found at the pick.
        answered.forEach { (coords, callback) -> callback(PickingQueryResult(0, coords)) }
    }
}

open class ToneMapper {
    class ACES : ToneMapper()
}

class ColorGrading private constructor(builder: Builder) {
    val exposure = builder.exposure
    val contrast = builder.contrast
    val vibrance = builder.vibrance
    val saturation = builder.saturation
    val whiteBalance = builder.whiteBalance
    val toneMapper = builder.toneMapper

    class Builder {
        internal var exposure = 0f
        internal var contrast = 1f
        internal var vibrance = 1f
        internal var saturation = 1f
        internal var whiteBalance = floatArrayOf(0f, 0f)
        internal var toneMapper: ToneMapper = ToneMapper.ACES()

        fun exposure(exposure: Float) = apply { this.exposure = exposure }
        fun contrast(contrast: Float) = apply { this.contrast = contrast }
        fun vibrance(vibrance: Float) = apply { this.vibrance = vibrance }
        fun saturation(saturation: Float) = apply { this.saturation = saturation }
        fun whiteBalance(temperature: Float, tint: Float) = apply { whiteBalance = floatArrayOf(temperature, tint) }
        fun toneMapper(toneMapper: ToneMapper) = apply { this.toneMapper = toneMapper }
        fun build(engine: Engine) = engine.createColorGrading(ColorGrading(this))
    }
}
