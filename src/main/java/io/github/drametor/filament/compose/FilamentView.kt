/*
 * Hosts a scene in Compose: the engine with its scene, renderer, view and camera is remembered
 * once, wired together in the view, and freed by disposable effects on leaving. A frame loop
 * renders into a swap chain that each layout size change replaces. View settings are pushed after
 * every recomposition, except colour grading, rebuilt only when its argument changes; content
 * reaches the engine and scene through two locals.
 */
package io.github.drametor.filament.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged

import io.github.drametor.filament.Camera
import io.github.drametor.filament.ColorGrading
import io.github.drametor.filament.Engine
import io.github.drametor.filament.Scene
import io.github.drametor.filament.SwapChain
import io.github.drametor.filament.View
import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.compose.scene.ColorGrade
import io.github.drametor.filament.compose.scene.DepthOfField
import io.github.drametor.filament.compose.scene.Dithering
import io.github.drametor.filament.compose.scene.DynamicResolution
import io.github.drametor.filament.compose.scene.Exposure
import io.github.drametor.filament.compose.scene.Fog

/** The receiver of the scene composables, which may only be called inside a [FilamentView]. */
object FilamentSceneScope

/** The [Engine] of the enclosing [FilamentView]. */
val LocalFilamentEngine = staticCompositionLocalOf<Engine> {
    // Content that reads this local outside a FilamentView fails at once with this message; there
    // is no fallback engine.
    error("LocalFilamentEngine is only provided inside a FilamentView")
}

/** The [Scene] of the enclosing [FilamentView]. */
val LocalFilamentScene = staticCompositionLocalOf<Scene> {
    error("LocalFilamentScene is only provided inside a FilamentView")
}

/**
 * Hosts a scene: creates an engine with a scene, renderer, view and camera for as long as it is
 * composed, renders every frame, and applies the view settings whenever they change. [content]
 * declares the scene.
 */
@Composable
fun FilamentView(
    modifier: Modifier = Modifier,
    cameraState: CameraState = remember { CameraState() },
    viewState: FilamentViewState = rememberFilamentViewState(),
    colorGrade: ColorGrade? = null,
    depthOfField: DepthOfField? = null,
    dithering: Dithering = Dithering(),
    dynamicResolution: DynamicResolution? = null,
    exposure: Exposure = Exposure(),
    fog: Fog? = null,
    content: @Composable FilamentSceneScope.() -> Unit = {},
) {
    val engine = remember { Engine.create() }
    val scene = remember { engine.createScene() }
    val renderer = remember { engine.createRenderer() }
    // The camera component sits on a fresh entity from the entity manager; the first effect
    // destroys that entity on disposal.
    val camera = remember { engine.createCamera(engine.entityManager.create()) }
    val view = remember {
        engine.createView().also {
            it.scene = scene
            it.camera = camera
        }
    }
    // A one-slot holder, not Compose state, so the size callback can swap chains and the frame
    // loop can read them without recomposition. It stays null until the first size change, and
    // frames are skipped while it is null.
    val swapChain = remember { arrayOfNulls<SwapChain>(1) }

    // Effects are disposed in reverse order, so this one, declared first, destroys the engine last.
    DisposableEffect(engine) {
        onDispose {
            // Swap chain, scene and camera entity go first and the engine last, once every
            // later-declared effect has been disposed.
            swapChain[0]?.let(engine::destroySwapChain)
            engine.destroyScene(scene)
            engine.entityManager.destroy(camera.entity)
            engine.destroy()
        }
    }
    // Keyed on the same engine but declared later, so it is disposed before the engine is
    // destroyed.
    DisposableEffect(engine) { RenderingDisposable(engine, renderer, view, camera) }
    DisposableEffect(viewState) {
        // viewState gets the live view and renderer; after detach on leaving, its view and
        // renderer read null again.
        viewState.attach(view, renderer)
        onDispose { viewState.detach() }
    }
    DisposableEffect(cameraState) {
        // Setting attachedCamera aims the camera at the current pose right away, and later pose
        // assignments keep re-aiming it while attached.
        cameraState.attachedCamera = camera
        CameraStateDisposable(cameraState)
    }

    // Keyed on colorGrade, so grading is rebuilt only when that argument changes; the old grading
    // is destroyed in onDispose before the new one is built, and null clears the view's grading.
    DisposableEffect(colorGrade) {
        val grading = colorGrade?.let {
            ColorGrading.Builder()
                .exposure(it.exposure)
                .contrast(it.contrast)
                .vibrance(it.vibrance)
                .saturation(it.saturation)
                .whiteBalance(it.whiteBalanceTemperature, it.whiteBalanceTint)
                .toneMapper(it.toneMapper)
                .build(engine)
        }
        view.colorGrading = grading
        onDispose { grading?.let(engine::destroyColorGrading) }
    }
    // Runs after every successful recomposition; each null argument writes options with enabled
    // false, so a setting switched off does not keep its earlier values.
    SideEffect {
        view.depthOfFieldOptions = View.DepthOfFieldOptions().also { options ->
            options.enabled = depthOfField != null
            depthOfField?.let {
                options.cocScale = it.cocScale
                options.maxApertureDiameter = it.maxApertureDiameter
                options.filter = it.filter
                options.nativeResolution = it.nativeResolution
            }
        }
        view.dithering = dithering.mode
        view.dynamicResolutionOptions = View.DynamicResolutionOptions().also { options ->
            options.enabled = dynamicResolution != null
            dynamicResolution?.let {
                options.minScale = it.minScale
                options.maxScale = it.maxScale
                options.sharpness = it.sharpness
                options.quality = it.quality
                options.homogeneousScaling = it.homogeneousScaling
            }
        }
        // Exposure goes to the camera, not the view.
        camera.setExposure(exposure.aperture, exposure.shutterSpeed, exposure.sensitivity)
        view.fogOptions = View.FogOptions().also { options ->
            options.enabled = fog != null
            fog?.let {
                options.distance = it.distance
                options.density = it.density
                options.height = it.height
                options.heightFalloff = it.heightFalloff
                options.color = floatArrayOf(it.color.x, it.color.y, it.color.z)
            }
        }
    }

    LaunchedEffect(engine) {
        while (true) {
            withFrameNanos { frameTimeNanos ->
                val chain = swapChain[0]
                // A false from beginFrame skips rendering this frame; endFrame follows only a
                // frame that began.
                if (chain != null && renderer.beginFrame(chain, frameTimeNanos)) {
                    renderer.render(view)
                    renderer.endFrame()
                }
            }
        }
    }

    Box(
        modifier.onSizeChanged { size ->
            view.viewport = View.Viewport(0, 0, size.width, size.height)
            // Aspect is width over height: a 40 by 20 pixel box gives 2.0, with a 45° vertical
            // field of view.
            camera.setProjection(45.0, size.width.toDouble() / size.height, 0.1, 100.0, Camera.Fov.VERTICAL)
            swapChain[0]?.let(engine::destroySwapChain)
            // Every size change destroys the old chain and stores one of the new size, which the
            // next frame reads from slot 0.
            swapChain[0] = engine.createSwapChain(size.width, size.height, 0L)
        },
    ) {
        CompositionLocalProvider(LocalFilamentEngine provides engine, LocalFilamentScene provides scene) {
            FilamentSceneScope.content()
        }
    }
}
