package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import io.github.drametor.filament.compose.FilamentSceneScope
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.LocalFilamentScene
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.utils.Float3
import io.github.drametor.filament.utils.Quaternion

/**
 * Adds an instance of a [GltfAsset] to the scene, with live updates on transform, parenting, and
 * animation.
 *
 * Each [GltfInstance] call creates its own instance of the asset through the asset's loader,
 * falling back to the asset's default instance if no new instance could be created.
 *
 * Each [GltfInstance] call supports independently:
 * - **Transform**: [position], [rotation], [scale], and [pivot] are applied whenever one of them
 *   changes.
 * - **Parenting**: if inside a [Group] block, the instance root is parented to that entity.
 * - **Animation**: [animationIndex] selects the animation to play; [animationTime] can be updated
 *   to advance it.
 * - **Updates on recomposition**: [onUpdate] runs inside a [SideEffect] on every recomposition.
 *
 * Must be called inside a [FilamentSceneScope] (i.e., within a [FilamentView] block).
 *
 * @param asset The source asset to instantiate. No-op if `null`.
 * @param position Local translation relative to the parent (or scene root if standalone).
 * @param rotation Local rotation as a [Quaternion].
 * @param scale Local non-uniform scale per axis.
 * @param pivot Local pivot point around which [position], [rotation], and [scale] are applied.
 * @param animationIndex Index of the animation to play (0-based). `null` plays no animation. Out-
 *   of-range values are silently ignored.
 * @param animationTime Time in seconds to sample the animation at.
 * @param onCreate Called once after the instance is added to the scene, with a
 *   [GltfInstanceScope] that can be used to query or mutate the instance.
 * @param onUpdate Called on every recomposition with a [GltfInstanceScope]. Use this to update
 *   instance state based on user input or external signals.
 */
@Composable
public fun FilamentSceneScope.GltfInstance(
    asset: GltfAsset?,
    position: Float3 = Float3(0f),
    rotation: Quaternion = Quaternion(),
    scale: Float3 = Float3(1f),
    pivot: Float3 = Float3(0f),
    animationIndex: Int? = null,
    animationTime: Float = 0f,
    onCreate: GltfInstanceScope.() -> Unit = {},
    onUpdate: GltfInstanceScope.() -> Unit = {},
) {
  if (asset == null) return

  val engine = LocalFilamentEngine.current
  val scene = LocalFilamentScene.current
  val parent = LocalParentEntity.current

  val instance = remember(asset) {
    // A new instance is tried first so several calls on one asset each get their own entities; if
    // the loader returns null, the asset's default instance is shared instead.
    asset.assetLoader.createInstance(asset.filamentAsset) ?: asset.filamentAsset.instance
  }
  // The instance is created before this check so it is remembered across recompositions while the
  // asset is still loading; no scene work happens until the asset reports ready.
  if (!asset.isReady) return

  DisposableEffect(instance) {
    scene.addEntities(instance.entities)
    GltfInstanceScopeImpl(instance, asset.filamentAsset, engine).onCreate()
    onDispose {
      // The root is removed on its own as well as with the entity list, so it leaves the scene
      // even if that list does not include it.
      scene.remove(instance.root)
      scene.removeEntities(instance.entities)
    }
  }

  DisposableEffect(instance, position, rotation, scale, pivot) {
    val tm = engine.transformManager
    // The transform is written only when the root has a transform component; otherwise nothing
    // happens.
    instance.root.takeIf { tm.hasComponent(it) }?.let { root ->
      tm.setTransform(tm.getInstance(root), transformMatrix(position, rotation, scale, pivot))
    }
    onDispose { /* no-op: the transform is overwritten on the next change */ }
  }

  DisposableEffect(instance, parent) {
    // Leaving a parent block sets no parent, and the old parent is kept because disposal does
    // nothing.
    if (parent != null) {
      val tm = engine.transformManager
      instance.root.takeIf { tm.hasComponent(it) }?.let { root ->
        tm.setParent(tm.getInstance(root), tm.getInstance(parent))
      }
    }
    onDispose { /* no-op: the parent relationship is overwritten on the next change */ }
  }

  DisposableEffect(instance, animationIndex, animationTime) {
    if (animationIndex != null) {
      val animator = instance.animator
      // An out-of-range index, including a negative one, applies nothing instead of failing.
      if (animationIndex in 0 until animator.animationCount) {
        animator.applyAnimation(animationIndex, animationTime)
        // Bone matrices are refreshed after sampling, so skinned meshes follow the new pose.
        animator.updateBoneMatrices()
      }
    }
    onDispose { /* no-op: the animation state is overwritten on the next change */ }
  }

  // A new scope is built on every recomposition, so onUpdate always sees the current instance and
  // engine.
  SideEffect { GltfInstanceScopeImpl(instance, asset.filamentAsset, engine).onUpdate() }
}
