package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import io.github.drametor.filament.Engine
import io.github.drametor.filament.gltfio.AssetLoader
import io.github.drametor.filament.gltfio.UbershaderProvider

internal class GltfioContext(val materialProvider: UbershaderProvider, val assetLoader: AssetLoader)

/**
 * Remembers a material provider and an asset loader for [engine]; both are destroyed when they
 * leave composition or the engine changes.
 */
@Composable
internal fun rememberGltfioContext(engine: Engine): GltfioContext {
    /**
     * This is keyed on engine, so a new engine gets a fresh provider and loader. The loader takes
     * its materials from this provider.
     */
    val context = remember(engine) {
        val provider = UbershaderProvider(engine)
        GltfioContext(provider, AssetLoader(engine, provider, engine.entityManager))
    }
    DisposableEffect(context) {
        onDispose {
            // The loader goes first, then the provider's materials, then the provider the loader
            // was built with.
            context.assetLoader.destroy()
            context.materialProvider.destroyMaterials()
            context.materialProvider.destroy()
        }
    }
    return context
}
