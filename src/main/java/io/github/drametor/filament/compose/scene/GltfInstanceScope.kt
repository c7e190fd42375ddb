/*
 * Hands GltfInstance callbacks the created instance, its asset and the engine through one
 * interface, backed by an internal class that only stores the three values.
 */
package io.github.drametor.filament.compose.scene

import io.github.drametor.filament.Engine
import io.github.drametor.filament.gltfio.FilamentAsset
import io.github.drametor.filament.gltfio.FilamentInstance

/** What [GltfInstance] hands to its onCreate and onUpdate callbacks. */
public interface GltfInstanceScope {
    val instance: FilamentInstance
    val asset: FilamentAsset
    val engine: Engine
}

internal class GltfInstanceScopeImpl(
    override val instance: FilamentInstance,
    override val asset: FilamentAsset,
    override val engine: Engine,
) : GltfInstanceScope
