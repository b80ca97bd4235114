// The README's start command: `mvn -q test -Dtest=Start [-Dmedia=FOLDER]`. Robolectric is the host:
// it starts the app's launcher activity with the media store stand-in filled from the images and
// videos in FOLDER (by default a few small files made here), prints the texts shown on screen
// and saves target/screenshot.png.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import github.leavesczy.matisse.MatisseActivity
import java.io.File
import java.nio.ByteBuffer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    private val files = System.getProperty("media")?.let { File(it).listFiles()!!.sorted() } ?: makeFiles()

    init {
        // Native graphics sets up its JNI class table on first use. Done here, on the main thread,
        // before Coil decodes on its own threads, where a first use can abort the process.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        MediaStoreStub.install(files)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MatisseActivity>()

    // Three solid-colour PNG images and two files named as videos (bytes that no decoder plays).
    private fun makeFiles() = File("target/media").absoluteFile.run {
        mkdirs()
        listOf(0xFFE53935, 0xFF43A047, 0xFF1E88E5).mapIndexed { index, color ->
            File(this, "image$index.png").apply {
                val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(color.toInt())
                outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } + (0..1).map { File(this, "video$it.mp4").apply { writeText("video $it") } }
    }

    @Test
    fun start() {
        // Coil loads on its own threads: give it time, then let the main thread take the results.
        repeat(20) {
            Thread.sleep(100)
            rule.waitForIdle()
        }
        val nodes = rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        nodes.forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println(it) }
        }
        val view = rule.activity.window.decorView
        val screenshot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screenshot))
        File("target/screenshot.png").outputStream().use {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

}
