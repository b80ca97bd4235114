/*
 * One media store row as MatisseViewModel reads it; dateModified is in seconds.
 */
package github.leavesczy.matisse

import android.net.Uri

data class MediaResource(
    val uri: Uri,
    val name: String,
    val size: Long,
    val dateModified: Long,
    val path: String,
    val isVideo: Boolean
)
