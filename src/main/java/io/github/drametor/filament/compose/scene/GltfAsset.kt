package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.drametor.filament.gltfio.AssetLoader
import io.github.drametor.filament.gltfio.FilamentAsset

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
