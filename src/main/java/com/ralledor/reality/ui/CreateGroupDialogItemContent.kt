/*
 * Draws one tappable row of the create-group picker for the item at a list index, with the app's
 * icon and label. The row reads the group name from a shared MutableState that other code owns and
 * edits, and hands it with the app to onCreateGroup on tap.
 */
package com.ralledor.reality.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.ralledor.reality.objects.App3DObject

internal class CreateGroupDialogItemContent(
    private val items: List<Any?>,
    private val onCreateGroup: (App3DObject, String) -> Unit,
    private val groupName: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not an App3DObject, and an index outside items throws
        // too, so items must hold only such objects.
        val app = items[index] as App3DObject
        // Clip comes before background so the tint follows the rounded corners, and clickable
        // comes before padding so the padded edge also takes taps; groupName.value is read inside
        // the click lambda, so the name current at tap time is passed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x15FFFFFF))
                .clickable { onCreateGroup(app, groupName.value) }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // pureIcon is preferred over iconBitmap; when both are null, neither the image nor its
            // spacer is drawn, and the label starts at the row's padded edge.
            val bitmap = app.pureIcon ?: app.iconBitmap
            bitmap?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
            Text(
                text = app.label,
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }
}
