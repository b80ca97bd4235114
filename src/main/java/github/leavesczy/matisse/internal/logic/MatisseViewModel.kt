/*
 * Keeps the media list and the page flags as Compose state for MatissePage and the preview.
 * loadMediaResources stores the type and re-queries. Every query builds fresh unchecked items, so
 * a reload drops all checks. The checked items and the preview's state are derived again on each
 * read. Deletes go to the system as one request through a launcher that the caller owns, and the
 * caller reloads on its result.
 */
package github.leavesczy.matisse.internal.logic

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import github.leavesczy.matisse.MediaResource
import github.leavesczy.matisse.R

class MatisseViewModel(application: Application) : AndroidViewModel(application) {

    // 0 lists images and 1 videos, as the top bar's switch numbers them.
    private var mediaType = 0

    /**
     * Replaced as a whole by each reload; a check changes only the item's own selectState, not the
     * list.
     */
    var mediaResources by mutableStateOf(emptyList<PreviewResource>())
        private set

    var choice by mutableStateOf(false)
        private set

    private var previewVisible by mutableStateOf(false)

    private var previewInitialPage by mutableIntStateOf(0)

    /**
     * Keeps list order, which becomes the order of uris in a delete request: with the first and
     * third items checked it gives [first, third].
     */
    private val checkedResources
        get() = mediaResources.filter { it.selectState.value }

    /**
     * A new object on each read, so the values are current on every recomposition. With two items
     * checked the button reads matisse_sure followed by "(2)" and is clickable; with none it reads
     * "(0)" and is not.
     */
    val previewPageViewState: MatissePreviewPageViewState
        get() {
            val checkedCount = checkedResources.size
            return MatissePreviewPageViewState(
                visible = previewVisible,
                initialPage = previewInitialPage,
                previewResources = mediaResources,
                sureButtonText = getApplication<Application>().getString(R.string.matisse_sure) + "($checkedCount)",
                sureButtonClickable = checkedCount > 0,
                onDismissRequest = {
                    previewVisible = false
                },
                onMediaCheckChanged = ::onMediaCheckChanged,
                reloadMediaResources = ::reloadMediaResources,
                deleteMediaResources = { uri, launcher ->
                    deleteMediaResources(listOf(uri), launcher)
                }
            )
        }

    fun loadMediaResources(mediaType: Int) {
        // Stored first, because reloadMediaResources reads the field to pick the MIME filter.
        this.mediaType = mediaType
        reloadMediaResources()
    }

    // Reads the images or the videos from MediaStore, newest first.
    fun reloadMediaResources() {
        // The column order fixes the indexes read below: 0 id, 1 name, 2 size, 3 date, 4 path, 5
        // MIME type.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE
        )
        // Queries the Files collection, which holds both images and videos, and narrows it by MIME
        // prefix: type 0 gives "image/%" and any other value gives "video/%".
        val cursor = getApplication<Application>().contentResolver.query(
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
            projection,
            "${MediaStore.MediaColumns.MIME_TYPE} LIKE ?",
            arrayOf(if (mediaType == 0) "image/%" else "video/%"),
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        )
        // A null cursor leaves an empty list; use closes the cursor once the rows are read.
        mediaResources = cursor?.use {
            List(it.count) { index ->
                it.moveToPosition(index)
                val id = it.getLong(0)
                val isVideo = it.getString(5).startsWith("video/")
                // The item's uri points into the Images or the Video collection by row id; for
                // example, the video with id 5 gets that collection's uri with 5 appended.
                val collection = if (isVideo) {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                PreviewResource(
                    mediaId = id,
                    media = MediaResource(
                        uri = ContentUris.withAppendedId(collection, id),
                        name = it.getString(1),
                        size = it.getLong(2),
                        dateModified = it.getLong(3),
                        path = it.getString(4),
                        isVideo = isVideo
                    ),
                    selectState = mutableStateOf(false)
                )
            }
        }.orEmpty()
    }

    // Leaving choice mode clears the choice.
    fun onChoice(choice: Boolean) {
        this.choice = choice
        if (!choice) {
            mediaResources.forEach { it.selectState.value = false }
        }
    }

    fun onMediaCheckChanged(resource: PreviewResource) {
        resource.selectState.value = !resource.selectState.value
    }

    /**
     * index is a position in mediaResources, which is also the preview's list, so the page matches
     * the tapped cell.
     */
    fun openPreview(index: Int) {
        previewInitialPage = index
        previewVisible = true
    }

    fun deleteCheckedMediaResources(launcher: ActivityResultLauncher<IntentSenderRequest>) {
        deleteMediaResources(checkedResources.map { it.media.uri }, launcher)
    }

    // One system delete request for all the uris. Its result comes back to the launcher's caller.
    private fun deleteMediaResources(uris: List<Uri>, launcher: ActivityResultLauncher<IntentSenderRequest>) {
        // With nothing checked there is no system request and no result, so nothing reloads.
        if (uris.isEmpty()) {
            return
        }
        val pendingIntent = MediaStore.createDeleteRequest(getApplication<Application>().contentResolver, uris)
        launcher.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
    }

}
