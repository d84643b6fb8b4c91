/*
 * Adapts the editor's editCaption into a (String) -> Unit callback, forwarding each caption.
 */
package com.jallador.phone

private class FrameCropEditCaptionFunction(
    private val receiver: FrameCropEditor,
) : (String) -> Unit {
    override fun invoke(caption: String) = receiver.editCaption(caption)
}
