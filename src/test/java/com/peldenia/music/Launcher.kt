package com.peldenia.music

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peldenia.music.ui.MainActivity
import java.io.File
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its users do, on the Android host of this machine (Robolectric), against
 * the stub server: `mvn -B -ntp test -Dtest=Launcher`. Not part of the test suite. It does only the
 * host's part (starting MainActivity, binding PlaybackService when MediaController asks), waits
 * until the library shows, prints the texts on the screen and writes target/screenshot.png.
 * -Dlauncher.qualifiers=w800dp-h1280dp-land shows the tablet layout.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        StubServer().use { server -> launch(server) }
    }

    private fun launch(server: StubServer) {
        System.setProperty("music.server", server.baseUrl)
        System.getProperty("launcher.qualifiers")?.let { org.robolectric.RuntimeEnvironment.setQualifiers(it) }
        bindPlaybackService(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The library shows once an album of the server's catalog is on the screen.
            val albums = Json.parseToJsonElement(URL("${server.baseUrl}api/app/v1/catalog").readText())
                .jsonObject.getValue("albums").jsonArray.map { it.jsonObject.getValue("title").jsonPrimitive.content }
            compose.waitUntil(300_000) {
                shadowOf(Looper.getMainLooper()).idle()
                albums.any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
            }
            shadowOf(Looper.getMainLooper()).idle()
            val texts = compose.onAllNodes(isRoot().not() or isRoot(), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                .distinct()
            println("Texts on the screen:")
            texts.forEach { println("  $it") }
            scenario.onActivity { activity ->
                val file = File("target/screenshot.png")
                file.parentFile.mkdirs()
                file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
    }
}
