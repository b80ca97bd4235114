/*
 * Runs MatisseActivity under Robolectric against MediaStoreStub, filled with six small files, and
 * checks the screen through Compose semantics. It covers the newest-first grid, the type switch,
 * choice mode, deleting the checked items, the preview pager with its delete, and back. Cells are
 * found by content description, which is the file name. Delete requests are recorded by
 * MediaStoreStub and answered through the activity's result registry.
 */
package github.leavesczy.matisse

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreStub

@RunWith(RobolectricTestRunner::class)
class MatisseActivityTest {

    // Row ids follow this order: old.png 1, new.png 2, mid.png 3, old.mp4 4, new.mp4 5, mid.mp4 6.
    private val files = listOf("old.png" to 1, "new.png" to 3, "mid.png" to 2, "old.mp4" to 1, "new.mp4" to 3, "mid.mp4" to 2)
        .map { (name, seconds) ->
            File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
                // The content is the name itself, so each file's size equals the length of its
                // name; mid.png is 7 bytes.
                writeText(name)
                // MediaStoreStub stores seconds, so these give date_modified values of 1, 3 and 2.
                setLastModified(seconds * 1000L)
            }
        }

    /**
     * Installed in a field before the rule, so the rows and the permissions exist when the
     * activity starts.
     */
    private val mediaStore = MediaStoreStub.install(files)

    @get:Rule
    val rule = createAndroidComposeRule<MatisseActivity>()

    private fun image(id: Long) = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)

    private fun video(id: Long) = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Left edge of the node whose content description is the given name.
     */
    private fun left(name: String) = rule.onNodeWithContentDescription(name).getBoundsInRoot().left

    /**
     * Depth-first search of the view tree for the PlayerView whose current item has the given uri,
     * or null if there is none.
     */
    private fun playerView(view: View, uri: Uri): PlayerView? =
        (view as? PlayerView)?.takeIf { it.player?.currentMediaItem?.localConfiguration?.uri == uri }
            ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { playerView(it, uri) }

    @Test
    fun startListsImagesNewestFirst() {
        // Dates of 3, 2 and 1 seconds put new.png, mid.png and old.png left to right.
        assertTrue(left("new.png") < left("mid.png") && left("mid.png") < left("old.png"))
        rule.onNodeWithContentDescription("new.mp4").assertDoesNotExist()
    }

    @Test
    fun switchTypeListsVideosThenImages() {
        // The switch re-queries with type 1: both videos show and the images are gone.
        click("视频")
        rule.onNodeWithContentDescription("new.mp4").assertIsDisplayed()
        rule.onNodeWithContentDescription("old.mp4").assertIsDisplayed()
        rule.onNodeWithContentDescription("new.png").assertDoesNotExist()
        click("图片")
        rule.onNodeWithContentDescription("new.png").assertIsDisplayed()
        rule.onNodeWithContentDescription("old.mp4").assertDoesNotExist()
    }

    @Test
    fun choiceModeChecksItemsAndLeavingClearsTheChoice() {
        // Outside choice mode no cell has a checkbox; in it, each of the three images has one.
        rule.onAllNodes(isToggleable()).assertCountEquals(0)
        click("选择")
        val checkboxes = rule.onAllNodes(isToggleable())
        checkboxes.assertCountEquals(3)
        // The first box toggles on and then off; the second stays checked until choice mode is
        // left, and re-entering shows every box off.
        checkboxes[0].performClick().assertIsOn()
        checkboxes[0].performClick().assertIsOff()
        checkboxes[1].performClick().assertIsOn()
        click("取消")
        rule.onAllNodes(isToggleable()).assertCountEquals(0)
        click("选择")
        rule.onAllNodes(isToggleable()).assertAll(isOff())
    }

    @Test
    fun deleteSendsOneRequestForTheCheckedItemsAndOnlyApprovalReloads() {
        click("选择")
        // Boxes 0 and 2 are new.png (id 2) and old.png (id 1), so the single request lists them in
        // grid order.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[2].performClick()
        click("删除")
        assertEquals(listOf(listOf(image(2), image(1))), mediaStore.deleteRequests)
        // A refusal gives RESULT_CANCELED, so there is no reload: both files remain and their
        // checks stay set, and the next delete sends the same uris.
        mediaStore.answerDeleteRequest(rule.activity, approve = false)
        rule.onNodeWithContentDescription("new.png").assertIsDisplayed()
        rule.onNodeWithContentDescription("old.png").assertIsDisplayed()
        click("删除")
        // Approval removes the rows first; then RESULT_OK reloads the list without them.
        mediaStore.answerDeleteRequest(rule.activity, approve = true)
        rule.onNodeWithContentDescription("new.png").assertDoesNotExist()
        rule.onNodeWithContentDescription("old.png").assertDoesNotExist()
        rule.onNodeWithContentDescription("mid.png").assertIsDisplayed()
    }

    @Test
    fun previewShowsTheTappedItemAndItsNeighboursAndBackClosesIt() {
        // mid.png is at grid index 1, so the preview opens on its page, which shows its name, size
        // and path as text.
        rule.onNodeWithContentDescription("mid.png").performClick()
        rule.onNodeWithText("mid.png").assertIsDisplayed()
        rule.onNodeWithText("大小：7").assertIsDisplayed()
        rule.onNodeWithText("位置：" + files[2].path).assertIsDisplayed()
        // Two nodes: the grid cell and the preview's picture.
        rule.onAllNodesWithContentDescription("mid.png").assertCountEquals(2)
        // Swiping left shows the next item in the list, old.png.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.onNodeWithText("old.png").assertIsDisplayed()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("old.png").assertDoesNotExist()

        click("视频")
        rule.onNodeWithContentDescription("new.mp4").performClick()
        rule.onNodeWithText("new.mp4").assertIsDisplayed()
        // new.mp4 has row id 5; its page holds a PlayerView set to that uri.
        assertNotNull(playerView(rule.activity.window.decorView, video(5)))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("new.mp4").assertDoesNotExist()
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun previewDeleteAsksAndRemovesTheShownPage() {
        rule.onNodeWithContentDescription("new.png").performClick()
        click("删除")
        click("取消")
        rule.onNodeWithText("确定删除吗？").assertDoesNotExist()
        assertEquals(emptyList<Any>(), mediaStore.deleteRequests)
        rule.onRoot().performTouchInput { swipeLeft() }
        // A short slow drag brings the next page in beside the shown one, then the pager settles back.
        rule.onRoot().performTouchInput { swipeLeft(centerX, centerX - width / 5, durationMillis = 1000) }
        rule.onNodeWithText("mid.png").assertIsDisplayed()
        click("删除")
        rule.onNodeWithText("确定删除吗？").assertIsDisplayed()
        click("确定")
        // mid.png is row 3, and only the shown page's uri is sent.
        assertEquals(listOf(listOf(image(3))), mediaStore.deleteRequests)
        mediaStore.answerDeleteRequest(rule.activity, approve = true)
        rule.onNodeWithText("mid.png").assertDoesNotExist()
        rule.onNodeWithText("old.png").assertExists()

        // The next page, held in by a drag while the delete is confirmed, moves into the shown place
        // at full size and keeps its player's video surface.
        rule.onNodeWithContentDescription("返回").performClick()
        click("视频")
        rule.onNodeWithContentDescription("new.mp4").performClick()
        // The title's left edge on a full-size page, kept for comparison after the delete.
        val fullSizeLeft = rule.onNodeWithText("new.mp4").getBoundsInRoot().left
        click("删除")
        val pager = rule.onAllNodes(isRoot())[0]
        // Holds a drag of a third of the width to the left, so that the next page, mid.mp4 with
        // row id 6, is composed and its PlayerView exists.
        pager.performTouchInput { down(center); moveBy(Offset(-width / 3f, 0f)) }
        val next = playerView(rule.activity.window.decorView, video(6))!!
        click("确定")
        mediaStore.answerDeleteRequest(rule.activity, approve = true)
        pager.performTouchInput { up() }
        assertEquals(fullSizeLeft, rule.onNodeWithText("mid.mp4").getBoundsInRoot().left)
        // A single callback on the surface holder is what the test takes as the surface being
        // kept.
        assertEquals(1, shadowOf(next.videoSurfaceView as SurfaceView).fakeSurfaceHolder.callbacks.size)
    }

    @Test
    fun backIconFinishesTheActivity() {
        // The first clickable node in the tree is the back icon, and clicking it finishes the
        // activity.
        rule.onAllNodes(hasClickAction())[0].performClick()
        assertTrue(rule.activity.isFinishing)
    }

}
