package io.github.drametor.filament.compose.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

import io.github.drametor.filament.compose.FilamentSceneScope
import io.github.drametor.filament.compose.LocalFilamentEngine
import io.github.drametor.filament.compose.internal.transformMatrix
import io.github.drametor.filament.utils.Float3
import io.github.drametor.filament.utils.Quaternion

/** Provided by [Group] so nested children automatically parent to the group entity. */
public val LocalParentEntity: ProvidableCompositionLocal<Int?> = compositionLocalOf { null }

/**
 * A transformable grouping composable: a plain entity with no content of its own (no renderable /
 * light / camera), only a transform that every child composed inside [content] inherits. One
 * handle to move / rotate / scale a whole subgroup as a unit, and nestable by composing another
 * [Group] inside [content].
 *
 * The group entity only gets a transform component. Parenting of children is automatic via
 * [LocalParentEntity]; the group itself is parented to the enclosing group, if any. The local
 * transform is built from position, rotation, scale and [pivot] via the shared `transformMatrix`.
 *
 * @param position The group position. Default [Float3] zero.
 * @param rotation The group orientation. Default `Quaternion()`.
 * @param scale The group scale. Default [Float3] one.
 * @param pivot Local-space pivot the transform is applied about; the origin by default.
 * @param onCreate Called with the group entity id once its transform component has been created.
 * @param content The parts nested inside this group, each parented to it automatically.
 */
@Composable
public fun FilamentSceneScope.Group(
    position: Float3 = Float3(0f),
    rotation: Quaternion = Quaternion(),
    scale: Float3 = Float3(1f),
    pivot: Float3 = Float3(0f),
    onCreate: (Int) -> Unit = {},
    content: @Composable FilamentSceneScope.() -> Unit,
) {
    val engine = LocalFilamentEngine.current
    val parent = LocalParentEntity.current
    // The entity is created once per composition slot; engine is not a remember key, so it must
    // stay the same for the life of the group.
    val entity = remember { engine.entityManager.create() }

    // Group is a plain entity: it only gets a transform component, destroyed with the entity.
    DisposableEffect(entity) {
        val transformManager = engine.transformManager
        transformManager.create(entity)
        // onCreate is not a key, so a new lambda passed on recomposition is never called for the
        // same entity.
        onCreate(entity)
        onDispose {
            // The transform component is destroyed before the entity, the reverse of the order in
            // which they were created.
            transformManager.destroy(entity)
            engine.entityManager.destroy(entity)
        }
    }

    // Apply the group's local transform; world placement composes with the parent entity.
    // No renderable: groups are pure grouping entities.
    DisposableEffect(entity, position, rotation, scale, pivot) {
        val transformManager = engine.transformManager
        // The component from the first effect exists here, because effects run in the order they
        // are declared; this effect reruns whenever the position, rotation, scale or pivot value
        // changes.
        transformManager.setTransform(transformManager.getInstance(entity), transformMatrix(position, rotation, scale, pivot))
        onDispose {}
    }

    // Parent automatically to the enclosing group's entity when nested.
    DisposableEffect(entity, parent) {
        if (parent != null) {
            val transformManager = engine.transformManager
            transformManager.setParent(
                transformManager.getInstance(entity),
                transformManager.getInstance(parent),
            )
        }
        onDispose {}
    }

    // Children read this group's entity as their parent, which overrides any outer group's value.
    CompositionLocalProvider(LocalParentEntity provides entity) {
        content()
    }
}
