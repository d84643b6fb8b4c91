/*
 * Draws a photo preview in the largest box of the presentation's aspect ratio that fits the
 * constraints, centred, clipped and on black. The editor supplies the bitmap, the fit mode and the
 * crop position: "cover" fills the box and shifts by that position, while any other fit shows the
 * whole image centred. With "contain" and a "blur" background, a blurred cropped copy fills the
 * bars first; with no bitmap only the black box shows.
 */
package com.jallador.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.jallador.core.FramePresentation

private class FrameCropBoxContent(
    private val presentation: FramePresentation,
    private val editor: FrameCropEditor,
) {
    @Composable
    operator fun invoke(box: BoxWithConstraintsScope) {
        // Falls back to 1.6 when the aspect ratio is missing, infinite, NaN or not positive.
        val ratio = presentation.aspectRatio?.takeIf { it.isFinite() && it > 0 } ?: (4.0 / 2.5)
        val ratioFloat = ratio.toFloat()
        // Both limits cap the width; e.g. 400x200dp at 1.6 gives min(400, 320) = 320 wide and 200
        // high.
        val width = minOf(box.maxWidth, box.maxHeight * ratioFloat)
        val height = width / ratioFloat
        // align is only reachable inside the box scope, so the sizing chain is built within
        // with(box).
        val modifier = with(box) {
            // Size and centring come first so the later clipToBounds cuts the cropped and blurred
            // layers at the box edge.
            Modifier
                .width(width)
                .height(height)
                .align(Alignment.Center)
        }
            .clipToBounds()
            .background(Color.Black)
        Box(modifier) {
            val bitmap = editor.image
            if (bitmap != null) {
                if (editor.fit == "contain" && presentation.background == "blur") {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .matchParentSize()
                            .blur(12.dp),
                    )
                }
                // Drawn after the blur layer so it sits on top; with "cover", x = 0.25 becomes
                // horizontal bias -0.5, showing more of the image's left side.
                Image(
                    bitmap = bitmap,
                    contentDescription = "Photo preview",
                    contentScale = if (editor.fit == "cover") ContentScale.Crop else ContentScale.Fit,
                    modifier = Modifier.matchParentSize(),
                    alignment = if (editor.fit == "cover") {
                        // Maps the 0..1 crop position to the -1..1 bias range.
                        BiasAlignment(
                            horizontalBias = (editor.x * 2.0 - 1.0).toFloat(),
                            verticalBias = (editor.y * 2.0 - 1.0).toFloat(),
                        )
                    } else {
                        Alignment.Center
                    },
                )
            }
        }
    }
}
