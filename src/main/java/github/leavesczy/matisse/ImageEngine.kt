/*
 * Draws one media item's picture; the caller sets size and placement through the modifier.
 */
package github.leavesczy.matisse

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface ImageEngine {

    @Composable
    fun Image(modifier: Modifier, mediaResource: MediaResource)

}
