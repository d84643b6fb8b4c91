/*
 * Draws one frame as a clickable card. The card shows a placeholder picture with this phone's
 * chosen cover laid over it, the frame's name, status lines for online, sync and settings, and
 * buttons. Tapping the card calls onOpen, and the buttons call onUpload and onSettings, so the
 * caller decides what each does.
 */
package com.jallador.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jallador.core.Api
import com.jallador.core.Frame

@Composable
internal fun PhoneFrameCard(
    api: Api,
    frame: Frame,
    first: Boolean,
    coverAssetId: String?,
    onOpen: () -> Unit,
    onSettings: () -> Unit,
    onUpload: () -> Unit,
) {
    // The first card gets no top gap and each later card gets 12 dp, so space appears only between
    // cards; the test tag carries the frame id.
    OutlinedCard(onOpen, Modifier.fillMaxWidth().padding(top = if (first) 0.dp else 12.dp).testTag("frame.${frame.id}")) {
        Column(modifier = Modifier.padding(20.dp)) {
            // Box stacks its children, so whatever is drawn after the icon lies on top of it.
            Box(
                Modifier.fillMaxWidth().height(120.dp).background(Color(0xFFD8E1CE), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Wallpaper, null, Modifier.size(50.dp), tint = Color(0xFF405D4B))
                // The cover chosen on this phone draws over the placeholder once its thumbnail loads.
                val user = api.session?.user?.id
                // With no cover id or no signed-in user, the image is skipped and only the icon
                // shows.
                if (coverAssetId != null && user != null) AsyncImage(
                    model = Thumbnail(api, user, api.accountGeneration, api.baseUrl, coverAssetId),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Text(frame.name, fontSize = 20.sp, modifier = Modifier.padding(top = 14.dp))
            // A null online value reads as Offline, since only true shows Online.
            Text(
                if (frame.online == true) "Online" else "Offline · downloaded memories keep playing",
                fontSize = 12.sp
            )
            if (!frame.syncEnabled) {
                Text("Cloud sync paused", fontSize = 12.sp)
            }
            // A frame without a revision counts as not yet having applied the current settings
            val acknowledged = (frame.appliedSettingsRevision ?: 0L) >= (frame.settingsRevision ?: 1L)
            Text(if (acknowledged) "Settings applied" else "Settings waiting for frame", fontSize = 12.sp)
            Row {
                OutlinedButton(onUpload) { Text("Upload") }
                // Only the exact role contributor hides the settings button, while Upload is
                // always offered.
                if (frame.role != "contributor") {
                    // Clicking only hands this frame to onSettings; nothing is edited here.
                    OutlinedButton(onSettings, Modifier.padding(start = 8.dp)) { Text("Edit settings") }
                }
            }
        }
    }
}
