// Stand-in for the renderer's glTF loader, which no registry serves: it loads no meshes or
// materials, only the node and animation counts of a glb's JSON chunk.
package io.github.drametor.filament.gltfio

import io.github.drametor.filament.Engine
import io.github.drametor.filament.EntityManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

class UbershaderProvider(engine: Engine) {
    /**
     * Frees nothing, unlike the library, which destroys its materials here.
     */
    fun destroyMaterials() {}
    fun destroy() {}
}

class Animator internal constructor(val animationCount: Int) {
    /** The index and time of the last [applyAnimation], or null before the first. */
    var lastApplied: Pair<Int, Float>? = null
        private set

    fun applyAnimation(animationIndex: Int, time: Float) { lastApplied = animationIndex to time }
    /**
     * Does nothing; the library recomputes the skinning matrices here.
     */
    fun updateBoneMatrices() {}
}

/** [entities] are the node entities; [root] is their common parent. */
class FilamentInstance internal constructor(val root: Int, val entities: IntArray, val animator: Animator)

class FilamentAsset internal constructor(internal val nodeCount: Int, internal val animationCount: Int) {
    lateinit var instance: FilamentInstance
        internal set
    internal val instances = ArrayList<FilamentInstance>()
}

class AssetLoader(private val engine: Engine, materialProvider: UbershaderProvider, private val entityManager: EntityManager) {
    /** Null unless [bytes] are a glb: magic `glTF`, version 2, with its JSON chunk first. */
    fun createAsset(bytes: ByteArray): FilamentAsset? {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 20 || buffer.getInt(0) != 0x46546C67 || buffer.getInt(4) != 2 || buffer.getInt(16) != 0x4E4F534A) return null
        val length = buffer.getInt(12)
        if (length < 0 || length > bytes.size - 20) return null
        val json = runCatching { JSONObject(String(bytes, 20, length, Charsets.UTF_8)) }.getOrNull() ?: return null
        val asset = FilamentAsset(json.optJSONArray("nodes")?.length() ?: 0, json.optJSONArray("animations")?.length() ?: 0)
        asset.instance = createInstance(asset)
        return asset
    }

    fun createInstance(asset: FilamentAsset): FilamentInstance {
        val tm = engine.transformManager
        val root = entityManager.create().also { tm.create(it) }
        val nodes = IntArray(asset.nodeCount) { entityManager.create() }
        nodes.forEach { tm.create(it); tm.setParent(it, root) }
        return FilamentInstance(root, nodes, Animator(asset.animationCount)).also { asset.instances += it }
    }

    fun destroyAsset(asset: FilamentAsset) {
        asset.instances.forEach { instance ->
            (instance.entities + instance.root).forEach { engine.transformManager.destroy(it); entityManager.destroy(it) }
        }
    }

    fun destroy() {}
}

class ResourceLoader(engine: Engine, normalizeSkinningWeights: Boolean) {
    private var progress = 1f

    fun asyncBeginLoad(asset: FilamentAsset): Boolean {
        progress = 0f
        return true
    }

    /** Each call moves the load half of the way on; two calls finish it. */
    fun asyncUpdateLoad() { progress = minOf(1f, progress + 0.5f) }
    fun asyncGetLoadProgress() = progress
    fun destroy() {}
}
