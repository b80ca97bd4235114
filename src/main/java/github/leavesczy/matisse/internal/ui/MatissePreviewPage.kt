/*
 * Shows media items full screen in a horizontal pager that slides in from the right, with each
 * item's details beside its image or video, and lets the user delete the item in view.
 * MatissePreviewPage holds the dialog flag and deleteIndex. The pager's current page is copied
 * into deleteIndex, and confirming the dialog passes that item's uri and an activity-result
 * launcher to the view state, which reloads its resources when the result is RESULT_OK.
 * PreviewPage scales and fades each page by its distance from the current page. Video pages get a
 * PlayerView from rememberPlayerView, whose player is released when the page leaves composition.
 */
package github.leavesczy.matisse.internal.ui

import android.app.Activity.RESULT_OK
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import github.leavesczy.matisse.ImageEngine
import github.leavesczy.matisse.MediaResource
import github.leavesczy.matisse.R
import github.leavesczy.matisse.internal.logic.MatissePreviewPageViewState
import kotlin.math.abs

/**
 * Everything it shows comes from pageViewState: previewResources, initialPage, visible and
 * onDismissRequest.
 */
@Composable
fun MatissePreviewPage(
    pageViewState: MatissePreviewPageViewState,
    imageEngine: ImageEngine,
    requestOpenVideo: (MediaResource) -> Unit,
    onClickSure: () -> Unit,
) {
    // 删除媒体
    var showDialog by remember { mutableStateOf(false) }
    // Handles the IntentSender result started by deleteMediaResources. Only RESULT_OK reloads
    // previewResources, and any other result leaves the list as it was.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        if (it.resultCode == RESULT_OK) {
            pageViewState.reloadMediaResources()
        }
    }
    // Starts at the first page shown and then follows the pager's current page, not the page
    // composed last, which can be a neighbour. The delete confirmation reads it to choose which uri
    // to remove.
    var deleteIndex by remember {
        mutableIntStateOf(pageViewState.initialPage)
    }
    // The dialog is composed only while showDialog is true. Cancel, confirm and outside dismissal
    // all clear the flag. Confirm looks up previewResources[deleteIndex] at click time, so that
    // index must still exist in the list.
    if (showDialog) {
        CustomButtonDialog(
            title = R.string.matisse_dialog_title,
            cancel = {
                showDialog = false
            },
            sure = {
                pageViewState.deleteMediaResources(pageViewState.previewResources[deleteIndex].media.uri, launcher)
                showDialog = false
            },
            onDismissRequest = {
                showDialog = false
            }
        )
    }

    // Each offset lambda returns the full width, so the page enters from one width off to the
    // right and leaves the same way over 350 ms. When the page is hidden, its content leaves
    // composition after the exit animation.
    AnimatedVisibility(
        visible = pageViewState.visible,
        enter = slideInHorizontally(
            animationSpec = tween(350, easing = FastOutSlowInEasing)
        ) { width -> width },
        exit = slideOutHorizontally(
            animationSpec = tween(350, easing = FastOutSlowInEasing)
        ) { width -> width }
    ) {
        // Routes system back to the same dismiss callback as the top bar, and only while the page
        // is visible.
        BackHandler(enabled = pageViewState.visible, onBack = pageViewState.onDismissRequest)
        // The page-count lambda is read by the pager, so the page count follows the list size
        // after a reload. Because the content is recreated on each show, the pager restarts at
        // initialPage each time.
        val pagerState = rememberPagerState(
            pageViewState.initialPage
        ) { pageViewState.previewResources.size }
        // Runs on every recomposition of this content, so the dialog confirms against the page the
        // pager currently reports.
        deleteIndex = pagerState.currentPage
        // Zero content insets mean the Scaffold adds no system-bar padding, so padding(it) adds
        // none either.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = colorResource(id = R.color.matisse_preview_page_background_color),
            contentWindowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
        ) {
            Column(
                modifier = Modifier
                    .padding(it)
                    .fillMaxSize()
            ) {
                // Delete only raises the dialog, and the actual removal waits for confirmation.
                // Back shares onDismissRequest with the system back handler.
                MediaPreviewTopBar(
                    modifier = Modifier,
                    onDelete = {
                               showDialog = true
                    },
                    back = pageViewState.onDismissRequest
                )

                // weight(1f) gives the pager all the height left under the top bar. Keying pages
                // by mediaId keeps each page's remembered state, such as its player, tied to its
                // item when a reload shifts positions.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    key = { page -> pageViewState.previewResources[page].mediaId },

                    ) { page ->
                    PreviewPage(
                        modifier = Modifier.fillMaxSize(),
                        pagerState = pagerState,
                        pageIndex = page,
                        imageEngine = imageEngine,
                        mediaResource = pageViewState.previewResources[page].media,
                        requestOpenVideo = requestOpenVideo
                    )
                }
            }
        }
    }

}

@Composable
private fun PreviewPage(
    modifier: Modifier,
    pagerState: PagerState,
    pageIndex: Int,
    imageEngine: ImageEngine,
    mediaResource: MediaResource,
    requestOpenVideo: (MediaResource) -> Unit
) {
    // The value is keyed on pageIndex and recomputed only when pager scroll changes the result.
    // For example, with current page 2 and offset fraction 0.3, page 3 gets |2-3+0.3| = 0.7, so
    // fraction 0.3 and scale 0.86. Page 2 gets 0.3, so scale 0.94. Pages one or more away clamp to
    // 0.8.
    val scale by remember(pageIndex) {
        derivedStateOf {
            val pageOffset = abs(pagerState.currentPage - pageIndex + pagerState.currentPageOffsetFraction)
            lerp(
                start = 0.8f,
                stop = 1f,
                fraction = 1f - pageOffset.coerceIn(0f, 1f)
            )
        }
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {

        // Scale is read inside the graphicsLayer block, so scrolling updates the layer rather than
        // recomposing the content. Alpha reuses scale, so pages never fade below 0.8.
        Box(
            modifier = Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
                alpha = scale
            },
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The details column takes 30% of the width. Size and dateModified are shown as
                // their raw toString values, without units or date formatting.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.3f)
                        .padding(start = 20.dp),
                ) {
                    Text(
                        modifier = Modifier,
                        text = mediaResource.name,
                        color = Color.White,
                        fontSize = 16.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        modifier = Modifier,
                        text = "大小：" + mediaResource.size.toString() ,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                    Text(
                        modifier = Modifier,
                        text = "时间：" + mediaResource.dateModified.toString(),
                        color = Color.White,
                        fontSize = 14.sp
                    )
                    Text(
                        modifier = Modifier,
                        text = "位置：" + mediaResource.path,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
                // The media box fills the rest of the row, and the image or video is centred
                // inside it.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {

                    if (mediaResource.isVideo) {
                        // Each video page owns its own player and view, remembered in this page's
                        // composition slot.
                        val playerView = rememberPlayerView(mediaResource.uri)
                        // The factory hands over the already-remembered view instead of creating
                        // one, so the same view and player survive recomposition.
                        AndroidView(
                            modifier = Modifier
                                .clipToBounds()
                                .fillMaxSize()
                                .align(Alignment.Center),
                            factory = {
                                playerView
                            }
                        )
                    } else {
                        // How the image is loaded and drawn is left entirely to the supplied
                        // ImageEngine.
                        imageEngine.Image(Modifier.align(Alignment.Center), mediaResource)
                    }

                }

            }

        }
    }

}

@OptIn(UnstableApi::class)
@Composable
private fun rememberPlayerView(uri: Uri) : PlayerView{
    val context = LocalContext.current

    // The player is built once per composition slot and starts playing as soon as it is prepared.
    // When playback ends, the listener seeks to 0 and clears playWhenReady, so the video stops on
    // its first frame and the next play starts from the beginning.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            addListener(object : Player.Listener{
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        seekTo(0L)
                        playWhenReady = false
                    }
                }
            })
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            playWhenReady = true

        }

    }

    // The view is created once. The apply block below runs on every recomposition, re-attaching
    // the same player, resetting the layout params to match the parent and clearing focus.
    val playerView = remember { PlayerView(context) }
    playerView.apply {
        player = exoPlayer
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        isFocusable = false
        clearFocus()

    }


    val lifecycleOwner = LocalLifecycleOwner.current

    // make player view change when lifecycle changes
    DisposableEffect(key1 = lifecycleOwner) {
        // Resume and pause are forwarded to the PlayerView, and destroy releases the player.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> playerView.onResume()
                Lifecycle.Event.ON_PAUSE -> playerView.onPause()
                Lifecycle.Event.ON_DESTROY -> exoPlayer.release()
                else -> {}
            }
        }
        // A newly added observer is sent the lifecycle events up to the current state, so an
        // already-resumed owner immediately triggers onResume.
        lifecycleOwner.lifecycle.addObserver(observer)

        // Removes the observer and releases the player when the page leaves composition or the
        // lifecycle owner changes, so a player is not kept for pages scrolled away.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            exoPlayer.release()
        }
    }

    return playerView

}

@Composable
private fun BottomController(
    modifier: Modifier,
    pageViewState: MatissePreviewPageViewState,
    pagerState: PagerState,
    onClickSure: () -> Unit
) {
    // Recomputed only when the current page or the list changes. It indexes previewResources
    // directly, so the list must not be empty.
    val curMediaResource by remember(pageViewState.previewResources) {
        derivedStateOf {
            pageViewState.previewResources[pagerState.currentPage]
        }
    }
    // Background comes before navigationBarsPadding, so the colour also fills the inset area.
    // height(56.dp) applies inside that padding, so the bar is 56dp plus the navigation bar inset.
    Box(
        modifier = modifier
            .background(colorResource(id = R.color.matisse_preview_page_bottom_navigation_bar_background_color))
            .navigationBarsPadding()
            .fillMaxWidth()
            .height(56.dp)
    ) {
        // Clipping before clickable makes the ripple circular. The padding applied after clickable
        // enlarges the touch area around the text.
        Text(
            text = stringResource(id = R.string.matisse_back),
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clip(CircleShape)
                .clickable(onClick = pageViewState.onDismissRequest)
                .padding(horizontal = 20.dp, vertical = 6.dp),
            color = colorResource(id = R.color.matisse_preview_page_back_text_color),
            fontSize = 16.sp,
            fontStyle = FontStyle.Normal,
            fontWeight = FontWeight.Normal
        )
        // Shows the current item's selectState, and toggling it hands that same item to
        // onMediaCheckChanged.
        MatisseCheckbox(
            modifier = Modifier
                .align(Alignment.Center)
                .size(24.dp),
            checked = curMediaResource.selectState.value,
            onCheckedChange = {
                pageViewState.onMediaCheckChanged(curMediaResource)
            }
        )
        // When sureButtonClickable is false, the plain Modifier adds no click handler, and the
        // text switches to the disabled colour.
        Text(
            text = pageViewState.sureButtonText,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .then(
                    if (pageViewState.sureButtonClickable) {
                        Modifier
                            .clip(CircleShape)
                            .clickable(onClick = onClickSure)
                    } else {
                        Modifier
                    }
                )
                .padding(horizontal = 20.dp, vertical = 6.dp),
            color = colorResource(
                id = if (pageViewState.sureButtonClickable) {
                    R.color.matisse_preview_page_sure_text_color
                } else {
                    R.color.matisse_preview_page_sure_text_color_if_disable
                }
            ),
            fontSize = 16.sp,
            fontStyle = FontStyle.Normal,
            fontWeight = FontWeight.Normal
        )
    }
}
