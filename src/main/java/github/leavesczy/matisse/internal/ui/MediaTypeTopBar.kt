/*
 * Draws a 56dp top bar for a media picker. It has a back icon that finishes the hosting activity,
 * a group of action buttons on the right, and a centered two-option pill that switches between
 * image and video. The bar keeps two pieces of remembered UI state: the selected option index and
 * whether choice mode is on. It reports every change to the caller through callbacks and takes no
 * state in, so the caller only learns about taps and cannot drive the bar. A preview function
 * renders it with empty callbacks.
 */
package github.leavesczy.matisse.internal.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import github.leavesczy.matisse.R

/**
 * Uses no-op callbacks, so taps in the preview only change the bar's own remembered state.
 */
@Preview(showBackground = true)
@Composable
fun MediaTypeTopBarPreview() {
    MediaTypeTopBar(
        modifier = Modifier,
        onClickMediaType = { },
        onClickChoice = { },
        onClickDelete = { }
    )
}

@Composable
fun MediaTypeTopBar(
    modifier: Modifier,
    onClickMediaType: (index: Int) -> Unit,
    onClickChoice: (Boolean) -> Unit,
    onClickDelete: () -> Unit
) {
    // The order of this list defines the index passed to onClickMediaType: 0 is the image option
    // and 1 is the video option.
    val options = listOf(R.string.matisse_image, R.string.matisse_video)
    // Both values are remembered locally. The bar therefore always starts on index 0 with choice
    // mode off, and it returns to those values whenever it leaves composition and comes back.
    var selectedIndex by remember { mutableIntStateOf(0) }
    var choice by remember { mutableStateOf(false) }
    // The Box stacks its children. The switch pill is declared after the action row, so it draws
    // on top of that row in the center.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // LocalActivity.current can be null, for example when there is no hosting activity.
            // The safe call then makes the back icon do nothing.
            val activity = LocalActivity.current
            Icon(
                modifier = Modifier
                    .clickableNoRipple {
                        activity?.finish()
                    }
                    .padding(end = 12.dp)
                    .fillMaxHeight()
                    .size(32.dp),
                painter = painterResource(id = R.drawable.icon_back),
                tint = colorResource(R.color.matisse_top_bar_icon_color),
                contentDescription = null
            )
            // This if and the next one test opposite values of choice. Exactly one group therefore
            // shows: either the single choice button, or the delete and cancel pair.
            if (!choice) {
                // The click first flips choice to true and then passes that new value to
                // onClickChoice, so the caller receives true.
                Button(
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.matisse_type_common_btn_color)
                    ),
                    onClick = {
                        choice = !choice
                        onClickChoice(choice)
                    },
                    content = {
                        Text(text = stringResource(R.string.matisse_choice))
                    }
                )
            }
            if (choice) {
                Row {
                    // Delete only calls onClickDelete and leaves choice unchanged. The bar keeps
                    // showing delete and cancel until cancel is pressed.
                    Button(
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.matisse_type_delete_btn_color)
                        ),
                        onClick = {
                            onClickDelete.invoke()
                        },
                        content = {
                            Text(text = stringResource(R.string.matisse_delete))
                        }
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // Cancel flips choice back to false and reports false, which brings the single
                    // choice button back.
                    Button(
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.matisse_type_common_btn_color)
                        ),
                        onClick = {
                            choice = !choice
                            onClickChoice(choice)
                        },
                        content = {
                            Text(text = stringResource(R.string.matisse_cancel))
                        }
                    )
                }
            }
        }
        // The pill takes 76% of the bar's height and 30% of its width and is centered in the Box.
        Row(
            modifier = Modifier
                .fillMaxHeight(fraction = 0.76F)
                .fillMaxWidth(0.3F)
                .align(Alignment.Center)
                .background(
                    colorResource(R.color.matisse_type_bg_color),
                    shape = RoundedCornerShape(28.dp),
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each option gets weight 1, so the two options split the pill evenly. Only the option
            // at selectedIndex gets the highlight color; the other stays transparent.
            options.forEachIndexed { index, item ->
                Box(
                    modifier = Modifier
                        .weight(1F)
                        .background(
                            color = if (selectedIndex == index) {
                                colorResource(R.color.matisse_type_switch_bg_color)
                            } else {
                                Color.Transparent
                            },
                            shape = RoundedCornerShape(28.dp)
                        )
                        .fillMaxHeight()
                        .clickable {
                            // There is no check against the current value. Tapping the already
                            // selected option still calls onClickMediaType with the same index.
                            selectedIndex = index
                            onClickMediaType(selectedIndex)
                        },
                    contentAlignment = Alignment.Center,
                    content = {
                        Text(
                            text = stringResource(item),
                            color = Color.White
                        )
                    }
                )
            }
        }
    }
}
