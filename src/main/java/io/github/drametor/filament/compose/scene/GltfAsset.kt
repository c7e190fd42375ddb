package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.drametor.filament.gltfio.AssetLoader
import io.github.drametor.filament.gltfio.FilamentAsset
import io.github.drametor.filament.Engine
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.gltfio.ResourceLoader

import java.util.concurrent.CancellationException

/**
 * Holds a loaded `FilamentAsset` together with the `AssetLoader` that created it.
 */
class GltfAsset internal constructor(
    internal val filamentAsset: FilamentAsset,
    internal val assetLoader: AssetLoader,
) {
    /** `true` once the asset is ready; observable compose state. */
    var isReady: Boolean by mutableStateOf(false)
        /**
         * Only code in this module can mark the asset ready; callers observe the flag, and a
         * change recomposes any composable that reads it.
         */
        internal set
}

/**
 * Compose [remember][androidx.compose.runtime.remember]s [GltfAsset] for the given glb [bytes] and
 * returns it, else null when the bytes could not be parsed. Resources are loaded asynchronously;
 * the asset is marked ready once loading completes.
 */
@Composable
public fun rememberGltfAsset(
    engine: Engine,
    bytes: ByteArray,
    onError: ((Throwable) -> Unit)? = null,
): GltfAsset? {
    val context = rememberGltfioContext(engine)
    val assetLoader = context.assetLoader

    // Keyed on the array reference: equal contents in a new array still create and parse a fresh
    // asset.
    val asset = remember(bytes, assetLoader) {
        assetLoader.createAsset(bytes)?.let { GltfAsset(filamentAsset = it, assetLoader = assetLoader) }
    }

    if (asset == null) {
        // A null create means the bytes were not valid glb/glTF; report it through onError.
        LaunchedEffect(bytes, assetLoader) {
            onError?.invoke(IllegalArgumentException("Failed to parse glTF/glb — the bytes are not valid glb/glTF data"))
        }
        return null
    }

    // Each asset is destroyed exactly once, when it leaves composition or when new bytes or a new
    // loader replace it.
    DisposableEffect(asset) {
        onDispose { assetLoader.destroyAsset(asset.filamentAsset) }
    }

    LaunchedEffect(asset) {
        // Each asset gets its own loader, and the finally block frees it even if loading is
        // cancelled by a key change or disposal.
        val resourceLoader = ResourceLoader(engine, true)
        try {
            resourceLoader.asyncBeginLoad(asset.filamentAsset)
            // Advance the async load once per frame until all resources are in.
            while (resourceLoader.asyncGetLoadProgress() < 1f) {
                resourceLoader.asyncUpdateLoad()
                // Suspends until the next frame, so the UI thread is not blocked while progress
                // stays below 1.
                withFrameNanos { }
            }
            // Stays false if the effect is cancelled before loading completes.
            asset.isReady = true
        } finally {
            resourceLoader.destroy()
        }
    }

    return asset
}

/**
 * Convenience overload that resolves the asset bytes with [load], then delegates to
 * [rememberGltfAsset] with the resolved bytes. Loading restarts when [key] changes; failures
 * thrown by [load] are reported through [onError].
 */
@Composable
public fun rememberGltfAsset(
    engine: Engine = LocalFilamentEngine.current,
    key: Any? = Unit,
    onError: ((Throwable) -> Unit)? = null,
    load: suspend () -> ByteArray?,
): GltfAsset? {
    val bytesState = produceState<ByteArray?>(initialValue = null, key) {
        value = try {
            load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError?.invoke(e)
            null
        }
    }
    // Nothing is shown until load returns bytes; a failed or null load leaves this null.
    val bytes = bytesState.value ?: return null

    return rememberGltfAsset(engine = engine, bytes = bytes, onError = onError)
}
