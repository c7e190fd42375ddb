@file:JvmName("FilamentViewStateKt")

package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import io.github.drametor.filament.Renderer
import io.github.drametor.filament.View

/**
 * Imperative handle to the [View] and [Renderer] backing a [FilamentView].
 *
 * Exposes the backing [View] so that view-level operations are available.
 */
class FilamentViewState {
    /**
     * Backed by Compose state so composables reading view or renderer recompose when attach or
     * detach changes them.
     */
    private val viewState = mutableStateOf<View?>(null)
    private val rendererState = mutableStateOf<Renderer?>(null)

    /** The backing [View], or null before attach or after detach. */
    public var view: View?
        get() = viewState.value
        internal set(value) {
            viewState.value = value
        }

    /** The backing [Renderer], or null before attach or after detach. */
    public var renderer: Renderer?
        get() = rendererState.value
        internal set(value) {
            rendererState.value = value
        }

    /**
     * Starts an asynchronous entity pick at ([x], [y]); [onResult] is invoked when the result
     * is available. No-op if the view is not attached.
     */
    fun pick(x: Int, y: Int, onResult: (View.PickingQueryResult) -> Unit) {
        // Safe-call keeps this a no-op while detached; the callback then never runs.
        view?.pick(x, y, onResult)
    }

    /**
     * Sets both together so view and renderer are either both present or both null.
     */
    internal fun attach(view: View, renderer: Renderer) {
        this.view = view
        this.renderer = renderer
    }

    internal fun detach() {
        this.view = null
        this.renderer = null
    }
}

/**
 * Remembers a [FilamentViewState] for the current composition.
 *
 * @return A new or existing [FilamentViewState] instance for the current composition.
 */
@Composable
fun rememberFilamentViewState() = remember { FilamentViewState() }
