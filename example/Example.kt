/*
 * Opens one desktop window whose FilamentView shows the glTF binary read from the first program
 * argument, playing its first animation by a scene clock. One CameraState is shared: the view aims
 * its camera at the pose, and the orbit state's wheel gestures write new poses into it.
 */
package io.github.drametor.filament.compose.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import io.github.drametor.filament.LightManager
import io.github.drametor.filament.compose.FilamentView
import io.github.drametor.filament.compose.cameraGestures
import io.github.drametor.filament.compose.rememberOrbitCameraState
import io.github.drametor.filament.compose.rememberSceneClock
import io.github.drametor.filament.compose.scene.CameraState
import io.github.drametor.filament.compose.scene.GltfInstance
import io.github.drametor.filament.compose.scene.Group
import io.github.drametor.filament.compose.scene.Light
import io.github.drametor.filament.compose.scene.rememberGltfAsset
import java.io.File

/** Shows the .glb named by the first argument, lit by the sun; the mouse wheel zooms. */
fun main(args: Array<String>) = application {
    Window(onCloseRequest = ::exitApplication, title = "filament-compose") {
        val cameraState = remember { CameraState() }
        val orbit = rememberOrbitCameraState(cameraState)
        FilamentView(Modifier.fillMaxSize().cameraGestures(orbit), cameraState) {
            Light(LightManager.Type.SUN)
            // Exceptions from the load lambda, such as a missing or unreadable file, reach onError
            // and are printed.
            val asset = rememberGltfAsset(onError = { it.printStackTrace() }) { File(args[0]).readBytes() }
            val time = rememberSceneClock()
            Group {
                // Reading time.value here recomposes the instance as the clock advances, so the
                // animation time moves each frame.
                GltfInstance(asset, animationIndex = 0, animationTime = time.value, onCreate = {
                    println("${args[0]}: instance with ${instance.entities.size} entities")
                })
            }
        }
    }
}
