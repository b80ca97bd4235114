/*
 * Implements ImageEngine with Coil: a single loader, built with the engine, draws each item's uri
 * as a cropped picture labelled with its name.
 */
package github.leavesczy.matisse

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.video.VideoFrameDecoder

// Loads images through Coil, and for a video a frame where one can be decoded.
class CoilImageEngine(context: Context) : ImageEngine {

    /**
     * Built once per engine and reused by every Image call; MatissePage passes the same engine to
     * the grid and the preview.
     */
    private val imageLoader = ImageLoader.Builder(context)
        .components {
            add(VideoFrameDecoder.Factory())
        }
        .build()

    @Composable
    override fun Image(modifier: Modifier, mediaResource: MediaResource) {
        // Crop fills the whole cell and trims what overflows; the name becomes the content
        // description that the tests find cells by.
        AsyncImage(
            modifier = modifier,
            model = mediaResource.uri,
            imageLoader = imageLoader,
            contentDescription = mediaResource.name,
            contentScale = ContentScale.Crop
        )
    }

}
