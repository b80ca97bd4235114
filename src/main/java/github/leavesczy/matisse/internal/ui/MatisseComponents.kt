/*
 * Small shared pieces of the Matisse screens: a two-button confirm dialog titled by a string
 * resource, the preview's top bar with a back icon and a delete button, a checkbox in the
 * library's colours, and a click modifier without ripple. Each piece takes its actions as
 * callbacks and holds no state of its own.
 */
package github.leavesczy.matisse.internal.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import github.leavesczy.matisse.R

/**
 * onDismissRequest is separate from cancel: a tap outside the dialog or system back calls it and
 * not cancel, so callers must close the dialog in both.
 */
@Composable
fun CustomButtonDialog(
    @StringRes title: Int,
    cancel: () -> Unit,
    sure: () -> Unit,
    onDismissRequest: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = {
            Text(text = stringResource(id = title))
        },
        confirmButton = {
            TextButton(onClick = sure) {
                Text(text = stringResource(id = R.string.matisse_sure))
            }
        },
        dismissButton = {
            TextButton(onClick = cancel) {
                Text(text = stringResource(id = R.string.matisse_cancel))
            }
        }
    )
}

/**
 * onDelete only reports the tap; any confirmation and the delete itself are up to the caller.
 */
@Composable
fun MediaPreviewTopBar(
    modifier: Modifier,
    onDelete: () -> Unit,
    back: () -> Unit
) {
    // SpaceBetween puts the back icon at the left edge and the button at the right, inside 16dp
    // padding on a 56dp row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description gives the icon an accessible label, which is also how tests can
        // find it.
        Icon(
            modifier = Modifier
                .clickableNoRipple(onClick = back)
                .size(32.dp),
            painter = painterResource(id = R.drawable.icon_back),
            tint = colorResource(R.color.matisse_top_bar_icon_color),
            contentDescription = stringResource(id = R.string.matisse_back)
        )
        Button(
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.matisse_type_delete_btn_color)
            ),
            onClick = onDelete
        ) {
            Text(text = stringResource(id = R.string.matisse_delete))
        }
    }
}

/**
 * Stateless: checked comes from the caller, which must change it for the box to flip; unchecked
 * boxes are drawn in white.
 */
@Composable
fun MatisseCheckbox(
    modifier: Modifier,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Checkbox(
        modifier = modifier,
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = CheckboxDefaults.colors(
            checkedColor = colorResource(R.color.matisse_type_switch_bg_color),
            uncheckedColor = Color.White
        )
    )
}

/**
 * A null interaction source and a null indication mean the click shows no ripple or other press
 * feedback.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
