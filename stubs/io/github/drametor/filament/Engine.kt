// Stand-in for the renderer package, which no registry serves: it draws nothing and only keeps
// what it is told, so the library's effects can be seen.
package io.github.drametor.filament

class Engine private constructor() {
    val entityManager = EntityManager()
    val transformManager = TransformManager()
    val lightManager = LightManager()
    private val live = HashSet<Any>()

    /** False once [destroy] has run; nothing may be made or destroyed through it afterwards. */
    var isValid = true
        private set

    private fun <T : Any> make(obj: T): T = obj.also { check(isValid) { "Engine destroyed" }; live += it }
    private fun drop(obj: Any) { check(isValid) { "Engine destroyed" }; live -= obj }

    fun createRenderer() = make(Renderer())
    fun createView() = make(View())
    fun createScene() = make(Scene())
    fun createCamera(entity: Int) = make(Camera(entity))
    /**
     * The flags are ignored here, whereas the renderer uses them to choose swap-chain options.
     */
    fun createSwapChain(width: Int, height: Int, flags: Long) = make(SwapChain(width, height))
    internal fun createColorGrading(grading: ColorGrading) = make(grading)

    fun destroyRenderer(renderer: Renderer) = drop(renderer)
    fun destroyView(view: View) = drop(view)
    fun destroyScene(scene: Scene) = drop(scene)
    fun destroyCamera(camera: Camera) = drop(camera)
    fun destroySwapChain(swapChain: SwapChain) = drop(swapChain)
    fun destroyColorGrading(colorGrading: ColorGrading) = drop(colorGrading)

    fun isValidRenderer(renderer: Renderer) = renderer in live
    fun isValidView(view: View) = view in live
    fun isValidCamera(camera: Camera) = camera in live

    /**
     * Here this only marks the engine invalid and frees nothing made through it, whereas the
     * renderer's destroy also releases whatever the engine still owns.
     */
    fun destroy() {
        check(isValid) { "Engine destroyed" }
        isValid = false
    }

    companion object {
        @JvmStatic
        fun create() = Engine()
    }
}

class EntityManager internal constructor() {
    private var next = 0
    private val alive = HashSet<Int>()

    fun create(): Int = (++next).also { alive += it }
    fun destroy(entity: Int) { alive -= entity }
    fun isAlive(entity: Int) = entity in alive
}

/** Component instances are the entity ids themselves; 0 means no component. */
class TransformManager internal constructor() {
    private val transforms = HashMap<Int, FloatArray>()
    private val parents = HashMap<Int, Int>()

    fun create(entity: Int) { transforms[entity] = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f) }
    fun destroy(entity: Int) { transforms -= entity; parents -= entity }
    fun hasComponent(entity: Int) = entity in transforms
    fun getInstance(entity: Int) = if (hasComponent(entity)) entity else 0
    fun setTransform(instance: Int, localTransform: FloatArray) { transforms[instance] = localTransform.copyOf() }
    fun getTransform(instance: Int): FloatArray = transforms.getValue(instance).copyOf()
    fun setParent(instance: Int, parentInstance: Int) { parents[instance] = parentInstance }
    fun getParent(instance: Int): Int = parents[instance] ?: 0
}

class Scene internal constructor() {
    private val held = LinkedHashSet<Int>()

    /** The entities the scene holds. */
    val entities: Set<Int> get() = held.toSet()

    fun addEntity(entity: Int) { held += entity }
    fun addEntities(entities: IntArray) { held += entities.toList() }
    fun remove(entity: Int) { held -= entity }
    fun removeEntity(entity: Int) = remove(entity)
    fun removeEntities(entities: IntArray) { held -= entities.toSet() }
}

class SwapChain internal constructor(val width: Int, val height: Int)

class Renderer internal constructor() {
    /** How many frames have been ended. */
    var frameCount = 0
        private set

    /**
     * Always true here, whereas the renderer's beginFrame may return false to skip a frame.
     */
    fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long) = true
    fun render(view: View) = view.answerPicks()
    fun endFrame() { frameCount++ }
}

class Camera internal constructor(val entity: Int) {
    enum class Fov { VERTICAL, HORIZONTAL }

    /** The arguments of the last [lookAt]: eye, center, up. */
    var lastLookAt = DoubleArray(9)
        private set
    /** The arguments of the last [setProjection]: fov, aspect, near, far. */
    var projection = DoubleArray(4)
        private set
    var aperture = 16f
        private set
    var shutterSpeed = 1f / 125f
        private set
    var sensitivity = 100f
        private set

    fun lookAt(
        eyeX: Double, eyeY: Double, eyeZ: Double,
        centerX: Double, centerY: Double, centerZ: Double,
        upX: Double, upY: Double, upZ: Double,
    ) {
        lastLookAt = doubleArrayOf(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ)
    }

    /**
     * The direction is ignored here, whereas in the renderer it picks whether the field of view
     * spans the height or the width.
     */
    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {
        projection = doubleArrayOf(fovInDegrees, aspect, near, far)
    }

    fun setExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float) {
        this.aperture = aperture
        this.shutterSpeed = shutterSpeed
        this.sensitivity = sensitivity
    }
}
