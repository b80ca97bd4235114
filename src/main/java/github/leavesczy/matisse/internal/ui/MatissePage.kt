/*
 * Wires MatisseViewModel into the screen. The top bar's actions call the view model, and the grid
 * reads its list and its choice flag. One launcher carries the system delete requests made from
 * the grid.
 */
package github.leavesczy.matisse.internal.ui

import android.app.Activity.RESULT_OK
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import github.leavesczy.matisse.ImageEngine
import github.leavesczy.matisse.R
import github.leavesczy.matisse.internal.logic.MatisseViewModel

// The main screen: the top bar above a grid of the current list, with the preview drawn over it.
@Composable
fun MatissePage(viewModel: MatisseViewModel, imageEngine: ImageEngine) {
    // As in the preview, only RESULT_OK of the system delete request reloads the list.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        if (it.resultCode == RESULT_OK) {
            viewModel.reloadMediaResources()
        }
    }
    // The column fills the screen, so the grid gets the height left under the top bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.matisse_main_page_background_color))
    ) {
        // A type switch re-queries and so clears all checks; delete sends the checked uris through
        // this screen's launcher.
        MediaTypeTopBar(
            modifier = Modifier,
            onClickMediaType = viewModel::loadMediaResources,
            onClickChoice = viewModel::onChoice,
            onClickDelete = {
                viewModel.deleteCheckedMediaResources(launcher)
            }
        )
        // Four fixed columns; for example, six items make two rows of square cells.
        LazyVerticalGrid(
            modifier = Modifier.fillMaxSize(),
            columns = GridCells.Fixed(4)
        ) {
            // Keyed by row id so cells keep their identity across reloads; the index passed to
            // openPreview matches the preview's page because both read mediaResources.
            itemsIndexed(viewModel.mediaResources, key = { _, item -> item.mediaId }) { index, item ->
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .padding(1.dp)
                        .clickable {
                            // Tapping opens the preview in choice mode too; only the checkbox
                            // toggles the check.
                            viewModel.openPreview(index)
                        }
                ) {
                    imageEngine.Image(Modifier.fillMaxSize(), item.media)
                    if (viewModel.choice) {
                        // The box's new value is ignored; flipping the item's state gives the same
                        // value, because checked reads that state.
                        MatisseCheckbox(
                            modifier = Modifier.align(Alignment.TopEnd),
                            checked = item.selectState.value,
                            onCheckedChange = {
                                viewModel.onMediaCheckChanged(item)
                            }
                        )
                    }
                }
            }
        }
    }
    // Composed after the column so it draws on top; the video and sure actions do nothing here.
    MatissePreviewPage(
        pageViewState = viewModel.previewPageViewState,
        imageEngine = imageEngine,
        requestOpenVideo = {},
        onClickSure = {}
    )
}
