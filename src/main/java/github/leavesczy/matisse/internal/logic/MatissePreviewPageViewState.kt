/*
 * Gathers what the preview page reads: visibility, the first page, the list, the sure button's
 * text and enablement, and callbacks into MatisseViewModel.
 */
package github.leavesczy.matisse.internal.logic

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import github.leavesczy.matisse.MediaResource

data class MatissePreviewPageViewState(
    val visible: Boolean,
    val initialPage: Int,
    val previewResources: List<PreviewResource>,
    val sureButtonText: String,
    val sureButtonClickable: Boolean,
    val onDismissRequest: () -> Unit,
    val onMediaCheckChanged: (PreviewResource) -> Unit,
    val reloadMediaResources: () -> Unit,
    val deleteMediaResources: (Uri, ActivityResultLauncher<IntentSenderRequest>) -> Unit
)

/**
 * selectState is the same object the grid's checkbox reads, so a check made in either place shows
 * in both.
 */
data class PreviewResource(
    val mediaId: Long,
    val media: MediaResource,
    val selectState: MutableState<Boolean>
)
