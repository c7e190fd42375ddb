@file:JvmName("FilamentViewStateKt")

package io.github.drametor.filament.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Remembers a [FilamentViewState] for the current composition.
 *
 * @return A new or existing [FilamentViewState] instance for the current composition.
 */
@Composable
fun rememberFilamentViewState() = remember { FilamentViewState() }
